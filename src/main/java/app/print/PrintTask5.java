/*
 * Runs one print job on a background thread through a Printer2 set to the T9 model. It prints a
 * receipt when given payment data or a report when given report data, and yields that printer's
 * result, or 1 when an exception is thrown. Back on the main thread, a non-zero result shows a
 * toast. Two seconds later a fresh task with the same data and one fewer repeat is started, so a
 * repeat count of n prints n copies one after another.
 */
package app.print;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireap_fin.model.PrintIncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import printing.Printer2;

public class PrintTask5 extends AsyncTask<Void, String, Integer> {

    private Context context;
    private PrintIncomingPayment printData;
    private PrintReportIncomingPayment printReport;
    /**
     * Read only in onPostExecute; the default 1 means a single print, and each chained task gets
     * one less.
     */
    private int repeatCount = 1;

    public PrintTask5(Context context, PrintIncomingPayment printData) {
        this.printData = printData;
        this.context = context;
    }

    public PrintTask5(Context context, PrintReportIncomingPayment printReport) {
        this.context = context;
        this.printReport = printReport;
    }

    @Override
    protected Integer doInBackground(Void... p) {
        try {
            // The printer name comes from whichever data was given; with neither, the
            // NullPointerException is caught below and 1 is returned.
            Printer2 printer = new Printer2(printData != null ? printData.getPrinterName() : printReport.getPrinterName());
            printer.setModel(Printer2.PrinterModel.T9);

            if (printData != null) {
                PaymentReceiptPrinter5 receiptPrinter = new PaymentReceiptPrinter5(printer, context, printData);
                return receiptPrinter.print();
            } else if (printReport != null) {
                EscPosReportPrinter reportPrinter = new EscPosReportPrinter(printer, context, printReport);
                return reportPrinter.print();
            }
            return 0;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "printing failed", e);
        }
        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result != 0) {
            Toast.makeText(context, "Printing failed, connection loss", Toast.LENGTH_SHORT).show();
        }
        // The repeat is scheduled even after a failed print, since this code does not check
        // result.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (1 < repeatCount) {
                    // A new task is needed because an AsyncTask instance can execute only once;
                    // printReport is assigned directly since this constructor takes only payment
                    // data.
                    PrintTask5 printTask = new PrintTask5(context, printData);
                    printTask.printReport = printReport;
                    printTask.setRepeatCount(repeatCount - 1);
                    printTask.execute();
                }
            }
        }, 2000);
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

}
