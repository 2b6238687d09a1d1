/*
 * Prints a report of incoming payments over a period as fixed-width text over a Bluetooth
 * connection to the given device. The constructor builds the amount format from the company's
 * decimal setting. print() connects and initializes, then prints an optional centered logo, the
 * company header, the period bounds, the print time, a block per payment and a right-aligned grand
 * total. Exceptions from the body are logged and not rethrown. The printer is then disconnected
 * and set to null, so an instance can print only once.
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

import printer.BluetoothPrinter;
import printer.PrinterCommands;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class PaymentReportPrinter5 {

	/**
	 * Stamps each print with the current clock time.
	 */
	private SimpleDateFormat dateTimeFormat;

	private Context context;
	private BluetoothDevice device;
	private BluetoothPrinter printer;
	private DecimalFormat amountFormat;
	private PrintReportIncomingPayment report;

	public PaymentReportPrinter5(Context context, BluetoothDevice device, PrintReportIncomingPayment report) {
		this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		this.device = device;
		this.context = context;
		this.report = report;
		this.printer = new BluetoothPrinter();
		
		// Stays 0 when the decimal setting throws on cast or parse, so amounts then print as whole
		// numbers.
		Long amountDecimal = 0l;
		try {
			amountDecimal = (long) report.getCompany().getConfiguration().getAmountDecimalNum();
		} catch (ClassCastException e) {
			Log.e(getClass().getName(), "casting error");
		} catch (NumberFormatException e) {
			Log.e(getClass().getName(), "parse error");
		}

		// Equal minimum and maximum fraction digits give every amount exactly the configured
		// decimals: with 2, 2.5 prints as 2.50.
		DecimalFormat amountFormat = new DecimalFormat();
		amountFormat.setMaximumFractionDigits(amountDecimal.intValue());
		amountFormat.setMinimumFractionDigits(amountDecimal.intValue());
		setAmountFormat(amountFormat);
	}

	public DecimalFormat getAmountFormat() {
		return amountFormat;
	}

	public void print() {
		
		// A failed connect only logs; print() returns without printing or throwing.
		if (printer.connect(device)) {
			try {
				printer.initialize();
				printer.printLine("");

				if(report.getPathImage() != null && ! report.getPathImage().isEmpty()){
					printer.writeCommand(PrinterCommands.alignCenterCommand);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// ARGB_4444 uses 2 bytes per pixel, half of the default ARGB_8888.
					options.inPreferredConfig = Bitmap.Config.ARGB_4444;
					options.inPurgeable = true;
					options.inInputShareable = true;
					                
					File logoFile = new File(report.getPathImage());
					FileInputStream stream = new FileInputStream(logoFile);
					
					Bitmap bmp = BitmapFactory.decodeStream(stream, null, options);

					printer.writeCommand(PrinterCommands.alignCenterCommand);
					printer.printImage(bmp);
					
					if(bmp != null && !bmp.isRecycled()){
						bmp.recycle();
					}
					
					// Restores line spacing and left alignment so the text after the logo is not
					// centered.
					printer.writeCommand(PrinterCommands.lineSpacingCommand);
					printer.writeCommand(PrinterCommands.alignLeftCommand);
				}
				
				printer.printLine(report.getCompany().getName());

				StringBuilder address = new StringBuilder();

				if(report.getCompany().getAddress() != null && ! report.getCompany().getAddress().isEmpty()){
					address.append(report.getCompany().getAddress());
				}
				if(report.getCompany().getCity() != null && ! report.getCompany().getCity().isEmpty()){
					address.append(", ");
					address.append(report.getCompany().getCity());
				}
				if(report.getCompany().getState() != null && ! report.getCompany().getState().isEmpty()){
					address.append(", ");
					address.append(report.getCompany().getState());
				}
				if(report.getCompany().getCountry() != null && ! report.getCompany().getCountry().isEmpty()){
					address.append(", ");
					address.append(report.getCompany().getCountry());
				}

				printer.printLine(address.toString());
				
				if(report.getCompany().getPhone() != null && ! report.getCompany().getPhone().isEmpty()){
					printer.printLine(report.getCompany().getPhone());
				}
				
				if(report.getCompany().getEmail() != null && ! report.getCompany().getEmail().isEmpty()){
					printer.printLine(report.getCompany().getEmail());
				}
				
				printer.printLine("================================");

				// start and end dates are cut out of the period text
				String dateStart = report.getDatePeriod().substring(0, 10);
				// Both cuts need period text of at least 23 characters; a shorter one throws
				// StringIndexOutOfBoundsException, which the catch below logs, ending the print
				// after the header.
				String dateEnd = report.getDatePeriod().substring(12, 23);
				
				printer.printLine(context.getResources().getString(R.string.text_report_date_start) + ": " + dateStart);
				printer.printLine(context.getResources().getString(R.string.text_report_date_end) + ": " + dateEnd);
				printer.printLine(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()));
				printer.printLine("================================");

				Double grandTotal = 0.0;
				
				for(IncomingPayment item : report.getLines()){
					printer.printLine(item.getPaymentNo());
					printer.printLine(item.getCustomer().getName());

					// Right edge here is column 31: "USD 1,500.00" has 12 characters, so 19 spaces
					// go before it.
					int spaceCount = 32 - 1;
					String amount = report.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(item.getAmount());

					String line = repeatString(" ", spaceCount - amount.length()) + amount;
					printer.printLine(line);
					
					// Sums the raw amounts, so the rounding of each printed line does not build up
					// in the total.
					grandTotal += item.getAmount();
				}

				printer.printLine("================================");

				StringBuilder line = new StringBuilder();
				int spaceCount = 32 - 1;

				String total = report.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(grandTotal);

				String title = context.getResources().getString(R.string.text_report_total);
				
				line.append(title);
				
				// A 5-character title and a 12-character total leave 14 spaces, filling 31
				// columns; text longer than that gets no padding.
				int spaces = spaceCount - total.length() - title.length();
				line.append(repeatString(" ", spaces) + total);
				
				printer.printLine(line.toString());
				printer.printLine("");
				printer.printLine("");
				printer.printLine("");
				printer.finishPrint();

			} catch (Exception e) {
				// Appending "" turns a null message into the text "null" before logging.
				Log.e(getClass().getName(), e.getMessage() + "");
			}

			// Reached after a finished print or a logged failure; with printer then null, a second
			// print() on this instance cannot reconnect.
			printer.disconnect();
			printer = null;
			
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
