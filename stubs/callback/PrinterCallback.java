// Stand-in for the listener type of Epson's ePOS2 SDK (not served by any registry here): the
// service implements it and hands it to the Printer; nothing on it is called, so it declares nothing.
package callback;

/**
 * Receives the printer's events.
 */
public interface PrinterCallback {
}
