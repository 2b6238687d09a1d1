/*
 * Charset windows-1258, encoding and decoding through the JDK's own windows-1258.
 */
package charsets;

/** Code page windows-1258. */
public class Windows1258Charset extends CodePageCharset {
    public Windows1258Charset() {
        super("windows-1258");
    }
}
