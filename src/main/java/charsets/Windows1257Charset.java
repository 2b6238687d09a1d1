/*
 * Charset windows-1257, encoding and decoding through the JDK's own windows-1257.
 */
package charsets;

/** Code page windows-1257. */
public class Windows1257Charset extends CodePageCharset {
    public Windows1257Charset() {
        super("windows-1257");
    }
}
