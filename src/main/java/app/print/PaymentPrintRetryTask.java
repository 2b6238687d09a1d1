/*
 * Prints one payment receipt or one payment report on a background thread and can repeat the job.
 * onPostExecute waits 2 seconds on the UI thread, then starts a fresh task with one fewer run
 * left. Each constructor sets only one of receipt and report, and the receipt is checked first.
 * The repeat happens whether or not the print failed, so retryCount is the total number of print
 * runs.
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

public class PaymentPrintRetryTask extends AsyncTask<Void,String,Integer> {

    private PrintIncomingPayment receipt;
    private PrintReportIncomingPayment report;
    private BluetoothDevice device;
    private Context context;

    /**
     * Total runs including this one: 3 means this run plus two more, since each follow-up gets
     * retryCount - 1 and the chain stops at 1.
     */
    private int retryCount = 1;

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public PaymentPrintRetryTask(BluetoothDevice device, Context context, PrintIncomingPayment receipt) {
        this.device = device;
        this.receipt = receipt;
        this.context = context;
    }

    public PaymentPrintRetryTask(BluetoothDevice device, Context context, PrintReportIncomingPayment report) {
        this.device = device;
        this.context = context;
        this.report = report;
    }


    @Override
    protected Integer doInBackground(Void... params) {
        try {
            if (receipt != null) {
                BluetoothPaymentReceiptPrinter receiptPrinter = new BluetoothPaymentReceiptPrinter(
                        context,
                        device,
                        receipt
                );
                receiptPrinter.print();
            } else if (report != null) {
                BitmapReportPrinter printer = new BitmapReportPrinter(context,device,report);
                printer.print();
            }
        } catch (Exception ex) {
            Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            // Only exceptions that escape the printer objects end here. BitmapReportPrinter logs
            // its own print errors, so those runs still return 0.
            return 1;
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {

        if (result != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }
        // A Handler created without a Looper binds to the calling thread's. onPostExecute runs on
        // the UI thread, so the follow-up task is also started there, as AsyncTask.execute
        // requires.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if ((1) < retryCount) {
                    PaymentPrintRetryTask printTask = new PaymentPrintRetryTask(device,context,receipt);
                    // Copied directly because each constructor takes only one of the two, so the
                    // follow-up task keeps whichever was set.
                    printTask.report = report;
                    printTask.setRetryCount(retryCount - 1);
                    printTask.execute();
                }
            }
        }, 2000);
    }
}
