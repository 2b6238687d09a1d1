package printer;

import printer.connection.PrinterConnection;

/**
 * The Bluetooth ESC/POS printer of one device.
 */
public class BluetoothPrinter extends PrinterConnection {
}
