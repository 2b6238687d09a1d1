package printer.service;

/**
 * Builds the raster image command for the models that take the whole image in one packed command.
 */
public class RasterPacker {

    /**
     * Writes GS v 0 with bytesPerRow and rows (each low byte first) and then the raster rows into
     * out, and returns the command's length.
     */
    public static int pack(byte[] raster, int bytesPerRow, int rows, byte[] out) {
        byte[] head = new byte[]{(byte) 0x1D, 'v', '0', 0x00,
                (byte) (bytesPerRow % 0x100), (byte) (bytesPerRow / 0x100),
                (byte) (rows % 0x100), (byte) (rows / 0x100)};
        int length = bytesPerRow * rows;
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(raster, 0, out, head.length, length);
        return head.length + length;
    }
}
