package btprinter;

import android.bluetooth.BluetoothDevice;

import printer.connection.PrinterConnection;

/**
 * The Bluetooth ESC/POS printer of one device, made with {@link #create} and then connected.
 */
public class BluetoothPrinter extends PrinterConnection {
    private final BluetoothDevice device;

    protected BluetoothPrinter(BluetoothDevice device) {
        this.device = device;
    }

    /** The listener is not used: connect() answers the outcome. */
    public static BluetoothPrinter create(BluetoothDevice device, Object listener) {
        return new BluetoothPrinter(device);
    }

    public boolean connect() {
        return connect(device);
    }

    /** The text alone: the callers end each line themselves. */
    @Override
    public void printText(String text) {
        printData(text.getBytes());
    }

    /** ESC !: emphasized and double-width print. */
    public void setPrintMode(boolean emphasized, boolean doubleWidth) {
        printData(new byte[] {0x1B, 0x21, (byte) ((emphasized ? 0x08 : 0) | (doubleWidth ? 0x20 : 0))});
    }
}
