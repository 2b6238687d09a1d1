/*
 * Charset Cp437, encoding and decoding through the JDK's own Cp437.
 */
package charsets;

/** Code page 437. */
public class Cp437Charset extends CodePageCharset {
    public Cp437Charset() {
        super("Cp437");
    }
}
