package textprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The single shared Bluetooth connection of the text printers: one RFCOMM (SPP) socket to the
 * paired device of the given address.
 */
public class PrinterConnection {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static PrinterConnection instance;

    private BluetoothSocket socket;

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
    public void connect(String address) throws IOException {
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                break;
            }
        }
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public void disconnect() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }
}
