package textprint;

/**
 * The single shared Bluetooth connection of the text printers: one RFCOMM (SPP) socket to the
 * paired device of the given address.
 */
public class PrinterConnection extends printer.connection.PrinterConnection {

    private static PrinterConnection instance;

    public static synchronized PrinterConnection getInstance() {
        if (instance == null) {
            instance = new PrinterConnection();
        }
        return instance;
    }

    /**
     * Opens the socket to the paired device with this address. With no such device the
     * connection stays closed.
     */
    public void connect(String address) {
        connect(pairedDevice(null, address));
    }
}
