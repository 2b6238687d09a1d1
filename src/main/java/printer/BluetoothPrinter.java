package printer;

import android.content.Context;

import com.rallalin.ireap_fin.model.PrintIncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import printer.connection.PrinterConnection;

/**
 * The Bluetooth ESC/POS printer of one device. Its static members are the one shared connection
 * of the built-in printers, reached as the paired device of the payload's printer name (and
 * address, when one is given).
 */
public class BluetoothPrinter extends PrinterConnection {
    private static final PrinterConnection shared = new PrinterConnection();

    /** Whether Bluetooth is on and the payment's printer is paired. */
    public static boolean canPrintIncomingPayment(Context context, PrintIncomingPayment payment) {
        return pairedDevice(payment.getPrinterName(), payment.getPrinterAddress()) != null;
    }

    /** Whether Bluetooth is on and the report's printer is paired. */
    public static boolean canPrintReportIncomingPayment(Context context, PrintReportIncomingPayment report) {
        return pairedDevice(report.getPrinterName(), report.getPrinterAddress()) != null;
    }

    public static boolean connect(Context context, PrintIncomingPayment payment) {
        return shared.connect(pairedDevice(payment.getPrinterName(), payment.getPrinterAddress()));
    }

    public static boolean connect(Context context, PrintReportIncomingPayment report) {
        return shared.connect(pairedDevice(report.getPrinterName(), report.getPrinterAddress()));
    }

    public static void write(byte[] data) {
        shared.printData(data);
    }

    public static void disconnect(Context context) {
        shared.disconnect();
    }
}
