package textprint;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Sends plain receipt text to the open shared PrinterConnection.
 */
public class ReceiptPreview {

    public void printText(String text) {
        try {
            OutputStream out = PrinterConnection.getInstance().getOutputStream();
            out.write(text.getBytes());
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
