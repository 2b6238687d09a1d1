/*
 * Charset Cp855, encoding and decoding through the JDK's own Cp855.
 */
package charsets;

/** Code page 855. */
public class Cp855Charset extends CodePageCharset {
    public Cp855Charset() {
        super("Cp855");
    }
}
