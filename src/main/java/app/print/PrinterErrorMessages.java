package app.print;

import android.content.Context;

import com.epson.epos2.printer.PrinterStatusInfo;

import sterling.ireap.invoice.payment.faktur.timesheet.R;

/**
 * Message texts for the Epson print service's log.
 */
public class PrinterErrorMessages {

    /**
     * the failed printer call and the reason
     */
    public static String exceptionText(Exception e, String method, Context context) {
        return context.getString(R.string.error_printer_call, method, e.getMessage());
    }

    /**
     * whether the printer is connected and online
     */
    public static String statusText(PrinterStatusInfo status, Context context) {
        return context.getString(R.string.text_printer_status, status.isConnected(), status.isOnline());
    }

    /**
     * why the printer cannot take the document
     */
    public static String errorText(PrinterStatusInfo status, Context context) {
        return context.getString(status.isConnected() ? R.string.error_printer_offline : R.string.error_printer_not_connected);
    }
}
