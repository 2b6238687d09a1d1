/*
 * Runs one print job off the main thread and can repeat it. doInBackground prints a payment
 * receipt when a payment was given and otherwise builds the report, returning 1 on an exception
 * and 0 otherwise. onPostExecute shows a toast on failure and, two seconds later, starts a fresh
 * task while retryCount is above 1.
 */
package app.print;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireap_fin.model.PrintIncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

public class PrintJobTask extends AsyncTask<Void, String, Integer> {
	private Context context;
	private PrintIncomingPayment payment;
	private PrintReportIncomingPayment report;
	/**
	 * Total number of runs: with 3, the job runs three times, two of them as follow-up tasks, each
	 * with one less.
	 */
	private int retryCount = 1;

	public PrintJobTask(Context context, PrintIncomingPayment payment) {
		super();
		this.payment = payment;
		this.context = context;
	}

	public PrintJobTask(Context context, PrintReportIncomingPayment report) {
		super();
		this.context = context;
		this.report = report;
	}

	@Override
	protected Integer doInBackground(Void... arg0) {
		try {
			if (payment != null) {
				new PaymentReceiptPrinter6(context, payment).print();
			} else if (report != null) {
				new StarReportBuilder(context, report).buildReport();
			}
		} catch (Exception e) {
			// Only exceptions escaping the printer reach here; PaymentReceiptPrinter6.print()
			// logs its own before passing them on.
			Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			return 1;
		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result != 0) {
			Toast.makeText(context, "Print failed connection loss",
					Toast.LENGTH_LONG).show();
		}

		// The follow-up is scheduled after failures and successes alike, and a new task is needed
		// because an AsyncTask executes only once. The Handler binds to the main thread's looper,
		// where onPostExecute runs.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {

				if (1 < retryCount) {
					PrintJobTask task = new PrintJobTask(context, payment);
					// The report is copied separately because this constructor only takes the
					// payment; payment still takes precedence in doInBackground, so the follow-up
					// repeats the same job.
					task.report = report;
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
