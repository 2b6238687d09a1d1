package printer.service;

import android.app.Activity;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * A USB printer link over Android's USB host API: bulk writes to the printer and, while a timeout
 * is set, the printer's reply read into the shared receive buffer.
 */
public class UsbConnection {
    private final UsbManager usbManager;
    private final byte[] receiveBuffer;
    private final int deviceIndex;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;
    private UsbEndpoint endpointIn;
    private int timeout = 0;

    public UsbConnection(UsbManager usbManager, Activity activity, Handler handler, byte[] receiveBuffer, int deviceIndex) {
        this.usbManager = usbManager;
        this.receiveBuffer = receiveBuffer;
        this.deviceIndex = deviceIndex;
    }

    /** Opens the attached device at deviceIndex and claims its first interface; false on failure. */
    public boolean open() {
        List<UsbDevice> devices = new ArrayList<>(usbManager.getDeviceList().values());
        if (deviceIndex < 0 || deviceIndex >= devices.size()) {
            return false;
        }
        UsbDevice device = devices.get(deviceIndex);
        if (!usbManager.hasPermission(device) || device.getInterfaceCount() == 0) {
            return false;
        }
        usbInterface = device.getInterface(0);
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    endpointOut = endpoint;
                } else {
                    endpointIn = endpoint;
                }
            }
        }
        connection = usbManager.openDevice(device);
        if (endpointOut == null || connection == null || !connection.claimInterface(usbInterface, true)) {
            close();
            return false;
        }
        return true;
    }

    /**
     * Sends data and returns the bytes written, -1 on failure. While a timeout is set, the reply is
     * then read into the receive buffer and flagged for the waiting caller.
     */
    public int write(byte[] data) {
        if (connection == null) {
            return -1;
        }
        int written = connection.bulkTransfer(endpointOut, data, data.length, timeout);
        if (written == data.length && timeout > 0 && endpointIn != null) {
            if (connection.bulkTransfer(endpointIn, receiveBuffer, receiveBuffer.length, timeout) > 0) {
                BxlService.messageReceived = true;
            }
        }
        return written;
    }

    /** Sets the transfer timeout in ms; 0 waits without limit and reads no reply. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void close() {
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
            connection = null;
        }
    }
}
