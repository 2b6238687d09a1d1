/*
 * Charset windows-1252, encoding and decoding through the JDK's own windows-1252.
 */
package charsets;

/** Code page windows-1252. */
public class Windows1252Charset extends CodePageCharset {
    public Windows1252Charset() {
        super("windows-1252");
    }
}
