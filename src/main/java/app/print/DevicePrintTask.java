/*
 * Prints one payment receipt or one report to a Bluetooth device the caller has already chosen,
 * working off the main thread. A payment goes to BluetoothReceiptPrinter4 and a report to
 * BluetoothReportPrinter4, and payment takes precedence. doInBackground maps an exception to 1 and
 * everything else to 0. onPostExecute shows a toast for 1 and, two seconds later, starts a fresh
 * copy while the retry count is above 1.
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

/**
 * Background Async Task to bluetooth print incoming payment
 * */
public class DevicePrintTask extends AsyncTask<Void, String, Integer> {


    private final BluetoothDevice device;
    private PrintIncomingPayment payment;
    private PrintReportIncomingPayment report;
    private final Context context;

    /**
     * The default of 1 means no follow-up run; each follow-up gets one less, so a value of 3 gives
     * three runs.
     */
    private int retryCount = 1;

    public DevicePrintTask(BluetoothDevice device, Context ctx, PrintIncomingPayment payment){
        this.device = device;
        this.payment = payment;
        this.context = ctx;
    }

    public DevicePrintTask(BluetoothDevice device, Context ctx, PrintReportIncomingPayment report){
        this.device = device;
        this.report = report;
        this.context = ctx;
    }

    @Override
    protected Integer doInBackground(Void... params) {

        try{

            // With both payment and report null, neither branch runs and the task still returns 0.
            if(payment !=null){

                BluetoothReceiptPrinter4 printer = new BluetoothReceiptPrinter4(this.context,device ,payment);
                printer.print();

            }
            else if (report != null){

                BluetoothReportPrinter4 printer = new BluetoothReportPrinter4(this.context,device ,report);
                printer.print();

            }

            // BluetoothReceiptPrinter4.print() logs a failed connection itself instead of
            // throwing. So 0 only means no exception reached this method.
            return 0;
        } catch (Exception ex) {

            Log.e(this.getClass().getName(),String.valueOf(ex.getMessage()));
        }

        return 1;
    }

    /**
     * Shows a toast on failure and schedules the remaining retries
     * **/
    @Override
    protected void onPostExecute(final Integer code) {

        if(code!=0) {

            Toast.makeText(this.context,"Print failed connection loss",Toast.LENGTH_LONG).show();
        }

        // Scheduled after success and failure alike; the Handler binds to the looper of the UI
        // thread, where onPostExecute runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if(1 < retryCount) {

                    // The same device is reused, and report is copied after construction so a
                    // report task stays a report task.
                    DevicePrintTask task = new DevicePrintTask(device,context,payment);
                    task.report = report;
                    //minus retry count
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
