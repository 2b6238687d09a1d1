/*
 * Charset Cp866, encoding and decoding through the JDK's own Cp866.
 */
package charsets;

/** Code page 866. */
public class Cp866Charset extends CodePageCharset {
    public Cp866Charset() {
        super("Cp866");
    }
}
