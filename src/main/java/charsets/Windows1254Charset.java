/*
 * Charset windows-1254, encoding and decoding through the JDK's own windows-1254.
 */
package charsets;

/** Code page windows-1254. */
public class Windows1254Charset extends CodePageCharset {
    public Windows1254Charset() {
        super("windows-1254");
    }
}
