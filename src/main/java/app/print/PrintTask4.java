/*
 * Runs one print in doInBackground, using the receipt printer when a receipt is set and otherwise
 * the report printer. It returns 0 when printing returns normally and 1 when an exception escapes.
 * onPostExecute toasts on 1, then two seconds later starts a new task with the same inputs while
 * the retry count exceeds 1.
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
 * Prints a receipt or a report off the main thread, and can repeat the print after a delay.
 */
public class PrintTask4 extends AsyncTask<Void, String, Integer> {

	private Context context;
	private BluetoothDevice device;
	/**
	 * The default of 1 means a single run; setRetryCount(3) gives three runs, each new task
	 * getting one less.
	 */
	private int retryCount = 1;
	private PrintIncomingPayment receipt;
	private PrintReportIncomingPayment report;

	public PrintTask4(BluetoothDevice device, Context context, PrintIncomingPayment receipt) {
		this.device = device;
		this.receipt = receipt;
		this.context = context;
	}

	public PrintTask4(BluetoothDevice device, Context context, PrintReportIncomingPayment report) {
		this.device = device;
		this.context = context;
		this.report = report;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			if(receipt != null){
				PaymentReceiptPrinter4 printer = new PaymentReceiptPrinter4(context, device, receipt);
				printer.print();
			} else if(report != null){
				BluetoothPaymentReportPrinter printer = new BluetoothPaymentReportPrinter(context, device, report);
				printer.print();
			}
			// With neither a receipt nor a report set, nothing prints and 0 is still returned.
			return 0;
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage() + "");
			return 1;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result != 0) {
			Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
		}

		Handler handler = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// The result is not checked here, so a repeat follows success as well as failure.
				if (1 < retryCount) {
					// The retry carries the same receipt or report.
					PrintTask4 retry = new PrintTask4(device, context, receipt);
					retry.report = report;
					retry.setRetryCount(retryCount - 1);
					retry.execute();
				}
			}
		};
		handler.postDelayed(r, 2000);
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
}
