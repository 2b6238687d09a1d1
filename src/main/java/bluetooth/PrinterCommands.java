/*
 * Exposes PrinterCodes' ESC/POS command arrays to the bluetooth printers under alias names; each
 * constant is the very same array object as its PrinterCodes source, so several names here share
 * one array.
 */
package bluetooth;

import printer.connection.PrinterCodes;

/**
 * ESC/POS commands under the names the bluetooth printers use.
 */
public final class PrinterCommands {
    public static final byte[] INIT_PRINTER = PrinterCodes.INIT;
    public static final byte[] COMMAND_INIT = PrinterCodes.INIT;
    public static final byte[] ALIGN_LEFT = PrinterCodes.ALIGN_LEFT;
    public static final byte[] ALIGN_CENTER = PrinterCodes.ALIGN_CENTER;
    public static final byte[] COMMAND_ALIGN_LEFT = PrinterCodes.ALIGN_LEFT;
    public static final byte[] COMMAND_ALIGN_CENTER = PrinterCodes.ALIGN_CENTER;
    public static final byte[] LINE_FEED = PrinterCodes.LINE_FEED;
    /**
     * IMAGE_MODE and IMAGE_START are the same zero-line-spacing command, ESC 3 0.
     */
    public static final byte[] IMAGE_MODE = PrinterCodes.BEFORE_IMAGE;
    public static final byte[] IMAGE_START = PrinterCodes.BEFORE_IMAGE;
    /**
     * IMAGE_END and TEXT_MODE both restore default spacing with ESC 2.
     */
    public static final byte[] IMAGE_END = PrinterCodes.AFTER_IMAGE;
    public static final byte[] TEXT_MODE = PrinterCodes.AFTER_IMAGE;
    public static final byte[] IMAGE_FEED = PrinterCodes.LINE_FEED;
    public static final byte[] FEED_AFTER_IMAGE = PrinterCodes.LINE_FEED;

    private PrinterCommands() {
    }
}
