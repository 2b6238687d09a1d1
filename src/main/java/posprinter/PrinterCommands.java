package posprinter;

import printer.connection.PrinterCodes;

/**
 * ESC/POS commands under the names the posprinter printers use.
 */
public final class PrinterCommands {
    public static final byte[] IMAGE_START = PrinterCodes.BEFORE_IMAGE;
    public static final byte[] IMAGE_END = PrinterCodes.AFTER_IMAGE;
    public static final byte[] IMAGE_TRAILER = PrinterCodes.LINE_FEED;

    private PrinterCommands() {
    }
}
