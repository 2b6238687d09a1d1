/*
 * Runs one print job off the UI thread for either a single payment or a payment report, whichever
 * constructor was used, on the given Bluetooth device. doInBackground hands the data to a printer
 * object and turns any exception into result 1, which onPostExecute shows as a toast. Two seconds
 * later, whether or not the print worked, a fresh task with the same device, context, payment and
 * report and a retry count one lower is started while the count is above 1.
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

public class BluetoothPrintTask extends AsyncTask<Void, String, Integer> {
	/**
	 * Total number of runs in the chain: with 3 the job runs, schedules 2, runs, schedules 1, runs
	 * and stops; the default 1 runs once.
	 */
	private int retryCount = 1;
	private Context context;
	private BluetoothDevice device;
	private PrintIncomingPayment payment;
	private PrintReportIncomingPayment report;
	
	public BluetoothPrintTask(BluetoothDevice bluetoothDevice, Context context, PrintIncomingPayment payment)
	{
		this.device = bluetoothDevice;
		this.payment = payment;
		this.context = context;
	}
	
	public BluetoothPrintTask(BluetoothDevice bluetoothDevice, Context context, PrintReportIncomingPayment report)
	{
		this.device = bluetoothDevice;
		this.context = context;
		this.report = report;
	}
		
	@Override
	protected Integer doInBackground(Void... params) {
		int result = 0;
		try {	
			// The payment is checked first, so a task holding both prints only the payment.
			if (payment != null)			
			{
				new BluetoothReceiptPrinter(
						this.context, 
						device, 
						payment).print();			
			}
			else if (report != null)
			{
				new PaymentReportPrinter3(
						this.context, 
						device,
						report).printReport();			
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
                    BluetoothPrintTask task = new BluetoothPrintTask(
                    		BluetoothPrintTask.this.device, 
                    		BluetoothPrintTask.this.context, 
                    		BluetoothPrintTask.this.payment);
                    // The report is copied over because the payment constructor leaves it null;
                    // without this a report-only task would print nothing on retry.
                    task.report = BluetoothPrintTask.this.report;
                    task.setRetryCount(BluetoothPrintTask.this.retryCount - 1);
                    task.execute();
                }   
            }
        }, 2000);
	}

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }	
}
