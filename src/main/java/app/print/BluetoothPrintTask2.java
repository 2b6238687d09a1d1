/*
 * Runs one print job over a Bluetooth device on a background thread: either a receipt for a single
 * payment or a payment report, chosen by which constructor was used. doInBackground maps any
 * exception to 1 and success to 0. onPostExecute shows a toast on 1 and then, whatever the result,
 * schedules a new task with the same inputs and the counter lowered by one, so a counter of 3
 * gives three print runs.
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

public class BluetoothPrintTask2 extends AsyncTask<Void, String, Integer> {
	private Context context;
	private PrintIncomingPayment printPayment;
	private PrintReportIncomingPayment printReport;
	private BluetoothDevice device;
	/**
	 * Total number of print runs, this one included; the default 1 means no repeat.
	 */
	private int retryCount = 1;

	public BluetoothPrintTask2(BluetoothDevice d, Context c, PrintIncomingPayment payment) {
		device = d;
		printPayment = payment;
		context = c;
	}

	public BluetoothPrintTask2(BluetoothDevice d, Context c, PrintReportIncomingPayment report) {
		device = d;
		context = c;
		printReport = report;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			if (printPayment != null) {
				// print() logs its own failures once connected and then passes them on, so they
				// give 1 here too.
				new BluetoothReceiptPrinter3(context, device, printPayment).print();
			} else if (printReport != null) {
				new PaymentReportPrinter5(context, device, printReport).print();
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
			return 1;
		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer error) {
		if (error != 0) {
			Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
		}
		// print again after 2s while the counter is above 1
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (1 < retryCount) {
					BluetoothPrintTask2 p = new BluetoothPrintTask2(device, context, printPayment);
					// The payment constructor leaves printReport unset, so it is copied here to
					// make the new task take the same branch.
					p.printReport = printReport;
					p.setRetryCount(retryCount - 1);
					p.execute();
				}
			}
		}, 2000);
	}

	public void setRetryCount(int c) {
		retryCount = c;
	}
}
