/*
 * Charset Cp863, encoding and decoding through the JDK's own Cp863.
 */
package charsets;

/** Code page 863. */
public class Cp863Charset extends CodePageCharset {
    public Cp863Charset() {
        super("Cp863");
    }
}
