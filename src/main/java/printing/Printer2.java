package printing;

import printer.connection.PrinterConnection;

/**
 * The Bluetooth ESC/POS printer paired under a name; connect() answers 0 on success.
 */
public class Printer2 extends PrinterConnection {
    public enum PrinterModel { T9 }

    private final String name;
    private PrinterModel model;

    public Printer2(String name) {
        this.name = name;
    }

    public void setModel(PrinterModel model) {
        this.model = model;
    }

    /** 0 when the paired printer of this name is connected, -1 otherwise. */
    public int connect() {
        return connect(pairedDevice(name, null)) ? 0 : -1;
    }

    /** The text alone: the callers end each text with a feed. */
    @Override
    public void printText(String text) {
        printData(text.getBytes());
    }

    /** ESC J n: prints the buffer and feeds the paper n dots. */
    public void lineFeed(int dots) {
        printData(new byte[] {0x1B, 0x4A, (byte) dots});
    }

    public void feed(int dots) {
        lineFeed(dots);
    }

    /** ESC ! n: the print mode byte (1 = font B); the printer's fonts have fixed sizes. */
    public void setFont(int size, int mode) {
        printData(new byte[] {0x1B, 0x21, (byte) mode});
    }

    public void write(byte[] data) {
        printData(data);
    }
}
