/*
 * Charset Cp857, encoding and decoding through the JDK's own Cp857.
 */
package charsets;

/** Code page 857. */
public class Cp857Charset extends CodePageCharset {
    public Cp857Charset() {
        super("Cp857");
    }
}
