/*
 * Runs one Bluetooth print job off the UI thread and, when a repeat count above 1 is set,
 * schedules further identical jobs. doInBackground picks the printer from whichever payload is
 * set, with the payment receipt taking precedence, and returns 0 or 1. onPostExecute shows a toast
 * on 1 and, two seconds later, starts a copy of the task with the count lowered by one. Repeats
 * follow every run, whether it failed or not.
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

public class BluetoothPrintTask3 extends AsyncTask<Void, String, Integer> {
    private BluetoothDevice device;
    private Context context;
    private PrintIncomingPayment printPayment;
    private PrintReportIncomingPayment printReport;
    /**
     * Total number of runs in this chain; the default 1 means no repeat. Setting 3 gives runs with
     * counts 3, 2 and 1, so three prints in all.
     */
    private int retryCount = 1;

    public BluetoothPrintTask3(BluetoothDevice device, Context context,
                               PrintIncomingPayment printPayment) {
        this.device = device;
        this.printPayment = printPayment;
        this.context = context;
    }

    public BluetoothPrintTask3(BluetoothDevice device, Context context, PrintReportIncomingPayment printReport) {
        this.device = device;
        this.context = context;
        this.printReport = printReport;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            if (printPayment != null) {
                BluetoothPaymentReceiptPrinter2 receiptPrinter2 = new BluetoothPaymentReceiptPrinter2(context, device, printPayment);
                receiptPrinter2.print();
            } else if (printReport != null) {
                BluetoothReportPrinter3 reportPrinter = new BluetoothReportPrinter3(context, device, printReport);
                reportPrinter.print();
            }
            // With both payloads null nothing is printed and 0 is still returned.
            return 0;
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            return 1;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        Handler handler = new Handler();
        // print again after a short pause while repetitions remain
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (1 < retryCount) {
                    BluetoothPrintTask3 task = new BluetoothPrintTask3(device, context, printPayment);
                    // The constructor used here takes only the payment, so the report is copied
                    // into the new task's field directly, and the repeat prints the same kind of
                    // document.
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
