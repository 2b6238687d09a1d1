/*
 * Prints one incoming-payment receipt on a 32-column Bluetooth printer. The constructor takes the
 * payment record out of the print bundle and builds a number format whose decimal places come from
 * the company configuration. printReceipt connects, writes an optional logo, the company header,
 * the document and print dates with the payment number, the customer block, one padded row per
 * payment line, then the method, amount and card rows, and closes the connection. Label and value
 * rows are padded with repeatString so the label starts at column 1 and the value ends at column
 * 32.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rallalin.ireap_fin.model.IncomingPayment;
import com.rallalin.ireap_fin.model.IncomingPaymentLine;
import com.rallalin.ireap_fin.model.Partner;
import com.rallalin.ireap_fin.model.PrintIncomingPayment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import bluetooth.BluetoothPrinter;
import bluetooth.PrinterCommands;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class BluetoothReceiptPrinter2 {
    private final BluetoothDevice device;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private PrintIncomingPayment payment;
    private BluetoothPrinter printer;
	private Context context;
	private IncomingPayment incomingPayment;
	private DecimalFormat numberFormat;
	
	public BluetoothReceiptPrinter2(Context context, BluetoothDevice device, PrintIncomingPayment payment) {    	
		this.device = device;
		this.context = context;
		this.payment = payment;
		// payment must be non-null here; its IncomingPayment is read once and supplies every
		// document field below.
		this.incomingPayment = payment.getIncomingPayment();
		printer = new BluetoothPrinter();
		Long amountDecimal = 0L;
		try {
			// If the configuration value cannot be read, amountDecimal stays 0 and amounts print
			// with no fraction digits.
			amountDecimal = (long) payment.getCompany().getConfiguration().getAmountDecimalNum();
        } catch (ClassCastException e) {
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException e) {
        	Log.e(getClass().getName(), "parse error");
        }
    	// Equal minimum and maximum fix the decimals; with 2, in an English locale, 1234.5 prints
    	// as 1,234.50 and 7 as 7.00.
    	DecimalFormat df = new DecimalFormat();
    	df.setMaximumFractionDigits(amountDecimal.intValue());
    	df.setMinimumFractionDigits(amountDecimal.intValue());
    	setNumberFormat(df);		
	}
	
	public DecimalFormat getNumberFormat()
	{
		return this.numberFormat;
	}
	
	
    /**
     * Each instance prints once: the finally block below sets printer to null, so a second call on
     * the same object fails at connect.
     */
    public void printReceipt() throws IOException
    {
		// A failed connection only writes a log entry; nothing is thrown to the caller. An error
		// while printing reaches the caller once the printer is closed.
		boolean connect = printer.connect(device);
		if(connect)
		{
			try
			{
				printer.initialize();
				printer.printLine("");
				if (payment.getPathImage() != null && !payment.getPathImage().isEmpty())
				{
					// The init command is sent before decoding and again after it, so the bitmap
					// follows a freshly reset printer state.
					printer.writeCommand(PrinterCommands.COMMAND_INIT);
		    
	    	        BitmapFactory.Options options = new BitmapFactory.Options();
	    	        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
	    	        options.inPurgeable = true;
	    	        options.inInputShareable = true;
	    	        File imgFile = new File(payment.getPathImage());
	    	        
	    	        Bitmap bmp;
	    	        // The stream is closed as soon as decoding ends; a missing file throws
	    	        // FileNotFoundException, which the outer catch logs and rethrows.
	    	        try (FileInputStream fis = new FileInputStream(imgFile)) {
	    	            bmp = BitmapFactory.decodeStream(fis, null, options);
	    	        }
	    	        printer.writeCommand(PrinterCommands.COMMAND_INIT);
	    	        // decodeStream returns null for a file that is not an image; the receipt then
	    	        // prints without the logo.
	    	        if(bmp != null) {
	    	            printer.printBitmap(bmp);
	    	            
	    	            if(!bmp.isRecycled()) {
	    	                bmp.recycle();
	    	            }
	    	        }
	    	         
	    	        // Centre and then left alignment are sent in that order, leaving the text
	    	        // after the logo left-aligned.
	    	        printer.writeCommand(PrinterCommands.COMMAND_ALIGN_CENTER);
	    	        printer.writeCommand(PrinterCommands.COMMAND_ALIGN_LEFT);
				}								
				printer.printLine(payment.getCompany().getName());
				StringBuilder address = new StringBuilder();
				// Each part is added only when non-empty and later parts are prefixed with ", ";
				// if the street address is empty but the city is set, the line begins with ", ".
				if (payment.getCompany().getAddress() != null && !payment.getCompany().getAddress().isEmpty())
				{
					address.append(payment.getCompany().getAddress());
				}
				if (payment.getCompany().getCity() != null && !payment.getCompany().getCity().isEmpty())
				{
					address.append(", " + payment.getCompany().getCity());						
				}
				if (payment.getCompany().getState() != null && !payment.getCompany().getState().isEmpty())
				{
					address.append(", " + payment.getCompany().getState());						
				}		
				if (payment.getCompany().getCountry() != null && !payment.getCompany().getCountry().isEmpty())
				{
					address.append(", " + payment.getCompany().getCountry());						
				}					
				printer.printLine(address.toString());
				if (payment.getCompany().getPhone() != null && !payment.getCompany().getPhone().isEmpty())
				{
					printer.printLine(payment.getCompany().getPhone());
				}
				if (payment.getCompany().getEmail() != null && !payment.getCompany().getEmail().isEmpty())
				{
					printer.printLine(payment.getCompany().getEmail());
				}
				// The rule is exactly 32 characters, the row width used for padding below, and is
				// written with writeBytes rather than printLine.
				printer.writeBytes("================================".getBytes());
				// The document date comes from the payment, while the transaction line shows the
				// moment of printing.
				printer.printLine(context.getResources().getString(R.string.text_receipt_date) + ": " + dateFormat.format(incomingPayment.getDocDate()));
				printer.printLine(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()));
				printer.printLine(context.getResources().getString(R.string.text_receipt_paymentno) + ": " + incomingPayment.getPaymentNo());
				printer.writeBytes("================================".getBytes());
				
				// Without a customer the block is skipped and the separator below follows straight
				// after the header.
				if (incomingPayment.getCustomer() != null)
				{						
					Partner p = incomingPayment.getCustomer();
					printer.printLine(context.getResources().getString(R.string.text_receipt_customer) + ": " + p.getName());
					StringBuilder customerAddress = new StringBuilder();
					if (p.getAddress() != null && !p.getAddress().isEmpty())
					{
						customerAddress.append(p.getAddress());
					}
					if (p.getCity() != null && !p.getCity().isEmpty())
					{
						customerAddress.append(", " + p.getCity());						
					}							
					if (p.getState() != null && !p.getState().isEmpty())
					{
						customerAddress.append(", " + p.getState());		
					}
					if (p.getCountry() != null && !p.getCountry().isEmpty())
					{
						customerAddress.append(", " + p.getCountry());						
					}
					if (p.getPostal() != null && !p.getPostal().isEmpty())
					{
						customerAddress.append(", " + p.getPostal());						
					}
					
					printer.printLine(customerAddress.toString());
					
				}
				printer.writeBytes("================================".getBytes());
				int itemNo = 1;
                // Each line's store name, when present, is printed above its entry; itemNo numbers
                // the entries from 1 in list order.
                for (IncomingPaymentLine line : incomingPayment.getLines()) 
				{
					if (line.getStore() != null)
					{
						printer.printLine(line.getStore().getName());
					}
					
                	String fmtInv = itemNo + ". " + line.getInvNo();
                	itemNo++;
					// Example: "1. INV001" is 9 characters, so padLength is 23; an amount
					// "1,234.50" of 8 characters leaves 15 spaces, giving a row of exactly 32. If
					// the two parts exceed 32, repeatString gets a negative count, adds nothing
					// and the row runs longer.
					int columnWidth = 32;
                	int padLength = columnWidth - fmtInv.length();
					String txAmt = getNumberFormat().format(line.getAmount()); 
	                String padding = repeatString(" ", padLength - txAmt.length());
					String orderLine = fmtInv + padding + txAmt;
					// Rows are sent with writeBytes and no line feed; each is sized to the
					// 32-character width.
					printer.writeBytes(orderLine.getBytes());
				}
				printer.writeBytes("================================".getBytes());
				int columnWidth = 32;
				int padLength;
				String padding;
				String orderLine;
				String txMethod = context.getResources().getString(R.string.payinfo_text_paymethod)+ ": ";
				padLength = columnWidth - txMethod.length(); 
				// The method text is right-aligned against the label; getMethod must be non-null
				// or length() throws.
				padding = repeatString(" ", padLength - incomingPayment.getMethod().length());
				orderLine = txMethod + padding + incomingPayment.getMethod();
				printer.writeBytes(orderLine.getBytes());
				
				String txPayment = context.getResources().getString(R.string.text_receipt_payment)+ ": ";
				padLength = columnWidth - txPayment.length();
				// The amount carries the configured currency text and a space before the formatted
				// number, and the whole string is what gets right-aligned.
				String txAmtPayment = payment.getCompany().getConfiguration().getCurrency() + " " + getNumberFormat().format(incomingPayment.getAmount());
				padding = repeatString(" ", padLength - txAmtPayment.length()); 
				orderLine = txPayment + padding + txAmtPayment;
				printer.writeBytes(orderLine.getBytes());
				
				if (incomingPayment.getCardName() != null && !incomingPayment.getCardName().isEmpty())
				{
					String txCardName = context.getResources().getString(R.string.text_receipt_cardholder)+ ": ";
					padLength = columnWidth - txCardName.length();						
					padding = repeatString(" ", padLength - incomingPayment.getCardName().length());
					orderLine = txCardName + padding + incomingPayment.getCardName();
					printer.writeBytes(orderLine.getBytes());
				}
				
				if (incomingPayment.getCardNo() != null && !incomingPayment.getCardNo().isEmpty())
				{
					// only the first four digits of the card number are printed
					int maxDigit = 4;
					String txCardNo = context.getResources().getString(R.string.text_receipt_cardno)+ ": ";
					padLength = columnWidth - txCardNo.length();
					// Example: card number "1234567812345678" gives "1234-xxxx-xxxx-xxxx" (19
					// characters); a number shorter than four characters is shown whole before the
					// mask.
					String first4digit = incomingPayment.getCardNo().length() < 4 ? incomingPayment.getCardNo().substring(0, incomingPayment.getCardNo().length()) : incomingPayment.getCardNo().substring(0, maxDigit);
					String fmtCardNo = first4digit + "-xxxx-xxxx-xxxx";
					padding = repeatString(" ", padLength - fmtCardNo.length()); 						
					orderLine = txCardNo + padding + fmtCardNo;
					printer.writeBytes(orderLine.getBytes());
				}
				
				if (incomingPayment.getApproval() != null && !incomingPayment.getApproval().isEmpty())
				{
					String txApproval = context.getResources().getString(R.string.text_receipt_approval)+ ": ";
					padLength = columnWidth - txApproval.length();						
					padding = repeatString(" ", padLength - incomingPayment.getApproval().length());
					orderLine = txApproval + padding + incomingPayment.getApproval();
					printer.writeBytes(orderLine.getBytes());
				}																											
                // Blank lines feed paper past the tear bar before finish.
                printer.printLine("");
                printer.printLine("");
                printer.printLine("");
                printer.printLine("");
                printer.printLine("");
                printer.finish();
			}
			catch (Exception e) {
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
				// Rethrowing lets BluetoothPrintTask-style callers see the failure; the finally
				// block still closes the connection first.
				throw e;
			}
			finally
			{
				// Closing runs on success and failure alike; dropping the reference afterwards
				// stops this object from reusing the closed printer.
				printer.close();
				printer = null;
			}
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
	 * Returns pattern repeated length times; zero or a negative length gives an empty string,
	 * which is what keeps over-long rows from breaking.
	 */
	public String repeatString(String pattern, int length) {
	    StringBuffer buf = new StringBuffer();
	    for(int i = 1; i <= length; i++) {
	        buf.append(pattern);
	    }
	    return buf.toString();
	}
}
