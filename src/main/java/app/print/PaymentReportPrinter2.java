/*
 * The constructor stores the report and context, replaces the shared BxlService and builds a
 * number format with the company's configured decimal places. printReport connects, then writes
 * every field as a printTextDefault call followed by lineFeed, because the text calls add no line
 * break themselves. Amounts and the total are right-aligned with repeatString against the
 * 48-character rules. Errors while printing are logged only, and a status request is sent once
 * printing ends, whether or not it succeeded.
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireap_fin.model.IncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import printer.service.BxlService;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

/**
 * Prints the payment report through BxlService on 48-character lines, in the same order as the
 * 32-column Bluetooth report.
 */
public class PaymentReportPrinter2 {
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private PrintReportIncomingPayment report;
    /**
     * Static, so shared by all instances: each constructor replaces it. printReport connects it
     * anew on each call and ends by disconnecting it.
     */
    static BxlService printer;
	private Context context;
	private DecimalFormat numberFormat;
	
	public PaymentReportPrinter2(Context context, PrintReportIncomingPayment report) {    	
		this.report = report;
		this.context = context;
		// Because the field is static, creating a second instance while another is printing swaps
		// the service under it.
		printer = new BxlService();
		Long amountDecimal = 0L;
		try {
			// If reading fails, 0 decimals are used and amounts print as whole numbers.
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
    	// 0 means the printer is connected
    	int connectResult = printer.connectBluetooth();
		if(connectResult == 0)
		{
			try
			{								
				if (report.getPathImage() != null && !report.getPathImage().isEmpty())
				{
					// The logo goes by file path straight to the service, which does the loading,
					// followed by one line feed.
					printer.printBitmap(report.getPathImage(), 0, 1, 1);
					printer.lineFeed(1);
				}								
				// The three zero arguments are passed unchanged to every text call in this method,
				// so all lines share one text style.
				printer.printTextDefault(report.getCompany().getName(), 0, 0, 0);	
				printer.lineFeed(1);
				
				StringBuilder address = new StringBuilder();
				if (report.getCompany().getAddress() != null && !report.getCompany().getAddress().isEmpty())
				{
					address.append(report.getCompany().getAddress());
				}
				if (report.getCompany().getCity() != null && !report.getCompany().getCity().isEmpty())
				{
					address.append(", ");
					address.append(report.getCompany().getCity());						
				}
				if (report.getCompany().getState() != null && !report.getCompany().getState().isEmpty())
				{
					address.append(", ");
					address.append(report.getCompany().getState());			
				}		
				if (report.getCompany().getCountry() != null && !report.getCompany().getCountry().isEmpty())
				{
					address.append(", ");
					address.append(report.getCompany().getCountry());						
				}								
				printer.printTextDefault(address.toString(), 0, 0, 0);					
				printer.lineFeed(1);
				if (report.getCompany().getPhone() != null && !report.getCompany().getPhone().isEmpty())
				{
					printer.printTextDefault(report.getCompany().getPhone(), 0, 0, 0);							
					printer.lineFeed(1);
				}
				if (report.getCompany().getEmail() != null && !report.getCompany().getEmail().isEmpty())
				{
					printer.printTextDefault(report.getCompany().getEmail(), 0, 0, 0);							
					printer.lineFeed(1);
				}
				printer.printTextDefault("================================================", 0, 0, 0);	
				printer.lineFeed(1);
				
				// start and end date are read from fixed positions of the period text
				String dateStart = report.getDatePeriod().substring(0, 10);
				// A period text under 23 characters throws StringIndexOutOfBoundsException here;
				// the catch logs it and the rest of the report is not printed.
				String dateEnd = report.getDatePeriod().substring(12, 23);

				printer.printTextDefault(context.getResources().getString(R.string.text_report_date_start) + ": " + dateStart, 0, 0, 0);	
				printer.lineFeed(1);
				printer.printTextDefault(context.getResources().getString(R.string.text_report_date_end) + ": " + dateEnd, 0, 0, 0);	
				printer.lineFeed(1);
				printer.printTextDefault(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()), 0, 0, 0);
				printer.lineFeed(1);
				printer.printTextDefault("================================================", 0, 0, 0);	
				printer.lineFeed(1);

				// Accumulated in the printing loop, so it matches the printed rows; with no lines
				// the total prints as 0.
				double total = 0;
				for (IncomingPayment paymentObj : report.getLines())
				{
					printer.printTextDefault(paymentObj.getPaymentNo(), 0, 0, 0);	
					printer.lineFeed(1);						
					if (paymentObj.getCustomer() != null)
					{
						printer.printTextDefault(paymentObj.getCustomer().getName(), 0, 0, 0);	
						printer.lineFeed(1);
					}
					
					String fmtAmt = report.getCompany().getConfiguration().getCurrency() + " " + getNumberFormat().format(paymentObj.getAmount());
					// Example: a 14-character currency-and-amount string gets 34 spaces in front,
					// filling the 48 columns; strings over 48 get no padding.
					String padding = repeatString(" ", 48 - fmtAmt.length());
					String amountLine = padding + fmtAmt;
					printer.printTextDefault(amountLine, 0, 0, 0);
					printer.lineFeed(1);
					
					total += paymentObj.getAmount();
				}
				printer.printTextDefault("================================================", 0, 0, 0);
				printer.lineFeed(1);
				
				String fmtTotal = report.getCompany().getConfiguration().getCurrency() + " " + getNumberFormat().format(total);
				String txTotal = context.getResources().getString(R.string.text_report_total);
				// Label left, amount right: a 5-character label and a 14-character amount leave 29
				// spaces for a 48-character line.
				String padding = repeatString(" ", 48 - fmtTotal.length() - txTotal.length());
				String totalLine = txTotal + padding + fmtTotal;            
                printer.printTextDefault(totalLine, 0, 0, 0);	
                printer.lineFeed(1);
                // Extra feeds and a blank text line push the report past the tear edge.
                printer.lineFeed(1);
                printer.printTextDefault(" ", 0, 0, 0);	
                printer.lineFeed(2);

			}
			catch (Exception e) {
				// Failures are only logged; the status call below still runs.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			}
			// The status call runs after both success and a logged failure, but only when the
			// connect above returned 0.
			PaymentReportPrinter2.printer.getStatus();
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
	 * Returns pattern repeated length times; a zero or negative count returns an empty string, so
	 * over-long lines are printed unpadded.
	 */
	public String repeatString(String pattern, int length) {
	    StringBuffer buf = new StringBuffer();
	    for(int i = 1; i <= length; i++) {
	        buf.append(pattern);
	    }
	    return buf.toString();
	}
}
