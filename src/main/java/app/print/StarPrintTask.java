/*
 * Opens a named Bluetooth port in the background and hands it to a receipt or report printer, then
 * repeats the whole task on a timer while a repeat count above 1 remains. The port address comes
 * from the payload, and the payment payload is preferred when both are set. doInBackground returns
 * 0 on success and 1 on any exception. onPostExecute shows a short toast for 1 and, two seconds
 * later, starts a copy with the count lowered by one, regardless of the result.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireap_fin.model.PrintIncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import port.BluetoothPort;

public class StarPrintTask extends AsyncTask<Void, String, Integer> {
    private PrintIncomingPayment printPayment;
    private PrintReportIncomingPayment printReport;
    private BluetoothDevice device;
    private Context context;
    /**
     * Total runs in the chain; the default 1 means a single print.
     */
    private int retryCount = 1;


    public StarPrintTask(BluetoothDevice device, Context context, PrintIncomingPayment printPayment) {
        this.device = device;
        this.printPayment = printPayment;
        this.context = context;
    }

    public StarPrintTask(BluetoothDevice device, Context context, PrintReportIncomingPayment printReport) {
        this.device = device;
        this.context = context;
        this.printReport = printReport;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            // The port address is "BT:" followed by the payload's printer name, not taken from
            // device. The device is only logged.
            String printerName = printPayment != null ? printPayment.getPrinterName() : printReport.getPrinterName();
            // A failure to open the port throws and becomes result 1; with both payloads null, the
            // printer-name lookup above already throws.
            BluetoothPort port = BluetoothPort.open("BT:" + printerName, "", 3000, context);
            Log.d(getClass().getName(), "ready to print to " + device.getName() + "-" + device.getAddress());
            if (printPayment != null) {
                // StarReceiptPrinter.print closes the port itself after writing.
                StarReceiptPrinter receiptPrinter = new StarReceiptPrinter(context, printPayment, port);
                receiptPrinter.print();
            } else if (printReport != null) {
                StarReportPrinter reportPrinter = new StarReportPrinter(context, printReport, port);
                reportPrinter.close();
            }
            return 0;
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            return 1;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result != 0) {
            Toast.makeText(context, "Printing failed, connection loss", Toast.LENGTH_SHORT).show();
        }

        Handler handler = new Handler();
        // print again after a short pause while repetitions remain
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (1 < retryCount) {
                    StarPrintTask task = new StarPrintTask(device, context, printPayment);
                    // Copied into the field because the constructor used here takes only the
                    // payment payload.
                    task.printReport = printReport;
                    task.setRetryCount(retryCount - 1);
                    task.execute();
                }
            }
        }, 2000L);
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
