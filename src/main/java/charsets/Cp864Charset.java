/*
 * Charset Cp864, encoding and decoding through the JDK's own Cp864.
 */
package charsets;

/** Code page 864. */
public class Cp864Charset extends CodePageCharset {
    public Cp864Charset() {
        super("Cp864");
    }
}
