/*
 * Runs one print job off the UI thread through service-based printers that need no device
 * argument, for either a single payment or a payment report. Any exception becomes result 1 and a
 * toast. Two seconds after finishing, success or not, it starts a fresh task with the same data
 * and one fewer retry while the count is above 1.
 */
package app.print;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireap_fin.model.PrintIncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

public class PrintPaymentTask extends AsyncTask<Void, String, Integer> {
	/**
	 * Total runs in the chain; the default 1 means no follow-up task.
	 */
	private int retryCount = 1;
	private Context context;
	private PrintIncomingPayment payment;
	private PrintReportIncomingPayment report;
	
	public PrintPaymentTask(Context context, PrintIncomingPayment payment)
	{
		this.payment = payment;
		this.context = context;
	}
	
	public PrintPaymentTask(Context context, PrintReportIncomingPayment report)
	{
		this.context = context;
		this.report = report;
	}

		
	@Override
	protected Integer doInBackground(Void... params) {
		int result = 0;
		try {
			if (payment != null)
			{
				new PaymentReceiptPrinter(this.context, payment).print();
			}
			else if (report != null)
			{
				new PaymentReportPrinter2(this.context, report).printReport();			
			}
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            result = 1;
        }
		
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
        if (result != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();            
        }
        
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (1 < retryCount) {
                    PrintPaymentTask task = new PrintPaymentTask(PrintPaymentTask.this.context, PrintPaymentTask.this.payment);
                    // Copied over because the payment constructor leaves the report null, so
                    // report-only tasks still print the report on retry.
                    task.report = PrintPaymentTask.this.report;
                    task.setRetryCount(PrintPaymentTask.this.retryCount - 1);
                    task.execute();
                }   
            }
        }, 2000);
	}

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }	
}
