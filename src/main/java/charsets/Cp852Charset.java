/*
 * Charset Cp852, encoding and decoding through the JDK's own Cp852.
 */
package charsets;

/** Code page 852. */
public class Cp852Charset extends CodePageCharset {
    public Cp852Charset() {
        super("Cp852");
    }
}
