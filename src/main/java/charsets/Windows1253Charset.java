/*
 * Charset windows-1253, encoding and decoding through the JDK's own windows-1253.
 */
package charsets;

/** Code page windows-1253. */
public class Windows1253Charset extends CodePageCharset {
    public Windows1253Charset() {
        super("windows-1253");
    }
}
