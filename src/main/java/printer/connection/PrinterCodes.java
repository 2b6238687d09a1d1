package printer.connection;

import android.graphics.Bitmap;

import printer.service.BitmapConverter;
import printer.service.RasterPacker;

/**
 * The ESC/POS commands the Bluetooth receipt printers understand, and the raster encoding of an
 * image. The other printer helpers take their commands from here.
 */
public final class PrinterCodes {
    /** ESC @: clears the buffer and resets every mode. */
    public static final byte[] INIT = {0x1B, 0x40};
    /** ESC a n: left and centre alignment. */
    public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
    public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
    /** LF: prints the buffer and feeds one line. */
    public static final byte[] LINE_FEED = {0x0A};
    /** ESC 3 0: no line spacing, so the image's rows join up (image mode on). */
    public static final byte[] BEFORE_IMAGE = {0x1B, 0x33, 0x00};
    /** ESC 2: the default line spacing again, for text (image mode off). */
    public static final byte[] AFTER_IMAGE = {0x1B, 0x32};
    public static final byte[] LINE_AFTER_IMAGE = LINE_FEED;

    private PrinterCodes() {
    }

    /** ESC d n: prints the buffer and feeds n lines. */
    public static byte[] feedLines(int lines) {
        return new byte[] {0x1B, 0x64, (byte) lines};
    }

    /** GS v 0: the bitmap as one raster image, a bit a dot, rows top to bottom, 1 = black. */
    public static byte[] rasterImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int rows = BitmapConverter.rowCount(bitmap, width);
        int bytesPerRow = BitmapConverter.byteWidth(width);
        byte[] command = new byte[8 + bytesPerRow * rows];
        RasterPacker.pack(BitmapConverter.convert(bitmap, width, 0), bytesPerRow, rows, command);
        return command;
    }
}
