package app.bluetooth;

import printer.connection.PrinterConnection;

/**
 * The Bluetooth ESC/POS printer of one device, with the extra names its printers call.
 */
public class BluetoothPrinter extends PrinterConnection {

    public void write(byte[] data) {
        printData(data);
    }
}
