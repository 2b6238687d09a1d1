/*
 * Prints a payment receipt or a payment report on a background thread, then reports a thrown error
 * with a toast on the main thread. A payment is printed by PaymentReceiptPrinter3, and only when
 * no payment is set is a report printed by LegacyReportPrinter. Each finished run hands its
 * device, context, data and the retry count minus one to a fresh task.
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

public class PrintRetryTaskAlt extends AsyncTask <Void, String, Integer>{

    private BluetoothDevice device;
    private PrintIncomingPayment payment;
    private PrintReportIncomingPayment report;

    private Context context;

    /**
     * Counts the runs left, including the current one. A task is rerun only while this is above 1,
     * so the default gives exactly one run.
     */
    private int retries = 1;

    public void setRetries(int retries){
        this.retries = retries;
    }

    public PrintRetryTaskAlt(BluetoothDevice device, Context context, PrintIncomingPayment payment){
        this.device = device;
        this.payment = payment;
        this.context = context;
    }

    public PrintRetryTaskAlt(BluetoothDevice device, Context context, PrintReportIncomingPayment report){
        this.device = device;
        this.context = context;
        this.report = report;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            if (null != this.payment) {
                PaymentReceiptPrinter3 printer = new PaymentReceiptPrinter3(context, this.device, this.payment);
                printer.printReceipt();
            } else if (null != this.report) {
                LegacyReportPrinter printer = new LegacyReportPrinter(context, this.device, this.report);
                printer.printReport();
            }
        }catch (Exception e) {
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            // Any exception from constructing or running either printer makes the result 1, which
            // triggers the failure toast.
            return 1;
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if(0 != result) {
            Toast.makeText(this.context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        // The rerun is scheduled 2000 ms later on the main thread, after success as well as after
        // failure. It carries the device, context and the payment or report.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if(1 < retries){

                    PrintRetryTaskAlt printRetryTask = new PrintRetryTaskAlt(device, context, payment);
                    // report is a private field but still reachable here, because the new task is
                    // of the same class. Setting it after the payment constructor carries both
                    // values over.
                    printRetryTask.report = report;
                    // Decrementing here is what ends the chain: setRetries(2) gives this run and
                    // one more.
                    printRetryTask.setRetries(retries-1);
                    printRetryTask.execute();

                }

            }
        }, 2000);
    }
}
