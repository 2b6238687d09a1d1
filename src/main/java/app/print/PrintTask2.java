/*
 * Runs one Bluetooth print job off the UI thread. It prints a payment receipt when one was given
 * and a payment report otherwise. doInBackground returns 0 when the printer class returned
 * normally and 1 when it threw. onPostExecute shows a toast for 1, then schedules a fresh task
 * with the same payload two seconds later while retryCount is above 1.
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

public class PrintTask2 extends AsyncTask<Void, String, Integer> {

    private PrintIncomingPayment receiptPayment;
    private PrintReportIncomingPayment reportPayment;
    private Context context;
    private BluetoothDevice device;
    /**
     * This counts the runs left, including the current one. The default of 1 means no re-run. For
     * example, setRetryCount(3) gives runs with counts 3, 2 and 1, and then stops.
     */
    private int retryCount = 1;

    public PrintTask2(BluetoothDevice device, Context context, PrintIncomingPayment receiptPayment) {
         this.device = device;
         this.receiptPayment = receiptPayment;
        this.context = context;
    }

    public PrintTask2(BluetoothDevice device, Context context, PrintReportIncomingPayment reportPayment) {
        this.device = device;
        this.reportPayment = reportPayment;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            if (receiptPayment != null) {
                new ReceiptPrinter2(context, device, receiptPayment).printReceipt();
            } else if (reportPayment != null) {
                new ReportPrinter(context, device, reportPayment).printReport();
            }

        } catch (Exception ex) { // Catch any exception
            Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            return 1;
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }
        // onPostExecute runs on the UI thread, so this Handler posts there. The delayed re-run
        // happens whether result was 0 or 1.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (1 < retryCount) {
                    // The receipt payload may be null here. reportPayment is then copied directly,
                    // so either kind of job carries over to the next run.
                    PrintTask2 task = new PrintTask2(device, context, receiptPayment);
                    task.reportPayment = reportPayment;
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
