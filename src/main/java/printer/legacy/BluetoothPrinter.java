package printer.legacy;

import android.bluetooth.BluetoothDevice;

/**
 * The Bluetooth ESC/POS printer of one device, under the names the legacy printers call.
 */
public class BluetoothPrinter extends btprinter.BluetoothPrinter {

    protected BluetoothPrinter(BluetoothDevice device) {
        super(device);
    }

    public static BluetoothPrinter create(BluetoothDevice device, Object listener) {
        return new BluetoothPrinter(device);
    }

    public void start() {
        init();
    }

    /** The text alone: the callers end each line themselves. */
    public void print(String text) {
        printText(text);
    }

    public void setStyle(boolean bold, boolean doubleWidth) {
        setPrintMode(bold, doubleWidth);
    }
}
