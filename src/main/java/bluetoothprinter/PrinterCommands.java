package bluetoothprinter;

import printer.connection.PrinterCodes;

/**
 * ESC/POS commands under the names the bluetoothprinter printers use.
 */
public final class PrinterCommands {
    public static final byte[] IMAGE_START = PrinterCodes.BEFORE_IMAGE;
    public static final byte[] IMAGE_END = PrinterCodes.AFTER_IMAGE;
    public static final byte[] IMAGE_FEED = PrinterCodes.LINE_FEED;

    private PrinterCommands() {
    }
}
