package lineprinter;

import printer.connection.PrinterConnection;

/**
 * The one Bluetooth ESC/POS printer that the line printers share, reached by its MAC address.
 */
public final class LinePrinter {
    private static final PrinterConnection connection = new PrinterConnection();

    private LinePrinter() {
    }

    /** Connects to the paired device with that address; false when there is none or it fails. */
    public static boolean connect(String address) {
        return connection.connect(PrinterConnection.pairedDevice(null, address));
    }

    /** True when no connection is open. */
    public static boolean hasError() {
        return !connection.isConnected();
    }

    public static void reset() {
        connection.init();
    }

    public static void begin() {
        connection.init();
    }

    public static void initialize() {
        connection.init();
    }

    /** The text and a line end. */
    public static void printLine(String text) {
        connection.printLine(text);
    }

    public static void flush() {
        connection.flush();
    }

    public static void finish() {
        connection.flush();
    }

    public static void close() {
        connection.disconnect();
    }

    public static void disconnect() {
        connection.disconnect();
    }
}
