package printer;

import android.graphics.Bitmap;

import printer.connection.PrinterCodes;

/**
 * ESC/POS commands under the names the printer package's printers use, and the command builder
 * of the built-in printers.
 */
public final class PrinterCommands {
    public static final byte[] IMAGE_PREFIX = PrinterCodes.BEFORE_IMAGE;
    public static final byte[] IMAGE_SUFFIX = PrinterCodes.LINE_FEED;
    public static final byte[] TEXT_PREFIX = PrinterCodes.AFTER_IMAGE;
    public static final byte[] alignCenterCommand = PrinterCodes.ALIGN_CENTER;
    public static final byte[] alignLeftCommand = PrinterCodes.ALIGN_LEFT;
    /** ESC 2: the default line spacing. */
    public static final byte[] lineSpacingCommand = PrinterCodes.AFTER_IMAGE;

    private PrinterCommands() {
    }

    /** Image mode on. */
    public static byte[] beginImage() {
        return PrinterCodes.BEFORE_IMAGE;
    }

    public static byte[] decodeBitmap(Bitmap bitmap) {
        return PrinterCodes.rasterImage(bitmap);
    }

    /** Image mode off. */
    public static byte[] endImage() {
        return PrinterCodes.AFTER_IMAGE;
    }

    public static byte[] feedLines(int lines) {
        return PrinterCodes.feedLines(lines);
    }
}
