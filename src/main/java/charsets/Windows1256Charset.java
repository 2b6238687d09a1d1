/*
 * Charset windows-1256, encoding and decoding through the JDK's own windows-1256.
 */
package charsets;

/** Code page windows-1256. */
public class Windows1256Charset extends CodePageCharset {
    public Windows1256Charset() {
        super("windows-1256");
    }
}
