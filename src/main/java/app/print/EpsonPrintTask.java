/*
 * Prints one payment receipt to a Bluetooth device off the main thread through ReceiptPrinter2, or
 * through ReportPrinter2 a payment report when no payment is given. After each run it waits two
 * seconds and, while retries exceeds 1, starts a fresh task with one fewer, so retries sets the
 * total number of copies.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireap_fin.model.PrintIncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

/**
 * Prints a payment receipt or a payment report in the background
 */
public class EpsonPrintTask extends android.os.AsyncTask<Void, String, Integer> {

    private BluetoothDevice device;
    private Context context;
    private PrintIncomingPayment payment;
    private PrintReportIncomingPayment reportPayment;
    /**
     * Copies still to print, counting this run; 1 prints once.
     */
    private int retries=1;


    public EpsonPrintTask(BluetoothDevice pDevice, Context pContext, PrintIncomingPayment pTransaction) {
        device = pDevice;
        payment = pTransaction;
        context = pContext;
    }

    public EpsonPrintTask(BluetoothDevice pDevice, Context pContext, PrintReportIncomingPayment pReport) {
        device = pDevice;
        context = pContext;
        reportPayment = pReport;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            if (payment!=null){
                ReceiptPrinter2 printer2 = new ReceiptPrinter2(context, device, payment);
                printer2.printReceipt();
            }else if (reportPayment!=null){
                ReportPrinter2 reportPrinter = new ReportPrinter2(context, device, reportPayment);
                reportPrinter.print();
            }
            // 0 reports success and 1 any exception from the printer classes. With neither object
            // set, nothing prints and the result is still 0.
            return 0;
        } catch (Exception e) {
            Log.e(getClass().getName(),String.valueOf(e.getMessage()));
            return 1;
        }
    }

    /**
     * Report a failed print and schedule the remaining copies
     *
     * @param status 0 on success
     */
    @Override
    protected void onPostExecute(final Integer status) {
        if (status != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        // The Handler binds to the thread running onPostExecute, the main thread, so the next task
        // is started there, as AsyncTask requires.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // print another copy while more than one copy remains
                if (1 < retries) {
                    EpsonPrintTask printTask;
                    if (payment!=null){
                        printTask  = new EpsonPrintTask(device, context, payment);
                    }else{
                        printTask  = new EpsonPrintTask(device, context, reportPayment);
                    }
                    // With retries 3, this task prints, the next gets 2, and the one after gets 1
                    // and stops: three prints in all. A failed print does not stop the chain.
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
