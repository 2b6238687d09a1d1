package printer.service;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a bitmap into printer raster data: scaled to the print width in dots, one bit a dot, rows
 * top to bottom, each row byteWidth(width) bytes, the leftmost dot in the high bit, 1 = black.
 */
public class BitmapConverter {

    public static int byteWidth(int width) {
        return (width + 7) / 8;
    }

    /** The rows the bitmap gives once scaled to width dots, keeping its aspect ratio. */
    public static int rowCount(Bitmap bitmap, int width) {
        return Math.max(1, (int) ((long) bitmap.getHeight() * width / bitmap.getWidth()));
    }

    /**
     * A dot is black when its luminance is below the middle grey; a transparent dot is white. The
     * level is not used.
     */
    public static byte[] convert(Bitmap bitmap, int width, int level) {
        int rows = rowCount(bitmap, width);
        int bytesPerRow = byteWidth(width);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, rows, true);
        byte[] raster = new byte[bytesPerRow * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = scaled.getPixel(x, y);
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    raster[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        if (scaled != bitmap) {
            scaled.recycle();
        }
        return raster;
    }
}
