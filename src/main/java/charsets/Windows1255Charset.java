/*
 * Charset windows-1255, encoding and decoding through the JDK's own windows-1255.
 */
package charsets;

/** Code page windows-1255. */
public class Windows1255Charset extends CodePageCharset {
    public Windows1255Charset() {
        super("windows-1255");
    }
}
