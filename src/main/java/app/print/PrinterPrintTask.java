/*
 * Runs the same copy-chaining print task as EpsonPrintTask, but prints through
 * BluetoothReceiptPrinter2 for a payment or PaymentReportPrinter4 for a report. Each run prints
 * once in the background. After two seconds, while retries exceeds 1, a new task is started with
 * retries minus one.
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

public class PrinterPrintTask extends AsyncTask<Void, String, Integer> {

    private BluetoothDevice device;
    private Context context;
    private PrintIncomingPayment payment;
    private PrintReportIncomingPayment reportPayment;
    /**
     * Total copies to print, counting this run; set it with setRetries before execute.
     */
    private int retries=1;


    public PrinterPrintTask(BluetoothDevice pDevice, Context pContext, PrintIncomingPayment pTransaction) {
        device = pDevice;
        payment = pTransaction;
        context = pContext;
    }

    public PrinterPrintTask(BluetoothDevice pDevice, Context pContext, PrintReportIncomingPayment pReport) {
        device = pDevice;
        reportPayment = pReport;
        context = pContext;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            if (payment!=null){
                BluetoothReceiptPrinter2 printer2 = new BluetoothReceiptPrinter2(context, device, payment);
                printer2.printReceipt();
            }else if (reportPayment!=null){
                PaymentReportPrinter4 reportPrinter = new PaymentReportPrinter4(context, device, reportPayment);
                reportPrinter.printReport();
            }
            // Any exception from either printer becomes 1, which is shown as a toast after the
            // run. With both objects null, the task prints nothing and returns 0.
            return 0;
        } catch (Exception e) {
            Log.e(getClass().getName(),String.valueOf(e.getMessage()));
            return 1;
        }
    }

    @Override
    protected void onPostExecute(final Integer status) {
        if (status != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        Handler handler = new Handler();
        // Runs on the main thread through a Handler made in onPostExecute. For retries 2, exactly
        // one further task, with retries 1, is started.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // print another copy while more than one copy remains
                if (1 < retries) {
                    PrinterPrintTask printTask;
                    if (payment!=null){
                        printTask  = new PrinterPrintTask(device, context, payment);
                    }else{
                        printTask  = new PrinterPrintTask(device, context, reportPayment);
                    }
                    printTask.setRetries(retries - 1);
                    printTask.execute();
                }
            }
        }, 2000);

    }

    public void setRetries(int rt){
        retries=rt;
    }

}
