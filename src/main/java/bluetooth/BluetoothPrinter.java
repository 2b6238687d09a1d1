package bluetooth;

import printer.connection.PrinterConnection;

/**
 * The Bluetooth ESC/POS printer of one device, with the extra names its printers call.
 */
public class BluetoothPrinter extends PrinterConnection {

    public void reset() {
        init();
    }

    public void write(byte[] data) {
        printData(data);
    }

    public void writeBytes(byte[] data) {
        printData(data);
    }

    public void sendBytes(byte[] data) {
        printData(data);
    }
}
