/*
 * Charset Cp775, encoding and decoding through the JDK's own Cp775.
 */
package charsets;

/** Code page 775. */
public class Cp775Charset extends CodePageCharset {
    public Cp775Charset() {
        super("Cp775");
    }
}
