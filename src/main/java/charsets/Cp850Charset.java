/*
 * Charset Cp850, encoding and decoding through the JDK's own Cp850.
 */
package charsets;

/** Code page 850. */
public class Cp850Charset extends CodePageCharset {
    public Cp850Charset() {
        super("Cp850");
    }
}
