/*
 * Prints one incoming payment as a 32-column receipt over a Bluetooth connection to the given
 * device. The constructor takes the payment out of the receipt and builds the amount format from
 * the company's decimal setting. print() connects and initializes the printer, and prints an
 * optional centered logo. It then writes the company header, document and print dates, payment
 * number, an optional customer block, one numbered line per invoice and the payment summary. The
 * connection is closed in a finally block and the printer field then set to null, so an instance
 * can print only once.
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

public class PaymentReceiptPrinter4 {

	/**
	 * Formats the payment's document date as a date only.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * Formats the moment of printing, with the time of day.
	 */
	private SimpleDateFormat dateTimeFormat;

	private Context context;
	private BluetoothDevice device;
	private BluetoothPrinter printer;
	private DecimalFormat amountFormat;
	private PrintIncomingPayment receipt;
	/**
	 * Taken once from the receipt in the constructor; it supplies every line below the company
	 * header.
	 */
	private IncomingPayment payment;

	public PaymentReceiptPrinter4(Context context, BluetoothDevice device, PrintIncomingPayment receipt) {
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		this.device = device;
		this.context = context;
		this.receipt = receipt;
		this.payment = receipt.getIncomingPayment();
		this.printer = new BluetoothPrinter();
		
		// Stays 0 when the decimal setting throws on cast or parse, so amounts then print as whole
		// numbers.
		Long amountDecimal = 0l;
		try {
			amountDecimal = (long) receipt.getCompany().getConfiguration().getAmountDecimalNum();
		} catch (ClassCastException e) {
			Log.e(getClass().getName(), "casting error");
		} catch (NumberFormatException e) {
			Log.e(getClass().getName(), "parse error");
		}

		// With a setting of 2 in an English locale, 1500 formats as 1,500.00; grouping and
		// separators follow the default locale.
		DecimalFormat amountFormat = new DecimalFormat();
		amountFormat.setMaximumFractionDigits(amountDecimal.intValue());
		amountFormat.setMinimumFractionDigits(amountDecimal.intValue());
		setAmountFormat(amountFormat);
	}

	public DecimalFormat getAmountFormat() {
		return amountFormat;
	}

	/**
	 * Precise rethrow lets the catch of Exception below rethrow while only IOException is
	 * declared, so a failure reaches the caller after being logged.
	 */
	public void print() throws IOException {
		
		// A failed connect only logs and returns normally, so the caller cannot tell it apart from
		// a finished print.
		if (printer.connect(device)) {
			try {
				printer.initialize();
				printer.printLine("");

				if(receipt.getPathImage() != null && ! receipt.getPathImage().isEmpty()){	
					printer.writeCommand(PrinterCommands.alignCenterCommand);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// ARGB_4444 stores 2 bytes per pixel, half of the default ARGB_8888, keeping
					// the decoded logo smaller in memory.
					options.inPreferredConfig = Bitmap.Config.ARGB_4444;
					options.inPurgeable = true;
					options.inInputShareable = true;
					                
					File logoFile = new File(receipt.getPathImage());
					Bitmap bmp;
					// try-with-resources closes the file once decoding ends; a missing file throws
					// FileNotFoundException, which the outer catch logs and rethrows, so no
					// receipt text is printed.
					try (FileInputStream stream = new FileInputStream(logoFile)) {
					
						bmp = BitmapFactory.decodeStream(stream, null, options);
					}

					printer.writeCommand(PrinterCommands.alignCenterCommand);
					// decodeStream returns null for a file that is not an image; the receipt then
					// prints without the logo.
					if(bmp != null){
						printer.printImage(bmp);
						
						// Frees the bitmap's pixel memory once the image has been sent.
						if(!bmp.isRecycled()){
							bmp.recycle();
						}
					}
					
					// Restores line spacing and left alignment so the text after the logo is not
					// centered.
					printer.writeCommand(PrinterCommands.lineSpacingCommand);
					printer.writeCommand(PrinterCommands.alignLeftCommand);
				}
				
				printer.printLine(receipt.getCompany().getName());

				StringBuilder address = new StringBuilder();

				if(receipt.getCompany().getAddress() != null && ! receipt.getCompany().getAddress().isEmpty()){
					address.append(receipt.getCompany().getAddress());
				}
				if(receipt.getCompany().getCity() != null && ! receipt.getCompany().getCity().isEmpty()){
					address.append(", " + receipt.getCompany().getCity());
				}
				if(receipt.getCompany().getState() != null && ! receipt.getCompany().getState().isEmpty()){
					address.append(", " + receipt.getCompany().getState());
				}
				if(receipt.getCompany().getCountry() != null && ! receipt.getCompany().getCountry().isEmpty()){
					address.append(", " + receipt.getCompany().getCountry());
				}

				printer.printLine(address.toString());
				
				if(receipt.getCompany().getPhone() != null && ! receipt.getCompany().getPhone().isEmpty()){
					printer.printLine(receipt.getCompany().getPhone());
				}
				if(receipt.getCompany().getEmail() != null && ! receipt.getCompany().getEmail().isEmpty()){
					printer.printLine(receipt.getCompany().getEmail());
				}
				
				// Thirty-two '=' characters, the same width the padded lines below fill.
				printer.printBytes("================================".getBytes());
				printer.printLine(context.getResources().getString(R.string.text_receipt_date) + ": " + dateFormat.format(payment.getDocDate()));
				printer.printLine(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()));
				printer.printLine(context.getResources().getString(R.string.text_receipt_paymentno) + ": " + payment.getPaymentNo());
				printer.printBytes("================================".getBytes());

				// The customer block appears only when the payment has a customer; unlike the
				// company address, the postal code is appended here too.
				if(payment.getCustomer() != null){
					Partner customer = payment.getCustomer();

					printer.printLine(context.getResources().getString(R.string.text_receipt_customer) + ": " + customer.getName());

					address = new StringBuilder();
					if(customer.getAddress() != null && ! customer.getAddress().isEmpty()){
						address.append(customer.getAddress());
					}
					if(customer.getCity() != null && ! customer.getCity().isEmpty()){
						address.append(", " + customer.getCity());
					}
					if(customer.getState() != null && ! customer.getState().isEmpty()){
						address.append(", " + customer.getState());
					}
					if(customer.getCountry() != null && ! customer.getCountry().isEmpty()){
						address.append(", " + customer.getCountry());
					}

					if(customer.getPostal() != null && ! customer.getPostal().isEmpty()){
						address.append(", " + customer.getPostal());
					}

					printer.printLine(address.toString());
				}

				printer.printBytes("================================".getBytes());

				// Invoices are numbered from 1 in the order getLines() returns them.
				int seq = 1;
				for(IncomingPaymentLine item : payment.getLines()){
					if(item.getStore() != null){
						printer.printLine(item.getStore().getName());
					}
					StringBuilder line = new StringBuilder();
					line.append(seq + ". " + item.getInvNo());

					// For seq 1 and invoice number INV-0001 the prefix "1. INV-0001" has 11
					// characters, leaving 21; an 8-character amount 1,500.00 then gets 13 spaces,
					// filling 32 columns.
					int spaceCount = 32 - line.length();
					// Invoice amounts carry no currency; only the payment total below does.
					String amount = getAmountFormat().format(item.getAmount());

					line.append(repeatString(" ", spaceCount - amount.length()));
					line.append(amount);
					printer.printBytes(line.toString().getBytes());

					seq++;
				}

				printer.printBytes("================================".getBytes());

				StringBuilder line = new StringBuilder();
				line.append(context.getResources().getString(R.string.payinfo_text_paymethod) + ": ");

				// Label, then padding, then method at the right edge: a 12-character label
				// including ": " and the method CASH leave 16 spaces.
				int spaceCount = 32 - line.length() - payment.getMethod().length();
				line.append(repeatString(" ", spaceCount) + payment.getMethod());

				printer.printBytes(line.toString().getBytes());

				line = new StringBuilder();
				line.append(context.getResources().getString(R.string.text_receipt_payment) + ": ");

				spaceCount = 32 - line.length();
				// Unlike the invoice lines, the payment total carries the currency prefix, so its
				// padding is shorter by the currency and one space.
				String summ = receipt.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(payment.getAmount());

				line.append(repeatString(" ", spaceCount - summ.length()) + summ);

				printer.printBytes(line.toString().getBytes());

				// The card holder, card number and approval lines each print only when their value
				// is non-null and non-empty.
				if(payment.getCardName() != null && ! payment.getCardName().isEmpty()){

					line = new StringBuilder();
					line.append(context.getResources().getString(R.string.text_receipt_cardholder) + ": ");

					spaceCount = 32 - line.length();
					String cardName = payment.getCardName();

					line.append(repeatString(" ", spaceCount - cardName.length()) + cardName);

					printer.printBytes(line.toString().getBytes());
				}

				if(payment.getCardNo() != null && ! payment.getCardNo().isEmpty()){

					line = new StringBuilder();
					line.append(context.getResources().getString(R.string.text_receipt_cardno) + ": ");

					spaceCount = 32 - line.length();

					// only the first four characters of the card number are printed
					int endMask = payment.getCardNo().length() < 4 ? payment.getCardNo().length() : 4;
					String cardNo = payment.getCardNo().substring(0, endMask) + "-xxxx-xxxx-xxxx";

					line.append(repeatString(" ", spaceCount - cardNo.length()) + cardNo);

					printer.printBytes(line.toString().getBytes());
				}

				if(payment.getApproval() != null && ! payment.getApproval().isEmpty()){
					line = new StringBuilder();
					line.append(context.getResources().getString(R.string.text_receipt_approval) + ": ");

					spaceCount = 32 - line.length() - payment.getApproval().length();
					line.append(repeatString(" ", spaceCount) + payment.getApproval());

					printer.printBytes(line.toString().getBytes());
				}

				// Three empty lines are sent before finishPrint() ends the job.
				printer.printLine("");
				printer.printLine("");
				printer.printLine("");
				printer.finishPrint();

			} catch (Exception e) {
				// String.valueOf gives the text "null" when the exception has no message.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
				throw e;
			} finally {
				// Runs after success and failure alike; once printer is null, a later print() on
				// this instance cannot reconnect.
				printer.disconnect();
				printer = null;
			}
			
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	public void setAmountFormat(DecimalFormat amountFormat) {
		this.amountFormat = amountFormat;
	}

	/**
	 * Concatenates a n times; an n of zero or below yields an empty string.
	 */
	public String repeatString(String a, int n) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 1; i <= n; i++) {
			sb.append(a);
		}
		return sb.toString();
	}
}
