/*
 * Charset Cp865, encoding and decoding through the JDK's own Cp865.
 */
package charsets;

/** Code page 865. */
public class Cp865Charset extends CodePageCharset {
    public Cp865Charset() {
        super("Cp865");
    }
}
