package charsets;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * A code page charset that hands encoding and decoding on to the JDK's charset of that name.
 */
abstract class CodePageCharset extends Charset {
    private final Charset codePage;

    CodePageCharset(String name) {
        super(name, null);
        codePage = Charset.forName(name);
    }

    @Override
    public boolean contains(Charset cs) {
        return codePage.contains(cs);
    }

    @Override
    public CharsetDecoder newDecoder() {
        return codePage.newDecoder();
    }

    @Override
    public CharsetEncoder newEncoder() {
        return codePage.newEncoder();
    }
}
