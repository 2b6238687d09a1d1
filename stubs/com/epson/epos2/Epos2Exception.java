// Stand-in for Epson's ePOS2 SDK (not served by any registry here): the error its Printer throws.
package com.epson.epos2;

/**
 * A failed printer call.
 */
public class Epos2Exception extends Exception {
    public Epos2Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
