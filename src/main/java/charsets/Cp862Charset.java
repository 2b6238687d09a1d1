/*
 * Charset Cp862, encoding and decoding through the JDK's own Cp862.
 */
package charsets;

/** Code page 862. */
public class Cp862Charset extends CodePageCharset {
    public Cp862Charset() {
        super("Cp862");
    }
}
