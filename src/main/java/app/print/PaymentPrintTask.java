/*
 * Runs a receipt print through ReceiptPrinter3 or a report print through BluetoothReportPrinter2
 * off the UI thread. It returns 1 when an exception escapes and 0 otherwise. onPostExecute shows a
 * toast for 1, then after 2 seconds starts a copy of the task with retryCount reduced by one while
 * more than one run remains. A task with retryCount n therefore prints n times in sequence,
 * whatever the outcome of each run.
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

public class PaymentPrintTask extends AsyncTask<Void,String,Integer> {

    private PrintIncomingPayment receipt;
    private PrintReportIncomingPayment report;
    private BluetoothDevice device;
    private Context context;

    /**
     * Remaining runs including the current one; 1 or less means no follow-up task is started.
     */
    private int retryCount = 1;

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public PaymentPrintTask(BluetoothDevice device, Context context, PrintIncomingPayment receipt) {
        this.device = device;
        this.receipt = receipt;
        this.context = context;
    }

    public PaymentPrintTask(BluetoothDevice device, Context context, PrintReportIncomingPayment report) {
        this.device = device;
        this.context = context;
        this.report = report;
    }


    @Override
    protected Integer doInBackground(Void... params) {
        try {
            if (receipt != null) {
                // ReceiptPrinter3 rethrows errors from its writing phase, so those failures return
                // 1 and trigger the toast. A failed connect returns normally and counts as
                // success.
                ReceiptPrinter3 receiptPrinter3 = new ReceiptPrinter3(
                        context,
                        device,
                        receipt
                );
                receiptPrinter3.print();
            } else if (report != null) {
                BluetoothReportPrinter2 printer = new BluetoothReportPrinter2(context,device,report);
                printer.print();
            }
        } catch (Exception ex) {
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
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if ((1) < retryCount) {
                    PaymentPrintTask printTask = new PaymentPrintTask(device,context,receipt);
                    // Set on the copy directly because each constructor fills only one of receipt
                    // and report.
                    printTask.report = report;
                    printTask.setRetryCount(retryCount - 1);
                    printTask.execute();
                }
            }
        }, 2000);
    }
}
