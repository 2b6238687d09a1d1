/*
 * Lays out a report of incoming payments as fixed 32-column text and sends it, line by line, to
 * the class's BxlService printer. The constructor builds the amount format from the company's
 * decimal setting. print() then connects and writes an optional logo, the company header, the
 * period start and end, and the time of printing. It follows with one block per payment and a
 * right-aligned grand total. Exceptions inside the print body are logged, not thrown.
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

public class LegacyPaymentReportPrinter {

	/**
	 * Stamps each print with the current clock time, not a date taken from the report.
	 */
	private SimpleDateFormat dateFormat;

	private Context context;
	/**
	 * Static and shared by all instances. Each constructor replaces it, and print() connects it
	 * anew on each call and ends by disconnecting it.
	 */
	static BxlService printer;
	/**
	 * Built in the constructor with equal minimum and maximum fraction digits, so every amount
	 * shows exactly the configured number of decimals.
	 */
	private DecimalFormat amountFormat;
	private PrintReportIncomingPayment report;

	public LegacyPaymentReportPrinter(Context context, PrintReportIncomingPayment report) {
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		this.report = report;
		this.context = context;
		LegacyPaymentReportPrinter.printer = new BxlService();
		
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

		// With a setting of 2 in an English locale, 1500 formats as 1,500.00 and 2.5 as 2.50;
		// grouping and separators follow the default locale.
		DecimalFormat amountFormat = new DecimalFormat();
		amountFormat.setMaximumFractionDigits(amountDecimal.intValue());
		amountFormat.setMinimumFractionDigits(amountDecimal.intValue());
		setAmountFormat(amountFormat);
	}

	public DecimalFormat getAmountFormat() {
		return amountFormat;
	}

	public void print() {
		
		// The body runs only when connectBluetooth() returns 0; any other value only logs an
		// error.
		if (printer.connectBluetooth() == 0) {
			try {
				if(report.getPathImage() != null && ! report.getPathImage().isEmpty()){					
					printer.printBitmap(report.getPathImage(), 0, 1, 1);
					printer.lineFeed(1);
				}

				printer.printTextDefault(report.getCompany().getName(), 0, 0, 0);
				printer.lineFeed(1);

				// Null or empty parts are skipped; if every part is missing the line is still
				// printed, empty.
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
				
				printer.printTextDefault(address.toString(), 0, 0, 0);
				printer.lineFeed(1);

				if(report.getCompany().getPhone() != null && ! report.getCompany().getPhone().isEmpty()){
					printer.printTextDefault(report.getCompany().getPhone(), 0, 0, 0);
					printer.lineFeed(1);
				}
				
				if(report.getCompany().getEmail() != null && ! report.getCompany().getEmail().isEmpty()){
					printer.printTextDefault(report.getCompany().getEmail(), 0, 0, 0);
					printer.lineFeed(1);
				}

				printer.printTextDefault("================================", 0, 0, 0);
				printer.lineFeed(1);

				// start and end dates are cut out of the period text
				String dateStart = report.getDatePeriod().substring(0, 10);
				// Both cuts need period text of at least 23 characters; a shorter one throws
				// StringIndexOutOfBoundsException, which the catch below logs, stopping the print
				// after the header.
				String dateEnd = report.getDatePeriod().substring(12, 23);
				
				printer.printTextDefault(context.getResources().getString(R.string.text_report_date_start) + ": " + dateStart, 0, 0, 0);
				printer.lineFeed(1);
				
				printer.printTextDefault(context.getResources().getString(R.string.text_report_date_end) + ": " + dateEnd, 0, 0, 0);
				printer.lineFeed(1);
				
				printer.printTextDefault(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateFormat.format(new Date()), 0, 0, 0);
				printer.lineFeed(1);
				printer.printTextDefault("================================", 0, 0, 0);
				printer.lineFeed(1);
				

				Double grandTotal = 0.0;
				
				for(IncomingPayment item : report.getLines()){
					printer.printTextDefault(item.getPaymentNo(), 0, 0, 0);
					printer.lineFeed(1);
					
					// A payment without a customer gets no customer line.
					if(item.getCustomer() != null){
						printer.printTextDefault(item.getCustomer().getName(), 0, 0, 0);
						printer.lineFeed(1);
					}

					int spaceCount = 32;
					String amount = report.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(item.getAmount());

					// Right-aligns at column 32: "USD 1,500.00" has 12 characters, so 20 spaces go
					// before it. Text of 32 or more characters gets no padding, because
					// repeatString returns an empty string for a count of zero or less.
					String line = repeatString(" ", spaceCount - amount.length()) + amount;
					printer.printTextDefault(line, 0, 0, 0);
					printer.lineFeed(1);
					
					grandTotal += item.getAmount();
				}

				printer.printTextDefault("================================", 0, 0, 0);
				printer.lineFeed(1);

				StringBuilder line = new StringBuilder();
				int spaceCount = 32;

				String total = report.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(grandTotal);

				String title = context.getResources().getString(R.string.text_report_total);
				
				line.append(title);
				
				// Title left, total right: a 5-character title with a 12-character total leaves 15
				// spaces, filling 32 columns.
				int spaces = spaceCount - total.length() - title.length();
				line.append(repeatString(" ", spaces) + total);
				
				printer.printTextDefault(line.toString(), 0, 0, 0);
				printer.lineFeed(1);

				printer.lineFeed(1);

				printer.printTextDefault(" ", 0, 0, 0);
				printer.lineFeed(2);

			} catch (Exception e) {
				// Appending "" turns a null message into the text "null" before logging.
				Log.e(getClass().getName(), e.getMessage() + "");
			}

			// Reached after a finished or a logged failed print, but not when the connection
			// failed.
			printer.getStatus();
			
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
