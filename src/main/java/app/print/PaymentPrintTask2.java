/*
 * Runs one Bluetooth print job off the main thread, printing either a single incoming payment as a
 * receipt or a payment report, and yields 0 on success or 1 if the printer code threw. Back on the
 * main thread it shows a toast for a failure. Two seconds later it starts a fresh copy of itself
 * with one fewer retry, as long as the count is above 1.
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

public class PaymentPrintTask2 extends AsyncTask<Void, String, Integer>{

    private BluetoothDevice device;
    private PrintIncomingPayment payment;
    private PrintReportIncomingPayment report;
    private Context context;

    /**
     * Total number of runs in this chain, read only when the delayed runnable fires; the default 1
     * means no re-run, and setRetries(3) gives three runs (this one, then copies with 2 and 1).
     */
    private int retries = 1;

    public PaymentPrintTask2(BluetoothDevice device, Context context, PrintIncomingPayment payment) {
        this.device = device;
        this.payment = payment;
        this.context = context;
    }

    public PaymentPrintTask2(BluetoothDevice device, Context context, PrintReportIncomingPayment report) {
        this.device = device;
        this.report = report;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            // A payment wins when both are set; with neither, nothing prints and 0 is still
            // returned.
            if(payment != null){
                new BluetoothPaymentReceiptPrinter3(context, device, payment).printReceipt();
            }
            else if(report != null){
                // ReportBitmapPrinter logs a failed connect or an error inside its print sequence
                // itself, so those cases still return 0 here.
                new ReportBitmapPrinter(context, device, report).print();
            }
            return 0;
        }
        catch (Exception e){
            Log.e(PaymentPrintTask2.this.getClass().getName(), String.valueOf(e.getMessage()));
            return 1;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if(result != 0){
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }
        Handler handler = new Handler();
        // The re-run is scheduled whether or not this run succeeded; Handler() binds to the main
        // looper because onPostExecute runs there.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(1 < retries){
                    // Built through the payment constructor and then handed the report directly,
                    // so whichever of the two was set carries over.
                    PaymentPrintTask2 task = new PaymentPrintTask2(device, context, payment);
                    task.report = report;
                    task.setRetries(retries -1);
                    task.execute();
                }
            }
        }, 2000);
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }
}
