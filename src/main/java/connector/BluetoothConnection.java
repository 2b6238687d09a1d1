package connector;

import android.bluetooth.BluetoothDevice;

import printer.connection.PrinterConnection;

/**
 * A connection to the Bluetooth ESC/POS printer of one device, opened by {@link #connect}.
 */
public class BluetoothConnection extends PrinterConnection {

    /** Opens the connection; isConnected() tells whether it succeeded. The listener is not used. */
    public static BluetoothConnection connect(BluetoothDevice device, Object listener) {
        BluetoothConnection connection = new BluetoothConnection();
        connection.connect(device);
        return connection;
    }

    /** The text alone: the callers end each line themselves. */
    @Override
    public void printLine(String text) {
        printData(text.getBytes());
    }
}
