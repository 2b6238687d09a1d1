package app.bluetooth;

import printer.connection.PrinterCodes;

/**
 * ESC/POS commands under the names the app.bluetooth printers use.
 */
public final class PrinterCommands {
    public static final byte[] ALIGN_CENTER = PrinterCodes.ALIGN_CENTER;
    public static final byte[] ALIGN_LEFT = PrinterCodes.ALIGN_LEFT;
    public static final byte[] FEED_LINE = PrinterCodes.LINE_FEED;

    private PrinterCommands() {
    }
}
