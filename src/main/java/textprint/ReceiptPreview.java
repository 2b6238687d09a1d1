package textprint;

/**
 * Sends plain receipt text to the open shared PrinterConnection.
 */
public class ReceiptPreview {

    public void printText(String text) {
        PrinterConnection connection = PrinterConnection.getInstance();
        connection.printData(text.getBytes());
        connection.flush();
    }
}
