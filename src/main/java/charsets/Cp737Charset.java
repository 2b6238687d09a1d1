/*
 * Charset Cp737, encoding and decoding through the JDK's own Cp737.
 */
package charsets;

/** Code page 737. */
public class Cp737Charset extends CodePageCharset {
    public Cp737Charset() {
        super("Cp737");
    }
}
