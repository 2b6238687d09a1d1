package printer.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.UUID;

/**
 * One RFCOMM (serial port profile) connection to a paired ESC/POS printer. The printer helpers of
 * the other packages extend it and call its operations under the names their printers use. A
 * failed write throws {@link UncheckedIOException}.
 */
public class PrinterConnection {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;
    private OutputStream out;

    /**
     * The paired device with that name (any name when null) and, when an address is given, that
     * address; both ignore case. Null when Bluetooth is off or no such device is paired.
     */
    public static BluetoothDevice pairedDevice(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if ((name == null || name.equalsIgnoreCase(device.getName()))
                    && (address == null || address.isEmpty() || address.equalsIgnoreCase(device.getAddress()))) {
                return device;
            }
        }
        return null;
    }

    /** Opens the socket to the device; false when there is none or it cannot be reached. */
    public boolean connect(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            out = socket.getOutputStream();
            return true;
        } catch (IOException e) {
            disconnect();
            return false;
        }
    }

    public boolean isConnected() {
        return out != null;
    }

    /** Resets the printer; sends nothing when the connection never opened. */
    public void init() {
        if (isConnected()) {
            printData(PrinterCodes.INIT);
        }
    }

    public void initialize() {
        init();
    }

    public void initPrinter() {
        init();
    }

    public void printData(byte[] data) {
        try {
            out.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void printBytes(byte[] data) {
        printData(data);
    }

    public void sendCommand(byte[] command) {
        printData(command);
    }

    public void writeCommand(byte[] command) {
        printData(command);
    }

    /** The text and a line end. */
    public void printLine(String text) {
        printData((text + "\n").getBytes());
    }

    /** The text and a line end. */
    public void printText(String text) {
        printLine(text);
    }

    public void printImage(Bitmap bitmap) {
        printData(PrinterCodes.rasterImage(bitmap));
    }

    public void printBitmap(Bitmap bitmap) {
        printImage(bitmap);
    }

    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Feeds the paper past the tear bar. */
    public void feed() {
        printData(PrinterCodes.feedLines(3));
    }

    public void finish() {
        flush();
    }

    public void finishPrint() {
        flush();
    }

    public void close() {
        disconnect();
    }

    /** Closes the socket; harmless when it is not open. */
    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // The socket is gone either way.
        } finally {
            socket = null;
            out = null;
        }
    }
}
