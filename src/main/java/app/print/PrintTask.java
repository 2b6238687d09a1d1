/*
 * Runs one receipt or report print on a background thread through AsyncTask, then may start itself
 * again. doInBackground takes the receipt path when a payment is set, otherwise the report path,
 * and turns any exception into result 1. onPostExecute runs on the main thread; it shows a toast
 * on failure and, two seconds later, starts a new task while retryCount is above 1.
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

public class PrintTask extends AsyncTask<Void, String, Integer> {

    private PrintIncomingPayment payment;
    private PrintReportIncomingPayment report;
    private BluetoothDevice device;
    private Context context;
    /**
     * Number of runs left, counting this one, so 1 means no repeat. With 3, two more runs follow,
     * each 2000 ms after the previous one finishes, whether or not it succeeded.
     */
    private int retryCount = 1;

    public PrintTask(BluetoothDevice device, Context context, PrintIncomingPayment payment) {
        this.device = device;
        this.payment = payment;
        this.context = context;
    }

    public PrintTask(BluetoothDevice device, Context context, PrintReportIncomingPayment report) {
        this.device = device;
        this.report = report;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            if (payment != null) {
                BluetoothReceiptPrinter2 printer = new BluetoothReceiptPrinter2(context, device, payment);
                printer.printReceipt();
            } else if (report != null) {
                PaymentReportPrinter4 printer = new PaymentReportPrinter4(context, device, report);
                printer.printReport();
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            // Result 1 marks a failure for onPostExecute; 0 is returned when the printer call
            // comes back without throwing.
            return 1;

        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (1 < retryCount) {
                    // This picks the payment constructor because payment is typed
                    // PrintIncomingPayment, even when it is null; report is then copied directly
                    // so that a report task repeats as a report.
                    PrintTask task = new PrintTask(device, context, payment);
                    task.report = report;
                    task.setRetryCount(retryCount - 1);
                    task.execute();
                }
            }
        }, 2000);
    }

    public void setRetryCount(int count) {
        this.retryCount = count;
    }
}
