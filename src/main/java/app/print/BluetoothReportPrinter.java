/*
 * Prints a period report of incoming payments on a 32-column Bluetooth printer. The constructor
 * builds a number format whose decimal places come from the company configuration. printReport
 * connects, writes an optional logo and the company header, the period start and end cut from the
 * report's period text and the print time, then each payment's number, customer and right-aligned
 * amount, and finally a total summed from those amounts. Errors during printing are logged and not
 * passed on, and the connection is closed afterwards either way.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rallalin.ireap_fin.model.IncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import bluetooth.BluetoothPrinter;
import bluetooth.PrinterCommands;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class BluetoothReportPrinter {
    private final BluetoothDevice device;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private PrintReportIncomingPayment report;
    private BluetoothPrinter printer;
	private Context context;
	private DecimalFormat numberFormat;
	
	public BluetoothReportPrinter(Context context, BluetoothDevice device, PrintReportIncomingPayment report) {    	
		this.device = device;
		this.context = context;
		this.report = report;
		printer = new BluetoothPrinter();
		Long amountDecimal = 0L;
		try {
			// A value that cannot be read leaves 0, so amounts print with no fraction digits.
			amountDecimal = (long) report.getCompany().getConfiguration().getAmountDecimalNum();
        } catch (ClassCastException e) {
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException e) {
        	Log.e(getClass().getName(), "parse error");
        }
    	DecimalFormat df = new DecimalFormat();
    	df.setMaximumFractionDigits(amountDecimal.intValue());
    	df.setMinimumFractionDigits(amountDecimal.intValue());
    	setNumberFormat(df);		
	}
	
	public DecimalFormat getNumberFormat()
	{
		return this.numberFormat;
	}
	    
    public void printReport() 
    {
		boolean connect = printer.connect(device);
		// When connect fails only a log entry is written; the caller gets no signal.
		if(connect)
		{
			try
			{
				printer.initialize();
				printer.printLine("");
				if (report.getPathImage() != null && !report.getPathImage().isEmpty())
				{
					// The init command goes out before and after decoding so the bitmap starts
					// from a reset printer state.
					printer.writeCommand(PrinterCommands.COMMAND_INIT);
		    
	    	        BitmapFactory.Options options = new BitmapFactory.Options();
	    	        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
	    	        options.inPurgeable = true;
	    	        options.inInputShareable = true;
	    	        File imgFile = new File(report.getPathImage());
	    	        
	    	        Bitmap bmp;
	    	        try (FileInputStream fis = new FileInputStream(imgFile)) {
	    	            bmp = BitmapFactory.decodeStream(fis, null, options);
	    	        }
	    	        printer.writeCommand(PrinterCommands.COMMAND_INIT);
	    	        printer.printBitmap(bmp);
	    	        
	    	        if(!bmp.isRecycled()) {
	    	            bmp.recycle();
	    	        }
	    	         
	    	        // Centre then left alignment are sent in that order, leaving later text
	    	        // left-aligned.
	    	        printer.writeCommand(PrinterCommands.COMMAND_ALIGN_CENTER);
	    	        printer.writeCommand(PrinterCommands.COMMAND_ALIGN_LEFT);
				}								
				printer.printLine(report.getCompany().getName());
				StringBuilder address = new StringBuilder();
				if (report.getCompany().getAddress() != null && !report.getCompany().getAddress().isEmpty())
				{
					address.append(report.getCompany().getAddress());
				}
				if (report.getCompany().getCity() != null && !report.getCompany().getCity().isEmpty())
				{
					address.append(", " + report.getCompany().getCity());						
				}
				if (report.getCompany().getState() != null && !report.getCompany().getState().isEmpty())
				{
					address.append(", " + report.getCompany().getState());						
				}		
				if (report.getCompany().getCountry() != null && !report.getCompany().getCountry().isEmpty())
				{
					address.append(", " + report.getCompany().getCountry());						
				}					
				printer.printLine(address.toString());
				if (report.getCompany().getPhone() != null && !report.getCompany().getPhone().isEmpty())
				{
					printer.printLine(report.getCompany().getPhone());
				}
				if (report.getCompany().getEmail() != null && !report.getCompany().getEmail().isEmpty())
				{
					printer.printLine(report.getCompany().getEmail());
				}
				printer.printLine("================================");
				
				// start and end date are read from fixed positions of the period text
				String dateStart = report.getDatePeriod().substring(0, 10);
				// The period text must be at least 23 characters; a shorter one throws
				// StringIndexOutOfBoundsException, which the catch below logs, so the report ends
				// after the header rule.
				String dateEnd = report.getDatePeriod().substring(12, 23);

				printer.printLine(context.getResources().getString(R.string.text_report_date_start) + ": " + dateStart);
				printer.printLine(context.getResources().getString(R.string.text_report_date_end) + ": " + dateEnd);
				printer.printLine(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()));
				printer.printLine("================================");
				// Summed in the same loop that prints, so the total covers exactly the payments
				// printed; an empty list prints no rows and a total of 0.
				double total = 0;
				for (IncomingPayment paymentObj : report.getLines())
				{
					printer.printLine(paymentObj.getPaymentNo());						
					if (paymentObj.getCustomer() != null)
					{
						printer.printLine(paymentObj.getCustomer().getName());
					}
					// Amounts are right-aligned: if currency plus amount is 12 characters, 20
					// spaces precede it to make a 32-character row; a longer string gets no
					// padding.
					int columnWidth = 32;
					String fmtAmt = report.getCompany().getConfiguration().getCurrency() + " " + getNumberFormat().format(paymentObj.getAmount());
					int padLength = columnWidth - fmtAmt.length();
					String padding = repeatString(" ", padLength);
					String orderLine = padding + fmtAmt;
                    printer.printLine(orderLine);						
					total += paymentObj.getAmount();
				}
				printer.printLine("================================");
				
				String fmtTotal = report.getCompany().getConfiguration().getCurrency() + " " + getNumberFormat().format(total);
				String txTotal = context.getResources().getString(R.string.text_report_total);
				// The label sits left and the amount right: a 5-character label and an
				// 11-character amount leave 16 spaces, so the row is 32 wide.
				int padLength = (32 - fmtTotal.length()) - txTotal.length();
				String padding = repeatString(" ", padLength);
				String totalLine = txTotal + padding + fmtTotal;            
                printer.printLine(totalLine);	
                printer.printLine("");
                printer.printLine("");
                printer.printLine("");
                printer.printLine("");
                printer.printLine("");
                printer.finish();
			}
			catch (Exception e) {
				// All failures, including connection loss mid-print, are only logged, so
				// printReport never throws to its caller.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			// This close runs after both success and a caught error; the reference is cleared so
			// the instance is not reused with a closed printer.
			printer.close();
            printer = null;
		}
		else
		{
			Log.e(getClass().getName(), "cannot connect to printer");
		}	 
	}
    
    public void setNumberFormat(DecimalFormat numberFormat)
    {
    	this.numberFormat = numberFormat;
    }
    
		
	/**
	 * Returns pattern repeated length times; zero or negative lengths yield an empty string.
	 */
	public String repeatString(String pattern, int length) {
	    StringBuffer buf = new StringBuffer();
	    for(int i = 1; i <= length; i++) {
	        buf.append(pattern);
	    }
	    return buf.toString();
	}
}
