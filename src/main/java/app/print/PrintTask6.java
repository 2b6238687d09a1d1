package app.print;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireap_fin.model.PrintIncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

/**
 * Prints a receipt or report off the main thread. A result of 0 means no exception reached
 * doInBackground.
 */
public class PrintTask6 extends AsyncTask<Void, String, Integer> {

    private Context context;
    private PrintIncomingPayment receiptPayment;
    private PrintReportIncomingPayment reportPayment;
    private int retryCount = 1;

    public PrintTask6(Context context, PrintIncomingPayment receiptPayment) {
        this.receiptPayment = receiptPayment;
        this.context = context;
    }

    public PrintTask6(Context context, PrintReportIncomingPayment reportPayment) {
        this.context = context;
        this.reportPayment= reportPayment;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            // Only one of these is set by either constructor. The receipt printer logs its own
            // exceptions before passing them on to this catch.
            if (receiptPayment!= null) {
                PaymentReceiptPrinter7 printer = new PaymentReceiptPrinter7(context, receiptPayment);
                printer.printReceipt();
            } else if (reportPayment!= null){
                ReportTextPrinter printer = new ReportTextPrinter(context, reportPayment);
                printer.print();
            }
        } catch (Exception e){
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            return Integer.valueOf(1);
        }
        return Integer.valueOf(0);
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result != 0) {
            Toast.makeText(this.context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }
        // The follow-up runs 2 seconds later whether or not printing succeeded. The default count
        // of 1 means no retry, and a count of n gives n-1 further runs, each carrying the same
        // receipt or report data.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if(1 < retryCount){
                    PrintTask6 task = new PrintTask6(PrintTask6.this.context, PrintTask6.this.receiptPayment);
                    task.reportPayment = PrintTask6.this.reportPayment;
                    task.setRetryCount(PrintTask6.this.retryCount - 1);
                    task.execute();
                }

            }
        }, 2000);
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }


}
