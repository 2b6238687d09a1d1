// Stand-in for Epson's ePOS2 SDK (not served by any registry here): the status its Printer reports.
package com.epson.epos2.printer;

/**
 * Whether the printer is connected, and whether its connection is still open to take data.
 */
public class PrinterStatusInfo {
    private final boolean connected;
    private final boolean online;

    public PrinterStatusInfo(boolean connected, boolean online) {
        this.connected = connected;
        this.online = online;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isOnline() {
        return online;
    }
}
