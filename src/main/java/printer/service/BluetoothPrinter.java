package printer.service;

import printer.connection.PrinterConnection;

/**
 * The Bluetooth ESC/POS printer of one device, with the extra names its printers call.
 */
public class BluetoothPrinter extends PrinterConnection {

    public void printCommand(byte[] command) {
        printData(command);
    }
}
