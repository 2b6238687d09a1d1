/*
 * Runs one print job off the main thread and can rerun it a set number of times, two seconds
 * apart. A task carries either a payment receipt or a report: doInBackground prints the payment
 * when it is set and the report otherwise, returning 0 on success and 1 on any exception.
 * onPostExecute shows a toast on failure, then, whatever the result, schedules a new task with
 * retryCount reduced by one while the count is above 1.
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

public class PrintRetryTask extends AsyncTask<Void, String, Integer> {

	private PrintIncomingPayment payment;
	private PrintReportIncomingPayment report;
    private BluetoothDevice device;
	private Context context;
	/**
	 * The number of runs left, counting this one. The default of 1 gives no rerun, while
	 * setRetryCount(3) before execute() gives three runs.
	 */
	private int retryCount  = 1;
	
	public PrintRetryTask(BluetoothDevice device, Context context, PrintIncomingPayment payment) {
		super();
        this.device = device;
		this.payment = payment;
		this.context = context;
	}

    public PrintRetryTask(BluetoothDevice device, Context context, PrintReportIncomingPayment report) {
        super();
        this.device = device;
        this.report = report;
        this.context = context;
    }

	@Override
	protected Integer doInBackground(Void... params) {

        try {
            if( this.payment != null )
                (new IncomingPaymentReceiptPrinter(context, device, payment)).print();
            else if( this.report != null )
                (new BluetoothReportPrinter(context, device, report)).printReport();
        }catch (Exception e){
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            return Integer.valueOf(1);
        }
        return Integer.valueOf(0);
	}

    @Override
	protected void onPostExecute(Integer result) {

    	if(!result.equals(Integer.valueOf(0)) ){
    		Toast.makeText(context, "Print failed connection loss" , Toast.LENGTH_LONG).show();
    	}

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {

                if(1 < retryCount ) {
                    // The new task keeps both the payment and the report, so it repeats the same
                    // job.
                    PrintRetryTask retryTask = new PrintRetryTask(device, context, payment);
                    retryTask.report = report;
                    retryTask.setRetryCount(retryCount - 1);
                    retryTask.execute();
                }
            }
        }, 2000);

	}
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
    
}
