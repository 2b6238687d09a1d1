/*
 * Charset windows-1251, encoding and decoding through the JDK's own windows-1251.
 */
package charsets;

/** Code page windows-1251. */
public class Windows1251Charset extends CodePageCharset {
    public Windows1251Charset() {
        super("windows-1251");
    }
}
