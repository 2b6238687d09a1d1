package bluetoothprint;

import printer.connection.PrinterCodes;

/**
 * ESC/POS commands under the names the bluetoothprint printers use.
 */
public final class PrinterCommands {
    public static final byte[] ALIGN_CENTER = PrinterCodes.ALIGN_CENTER;
    public static final byte[] ALIGN_LEFT = PrinterCodes.ALIGN_LEFT;
    public static final byte[] LINE_FEED = PrinterCodes.LINE_FEED;

    private PrinterCommands() {
    }
}
