/*
 * Charset Cp860, encoding and decoding through the JDK's own Cp860.
 */
package charsets;

/** Code page 860. */
public class Cp860Charset extends CodePageCharset {
    public Cp860Charset() {
        super("Cp860");
    }
}
