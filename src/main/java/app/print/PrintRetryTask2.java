/*
 * Runs one receipt or report print off the UI thread, then shows a toast if that run threw. While
 * retries is above 1, it schedules a follow-up run 2000 ms later. A payment selects
 * PaymentReceiptPrinter2 and takes precedence over a report, which selects
 * SimplePaymentReportPrinter. With neither set, the run does nothing and counts as success.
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

public class PrintRetryTask2 extends AsyncTask <Void, String, Integer>{

    private BluetoothDevice device;
    private PrintIncomingPayment payment;
    private PrintReportIncomingPayment report;

    private Context context;

    /**
     * Total number of runs in the chain, including this one; the default of 1 means a single run
     * with no rerun. For example, setRetries(3) gives three runs, each started 2000 ms after the
     * previous one finished.
     */
    private int retries = 1;

    public void setRetries(int retries){
        this.retries = retries;
    }

    public PrintRetryTask2(BluetoothDevice device, Context context, PrintIncomingPayment payment){
        this.device = device;
        this.payment = payment;
        this.context = context;
    }

    public PrintRetryTask2(BluetoothDevice device, Context context, PrintReportIncomingPayment report){
        this.device = device;
        this.context = context;
        this.report = report;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            if (null != this.payment) {
                PaymentReceiptPrinter2 printer = new PaymentReceiptPrinter2(this.context, this.device, this.payment);
                printer.printReceipt();
            } else if (null != this.report) {
                SimplePaymentReportPrinter printer = new SimplePaymentReportPrinter(context, this.device, this.report);
                printer.printReport();
            }
        }catch (Exception e) {
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            // 1 marks a run that threw. Only an exception that escapes a printer reaches here, and
            // SimplePaymentReportPrinter.printReport logs its own printing errors instead of
            // throwing them.
            return 1;
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if(0 != result) {
            Toast.makeText(this.context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        // Created on the UI thread, so the rerun is posted to the main looper. The chain continues
        // whether or not this run failed. Device, context and the payment or report carry over to the
        // next run.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if(1 < retries){

                    PrintRetryTask2 printRetryTask = new PrintRetryTask2(device, context, payment);
                    // The new task is built through the payment constructor and then given the
                    // report, which keeps both fields. The next run therefore picks the same
                    // printer as this one.
                    printRetryTask.report = report;
                    printRetryTask.setRetries(retries-1);
                    printRetryTask.execute();

                }

            }
        }, 2000);
    }
}
