package printer.connection;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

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

    /**
     * GS v 0: the bitmap as one raster image, a bit a dot, rows top to bottom, 1 for a dark
     * opaque pixel.
     */
    public static byte[] rasterImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1D);
        out.write(0x76);
        out.write(0x30);
        out.write(0x00);
        out.write(bytesPerRow & 0xFF);
        out.write(bytesPerRow >> 8);
        out.write(height & 0xFF);
        out.write(height >> 8);
        for (int y = 0; y < height; y++) {
            for (int col = 0; col < bytesPerRow; col++) {
                int bits = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = col * 8 + bit;
                    if (x < width && isDark(bitmap.getPixel(x, y))) {
                        bits |= 0x80 >> bit;
                    }
                }
                out.write(bits);
            }
        }
        return out.toByteArray();
    }

    private static boolean isDark(int pixel) {
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return Color.alpha(pixel) > 127 && luminance < 128;
    }
}
