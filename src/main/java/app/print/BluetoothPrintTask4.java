/*
 * Runs a receipt print off the main thread by finding the bonded Bluetooth device whose name
 * matches the configured printer name. It connects the shared PrinterConnection to that device's
 * address and renders either one payment through TextReceipt or a report through
 * PaymentReceiptBuilder. doInBackground returns 0 once printing finishes and 1 on every other
 * path. onPostExecute shows a toast for 1 and, two seconds later, starts a fresh copy of the task
 * while the retry count is above 1.
 */
package app.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireap_fin.model.PrintIncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import java.util.Set;

import textprint.PrinterConnection;

/**
 * Background Async Task to bluetooth print incoming payment
 * */
public class BluetoothPrintTask4 extends AsyncTask<Void, String, Integer> {

    private Context context;
    private PrintIncomingPayment payment;
    private PrintReportIncomingPayment report;

    /**
     * Number of runs this task and its follow-ups may make; with the default of 1 no follow-up
     * starts, and setRetryCount(3) gives three runs in total (3, then 2, then 1).
     */
    private int retryCount = 1;

    public BluetoothPrintTask4(Context ctx, PrintIncomingPayment payment){
        this.payment = payment;
        this.context = ctx;
    }

    public BluetoothPrintTask4(Context ctx, PrintReportIncomingPayment report){

        this.context = ctx;
        this.report = report;
    }

    @Override
    protected Integer doInBackground(Void... params) {

        try{

            String printerAddress = "";

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter !=null && bluetoothAdapter.isEnabled()){

                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                // Payment wins when both are set; a device whose name is null never matches,
                // because equalsIgnoreCase returns false for null.
                String printerName = payment != null ? payment.getPrinterName() : report.getPrinterName();
                for(BluetoothDevice device : pairedDevices)
                {
                    if(printerName.equalsIgnoreCase(device.getName())){

                        printerAddress = device.getAddress();
                        break;

                    }
                }
                // An empty address means no bonded device matched, so nothing is connected and the
                // task returns 1.
                if(!printerAddress.isEmpty()){

                    // TextReceipt.print only prints while this shared connection reports
                    // connected, so connect must come first.
                    PrinterConnection printer = PrinterConnection.getInstance();
                    printer.connect(printerAddress);

                    if(payment !=null) {
                        TextReceipt receiptPrinter = new TextReceipt(this.context,payment);
                        receiptPrinter.print();
                    }
                    else if(report != null) {
                        PaymentReceiptBuilder receiptPrinter = new PaymentReceiptBuilder(this.context, report);
                        receiptPrinter.print();
                    }

                    printer.disconnect();
                    return 0;
                }
                else
                {
                    Log.e(this.getClass().getName(),"selected bluetooth printer not found in device bounded");
                }
            }else
            {
                Log.e(this.getClass().getName(),"bluetooth adapter not found or not ready");
            }

        }
        catch(Exception e){

            Log.e(this.getClass().getSimpleName(),"printing failed",e);
        }
        return 1;
    }

    /**
     * Shows a toast on failure and schedules the remaining retries
     * **/
    @Override
    protected void onPostExecute(final Integer code) {



            if(code!=0) {

                Toast.makeText(this.context,"Printing failed, connection loss",Toast.LENGTH_SHORT).show();
            }

            // The follow-up is scheduled after success as well as failure; Handler() binds to the
            // looper of the UI thread that runs onPostExecute.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(1 < retryCount) {

                        // The follow-up carries whichever of payment or report this task holds:
                        // the constructor stores a possibly null payment and report is copied
                        // afterwards.
                        BluetoothPrintTask4 task = new BluetoothPrintTask4(context,payment);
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
