/*
 * Runs one Bluetooth print job off the main thread, printing either a single incoming payment or a
 * report, whichever the constructor received. doInBackground builds the matching printer and turns
 * any exception into result 1, otherwise 0. onPostExecute shows a failure toast and, while
 * retryCount is above 1, schedules a fresh task with the same device, context and data two seconds
 * later.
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

public class IncomingPaymentPrintTask extends AsyncTask<Void, String, Integer> {

    private BluetoothDevice device;
    private Context context;

    /**
     * Total number of runs including this one; 1 means no follow-up task is scheduled.
     */
    private int retryCount = 1;

    private PrintIncomingPayment payment = null;
    private PrintReportIncomingPayment report = null;

    public IncomingPaymentPrintTask(BluetoothDevice device, Context context,PrintIncomingPayment payment) {

        this.device = device;
        this.payment = payment;
        this.context = context;
    }

    public IncomingPaymentPrintTask(BluetoothDevice device, Context context,PrintReportIncomingPayment report) {

        this.device = device;
        this.report = report;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {

        try {
            // The payment wins if both are set; with neither set nothing prints and the result is
            // still 0.
            if(payment != null) {
                BluetoothPaymentPrinter printer = new BluetoothPaymentPrinter(this.context, this.device, payment);
                printer.print();
            }
            else if(this.report != null) {
                PaymentReportPrinter printer = new PaymentReportPrinter(this.context, this.device, report);
                printer.print();
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));

            // Any exception from building or printing becomes result 1 so onPostExecute can report
            // it on the main thread.
            return 1;
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {

        if (result != 0) {

            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        // Created in onPostExecute, which runs on the main thread, so the delayed runnable also
        // runs there and starts the next task from that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The follow-up is scheduled whether or not this run failed: with retryCount 3
                // this task runs, then one with 2 after two seconds, then one with 1, which ends
                // the chain.
                if (1 < retryCount) {

                    // The follow-up task carries the same payment or report.
                    IncomingPaymentPrintTask task = new IncomingPaymentPrintTask(device,context,payment);
                    // Set after construction because the constructor used takes only the payment;
                    // doInBackground then picks whichever of the two is non-null.
                    task.report = report;
                    task.setRetryCount(retryCount - 1);
                    task.execute();
                }
            }
        }, 2000);
    }

    public void setRetryCount(int retryCount) {

        this.retryCount = retryCount;
    }
}
