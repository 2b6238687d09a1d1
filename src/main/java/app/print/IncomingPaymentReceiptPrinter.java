/*
 * Prints a 32-column payment receipt on a Bluetooth printer. The constructor takes the payment
 * wrapper, pulls out the incoming payment and builds the amount format from the company's
 * decimal-place setting. print() then connects, sends an optional logo image, the company header,
 * dates and payment number, the customer block, one row per line item and the payment details, and
 * disconnects in a finally block. Most rows are right-aligned by padding with repeat() up to 32
 * characters, and the printer field is cleared after print(), so each instance prints once.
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

import printer.BluetoothPrinter;
import printer.PrinterCommands;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class IncomingPaymentReceiptPrinter {

	private Context context;
	private BluetoothPrinter printer;
	/**
	 * Minimum and maximum fraction digits are both fixed to the company setting, so with 2 the
	 * amount 5 prints with two zero decimals and with 0 fractions are dropped.
	 */
	private DecimalFormat amountFormat;
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private final BluetoothDevice device;

    private PrintIncomingPayment payment = null;
    private IncomingPayment incomingPayment;
	
	public IncomingPaymentReceiptPrinter(Context context, BluetoothDevice device, PrintIncomingPayment payment) {

		//setup
		this.device = device;
		this.context = context;
		this.payment = payment;
		
		// payment must not be null; it is dereferenced here.
		this.incomingPayment = payment.getIncomingPayment();
		
		//printer
		this.printer = new BluetoothPrinter();
		
		//amount format
		Long amountDecimalNum=0L;
		// If reading the setting throws ClassCastException or NumberFormatException the error is
		// only logged and amounts get no decimals; any other exception, such as a missing company
		// or configuration, escapes the constructor.
		try {
			amountDecimalNum = (long) payment.getCompany().getConfiguration().getAmountDecimalNum();
		} catch (ClassCastException e) {
			Log.e(this.getClass().getName(),"casting error");
		} catch (NumberFormatException e) {
			Log.e(this.getClass().getName(),"parse error");
		}
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setMaximumFractionDigits(amountDecimalNum.intValue());
		decimalFormat.setMinimumFractionDigits(amountDecimalNum.intValue());
		setAmountFormat(decimalFormat);
	}

	public DecimalFormat getAmountFormat() {
		return amountFormat;
	}

	public void print() throws IOException {
		
		//check connected
		boolean isConnected = printer.connect(this.device);
		
		// When connect fails, print() only logs and returns normally, so the caller sees no
		// exception.
		if(isConnected) {
			try {
				printer.initialize();
				printer.printText("");
				
				//image
				if(this.payment.getPathImage() != null && !this.payment.getPathImage().isEmpty()) {
					
					printer.sendCommand(PrinterCommands.IMAGE_PREFIX);
					
					BitmapFactory.Options options = new BitmapFactory.Options();
	                options.inPreferredConfig = Bitmap.Config.ARGB_4444;//optional
	                options.inPurgeable = true;
	                options.inInputShareable = true;
					
	                // A missing or unreadable file throws from FileInputStream; the outer catch
	                // logs and rethrows it, so nothing after the logo is printed, though the
	                // finally block still disconnects.
	                File file = new File(this.payment.getPathImage());
	                Bitmap image;
	                // try-with-resources closes the stream as soon as decoding finishes, even if
	                // decoding throws.
	                try (FileInputStream imageStream = new FileInputStream(file)) {
	                    image =  BitmapFactory.decodeStream(imageStream, null, options);
	                }
					
					printer.sendCommand(PrinterCommands.IMAGE_PREFIX);
					// decodeStream returns null for a file that is not an image; the receipt then
					// prints without the logo.
					if(image != null){
						printer.printImage(image);
						// Recycling frees the bitmap's pixel memory once it has been sent.
						if(!image.isRecycled()){
							image.recycle();
						}
					}
					
					printer.sendCommand(PrinterCommands.IMAGE_SUFFIX);
					
					printer.sendCommand(PrinterCommands.TEXT_PREFIX);
				}
				
				//header
				printer.printText(this.payment.getCompany().getName());
				// Parts are appended only when non-empty, but each later part carries its leading
				// ", " even if the address itself is missing, so a city alone prints as ", " plus
				// the city; with no parts at all an empty line is printed.
				StringBuilder address = new StringBuilder();
				if(this.payment.getCompany().getAddress() != null
						&& !this.payment.getCompany().getAddress().isEmpty()) {
					address.append(this.payment.getCompany().getAddress());
				}
				if(this.payment.getCompany().getCity() != null
						&& !this.payment.getCompany().getCity().isEmpty()) {
					address.append(", " + this.payment.getCompany().getCity());
				}
				if(this.payment.getCompany().getState() != null
						&& !this.payment.getCompany().getState().isEmpty()) {
					address.append(", " + this.payment.getCompany().getState());
				}
				if(this.payment.getCompany().getCountry() != null
						&& !this.payment.getCompany().getCountry().isEmpty()) {
					address.append(", " + this.payment.getCompany().getCountry());
				}
				
				printer.printText(address.toString());
				
				if(this.payment.getCompany().getPhone() != null
						&& !this.payment.getCompany().getPhone().isEmpty()) {
					printer.printText(this.payment.getCompany().getPhone());
				}
				if(this.payment.getCompany().getEmail() != null
						&& !this.payment.getCompany().getEmail().isEmpty()) {
					printer.printText(this.payment.getCompany().getEmail());
				}
				
				// 32 '=' characters, the receipt width that all the padding below assumes.
				printer.printBytes("================================".getBytes());
				
				//date,transaction date,number
				printer.printText(context.getResources().getString(R.string.text_receipt_date)+": "+dateFormat.format(this.incomingPayment.getDocDate()));
				// The transaction time is the moment of printing, not a value stored on the
				// payment.
				printer.printText(context.getResources().getString(R.string.text_receipt_transaction)+": "+dateTimeFormat.format(new Date()));
				printer.printText(context.getResources().getString(R.string.text_receipt_paymentno)+": "+this.incomingPayment.getPaymentNo());
				
				printer.printBytes("================================".getBytes());
				
				//customer
				if(this.incomingPayment.getCustomer() != null)
					
				{
					// The whole customer block, including its trailing address line, is skipped
					// when no customer is set.
					Partner customer = this.incomingPayment.getCustomer();
					printer.printText(context.getResources().getString(R.string.text_receipt_customer)+": "+customer.getName());
					
					StringBuilder customerAddrress = new StringBuilder();
					if(customer.getAddress() != null 
							&& !customer.getAddress().isEmpty()) {
						customerAddrress.append(customer.getAddress());
					}
					if(customer.getCity() != null
							&& !customer.getCity().isEmpty()
							) {
						customerAddrress.append(", "+customer.getCity());
					}
					if(customer.getState() != null
							&& !customer.getState().isEmpty()
							) {
						customerAddrress.append(", "+customer.getState());
					}
					if(customer.getCountry() != null
							&& !customer.getCountry().isEmpty()
							) {
						customerAddrress.append(", "+customer.getCountry());
					}
					if(customer.getPostal() != null
							&& !customer.getPostal().isEmpty()
							) {
						customerAddrress.append(", "+customer.getPostal());
					}
					
					printer.printText(customerAddrress.toString());
				}
				
				printer.printBytes("================================".getBytes());
				
				//lines
				int count = 1;
				// Rows are numbered from 1 in the order getLines() returns them.
				for(IncomingPaymentLine line:this.incomingPayment.getLines()) {
					if(line.getStore() != null)
						printer.printText(line.getStore().getName());
					
					String text = count+". "+line.getInvNo();
					// Example: row 1 with invoice "INV-7" gives text "1. INV-7" of length 8,
					// leaving 24; a formatted amount of length 6 leaves 18 spaces, so the row is
					// exactly 32 characters.
					int remainSpace = 32 - text.length();
					
					String lineAmount = getAmountFormat().format(line.getAmount());
					int remainAmountSpace = remainSpace - lineAmount.length();
					// When text plus amount exceed 32, remainAmountSpace is negative, repeat adds
					// nothing and the row runs past 32 columns.
					String line1 = text+repeat(" ",remainAmountSpace)+lineAmount;
					
					printer.printBytes(line1.getBytes());
					
					count++;
				}
				
				printer.printBytes("================================".getBytes());
				
				//total amount
				String payText = context.getResources().getString(R.string.payinfo_text_paymethod)+": ";
				// Example: a label "Method: " of 8 characters and method "CASH" of 4 leave 20
				// spaces between them.
				int remainSpace = 32 - payText.length() - incomingPayment.getMethod().length();
				
				String line = payText+repeat(" ",remainSpace)+incomingPayment.getMethod();
				
				printer.printBytes(line.getBytes());
				
				String payText2 = context.getResources().getString(R.string.text_receipt_payment)+": ";
				int remainSpace2 = 32 - payText2.length();
				
				// The currency and formatted amount are joined with a space, once to measure and
				// once to print; e.g. a 10-character label and "USD 12.50" (9) give 13 spaces.
				String line2 = payText2+repeat(" ",remainSpace2-(this.payment.getCompany().getConfiguration().getCurrency()+" "+getAmountFormat().format(incomingPayment.getAmount())).length())+(this.payment.getCompany().getConfiguration().getCurrency()+" "+getAmountFormat().format(incomingPayment.getAmount()));
				
				printer.printBytes(line2.getBytes());
				
				if(incomingPayment.getCardName() != null
						&& !incomingPayment.getCardName().isEmpty()) {
					
					String payText3 = context.getResources().getString(R.string.text_receipt_cardholder)+": ";
					int remainSpace3 = 32 - payText3.length();
					
					String line3 = payText3+repeat(" ",remainSpace3-incomingPayment.getCardName().length())+incomingPayment.getCardName();
					printer.printBytes(line3.getBytes());
				}
				
				//cardno
				if(incomingPayment.getCardNo() != null
						&& !incomingPayment.getCardNo().isEmpty()) {
					
					String payText4 = context.getResources().getString(R.string.text_receipt_cardno)+": ";
					int remainSpace4 = 32 - payText4.length();
					
					// Takes at most the first 4 characters so substring never exceeds the length:
					// "1234567890123456" becomes "1234-xxxx-xxxx-xxxx", and "12" becomes
					// "12-xxxx-xxxx-xxxx".
					int cardDigits=incomingPayment.getCardNo().length()<4?incomingPayment.getCardNo().length():4;
					
					String cardNo = incomingPayment.getCardNo().substring(0,cardDigits)+"-xxxx-xxxx-xxxx";
					
					String line4 = payText4+repeat(" ",remainSpace4-cardNo.length())+cardNo;
					printer.printBytes(line4.getBytes());
				}
				
				//approval
				if(incomingPayment.getApproval() != null
						&& !incomingPayment.getApproval().isEmpty()) {
					
					String payText5 = context.getResources().getString(R.string.text_receipt_approval)+": ";
					int remainSpace5 = 32 - payText5.length();
					
					// Same right-alignment as the card rows; all three are printed only when their
					// value is non-empty.
					String line5 = payText5+repeat(" ",remainSpace5-incomingPayment.getApproval().length())+incomingPayment.getApproval();
					printer.printBytes(line5.getBytes());
				}
				
				printer.printText("");
				printer.printText("");
				printer.printText("");
				printer.printText("");
				printer.printText("");
				
				printer.finishPrint();
			} catch (Exception e) {
				Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
				// Rethrowing lets the caller see the failure; because the try block throws only
				// IOException or unchecked exceptions, the precise rethrow compiles with just
				// IOException declared.
				throw e;
			} finally {
				//disconnect
				printer.disconnect();
				// After this a second print() on the same instance throws NullPointerException at
				// connect.
				this.printer = null;
			}
		}
		else 
		{
			Log.e(this.getClass().getName(),"cannot connect to printer");
		}
	}

	public void setAmountFormat(DecimalFormat amountFormat) {
		this.amountFormat = amountFormat;
	}
	
	/**
	 * A zero or negative count returns an empty string, which keeps the padding code working when
	 * text overflows the 32 columns.
	 */
	public String repeat(String str, int times)
	{
	   StringBuffer ret = new StringBuffer();
	   for (int i = 1; i <= times; i++) ret.append(str);
	   return ret.toString();
	}

}
