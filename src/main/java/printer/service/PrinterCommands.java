/*
 * Gives the printer.service printers PrinterCodes' image-bracketing commands under many alias
 * names; each constant is the same array object as its source, so all aliases of one command share
 * its bytes.
 */
package printer.service;

import printer.connection.PrinterCodes;

/**
 * ESC/POS commands under the names the printer.service printers use.
 */
public final class PrinterCommands {
    public static final byte[] BEFORE_IMAGE = PrinterCodes.BEFORE_IMAGE;
    public static final byte[] IMAGE_START = PrinterCodes.BEFORE_IMAGE;
    public static final byte[] IMAGE_SETUP = PrinterCodes.BEFORE_IMAGE;
    public static final byte[] IMAGE_PREFIX = PrinterCodes.BEFORE_IMAGE;
    /**
     * These six all restore default line spacing with ESC 2.
     */
    public static final byte[] IMAGE_END = PrinterCodes.AFTER_IMAGE;
    public static final byte[] IMAGE_SUFFIX = PrinterCodes.AFTER_IMAGE;
    public static final byte[] IMAGE_RESET = PrinterCodes.AFTER_IMAGE;
    public static final byte[] AFTER_IMAGE_RESET = PrinterCodes.AFTER_IMAGE;
    public static final byte[] RESUME_TEXT = PrinterCodes.AFTER_IMAGE;
    public static final byte[] TEXT_START = PrinterCodes.AFTER_IMAGE;
    /**
     * Unlike PrinterCodes.AFTER_IMAGE, this is a single line feed.
     */
    public static final byte[] AFTER_IMAGE = PrinterCodes.LINE_FEED;
    public static final byte[] IMAGE_FEED = PrinterCodes.LINE_FEED;
    public static final byte[] IMAGE_TRAILER = PrinterCodes.LINE_FEED;

    private PrinterCommands() {
    }
}
