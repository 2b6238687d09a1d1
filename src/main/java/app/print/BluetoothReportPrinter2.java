/*
 * Prints a report of incoming payments over a period on a Bluetooth printer through the static
 * LinePrinter API, using the same 32-column layout. The constructor fixes the amount format from
 * the company's configured number of decimals. print() first drops any earlier LinePrinter
 * connection, then connects by device address. It writes the company header, the period bounds and
 * print time, a block per payment and the total, then flushes and disconnects. Failures during
 * printing are logged and not passed on to the caller.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.rallalin.ireap_fin.model.IncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import lineprinter.LinePrinter;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class BluetoothReportPrinter2 {
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private Context context;
	private PrintReportIncomingPayment report;
	private BluetoothDevice device;
	private DecimalFormat numberFormat;

	public BluetoothReportPrinter2(Context context,
			BluetoothDevice device, PrintReportIncomingPayment report) {
		this.device = device;
		this.context = context;
		this.report = report;
		// Zero fraction digits remain when reading the configured count throws either caught
		// exception. Equal minimum and maximum give exactly that many digits: with 2, an amount of
		// 12.5 prints as 12.50.
		Long decimal_digits = (long) 0;
		try {
			decimal_digits = (long) report.getCompany().getConfiguration()
					.getAmountDecimalNum();
		} catch (ClassCastException cce) {
			Log.e(getClass().getName(), "casting error");
		} catch (NumberFormatException nfe) {
			Log.e(getClass().getName(), "parse error");
		}

		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(decimal_digits.intValue());
		df.setMinimumFractionDigits(decimal_digits.intValue());
		this.setNumberFormat(df);
	}

	public DecimalFormat getNumberFormat() {
		return numberFormat;
	}

	public void print() {

		// The printer is shared static state, so disconnecting first drops any connection left
		// from an earlier call before connect starts again.
		LinePrinter.disconnect();

		if (LinePrinter.connect(device.getAddress())) {
			// When hasError reports a problem right after connecting, the connection is not used
			// and only a message is logged.
			if (!LinePrinter.hasError()) {
				try {
					LinePrinter.begin();
					LinePrinter.initialize();

					// the logo image is not printed on reports
					String path = report.getPathImage();
					if (path != null && !report.getPathImage().isEmpty()) {
					}

					LinePrinter.printLine(report.getCompany().getName());

					StringBuilder addr = new StringBuilder();
					if (report.getCompany().getAddress() != null
							&& !report.getCompany().getAddress().isEmpty()) {
						addr.append(report.getCompany().getAddress());
					}
					if (report.getCompany().getCity() != null
							&& !report.getCompany().getCity().isEmpty()) {
						addr.append(", ");
						addr.append(report.getCompany().getCity());
					}
					if (report.getCompany().getState() != null
							&& !report.getCompany().getState().isEmpty()) {
						addr.append(", ");
						addr.append(report.getCompany().getState());
					}
					if (report.getCompany().getCountry() != null
							&& !report.getCompany().getCountry().isEmpty()) {
						addr.append(", ");
						addr.append(report.getCompany().getCountry());
					}
					LinePrinter.printLine(addr.toString());

					if (report.getCompany().getPhone() != null
							&& !report.getCompany().getPhone().isEmpty()) {
						LinePrinter.printLine(report.getCompany().getPhone());
					}

					if (report.getCompany().getEmail() != null
							&& !report.getCompany().getEmail().isEmpty()) {
						LinePrinter.printLine(report.getCompany().getEmail());
					}

					LinePrinter.printLine("================================");

					// The period string must hold the start in its first 10 characters and the end
					// at indices 12 to 22. A shorter string throws
					// StringIndexOutOfBoundsException, which the catch below logs, and nothing
					// after the header prints.
					String dtstart = report.getDatePeriod().substring(0, 10);
					String dtend = report.getDatePeriod().substring(12, 23);
					LinePrinter.printLine(context.getResources().getString(
							R.string.text_report_date_start)
							+ ": " + dtstart);

					LinePrinter.printLine(context.getResources().getString(
							R.string.text_report_date_end)
							+ ": " + dtend);


					LinePrinter.printLine(context.getResources().getString(
							R.string.text_receipt_transaction)
							+ ": " + dateTimeFormat.format(new Date()));
					LinePrinter.printLine("================================");

					String padding, amount, line;

					double total = 0.00;
					// Each payment prints three rows: its number, its customer's name and the
					// amount right-aligned, so a 9-character amount gets 23 leading spaces. The
					// total adds the raw double amounts rather than the rounded printed ones.
					for (IncomingPayment ipay : report.getLines()){
						LinePrinter.printLine(ipay.getPaymentNo());
						LinePrinter.printLine(ipay.getCustomer().getName());
						amount = report.getCompany().getConfiguration()
								.getCurrency() + " "
								+ getNumberFormat().format(ipay.getAmount());
						line = repeat(" ",32 - amount.length()) + amount;
						LinePrinter.printLine(line);
						total = total + ipay.getAmount();
					}

					LinePrinter.printLine("================================");


					amount = report.getCompany().getConfiguration()
							.getCurrency() + " "
							+ getNumberFormat().format(total);

					// The padding fills 32 columns between the localized total label and the
					// amount: a 5-character label and a 10-character amount get 17 spaces, and
					// there are none when the two do not fit.
					padding = repeat(" ", 32 - amount.length() - context.getResources().getString(
							R.string.text_report_total).length());

					LinePrinter.printLine(context.getResources().getString(
							R.string.text_report_total) + padding + amount);

					// Moving paper
					LinePrinter.printLine( repeat(" ", 32));
					LinePrinter.printLine( repeat(" ", 32));
					LinePrinter.printLine( repeat(" ", 32));

					LinePrinter.flush();
					// Disconnect is reached only on success; after an exception the connection
					// stays open until the next print() disconnects it first.
					LinePrinter.disconnect();

				} catch (Exception e) {
					Log.e(getClass().getName(), String.valueOf(e.getMessage()));
				}
			} else {
				Log.e(getClass().getName(), "cannot connect to printer");
			}
		} else {
			// After a failed connect, the printer is disconnected again and no message is logged.
			LinePrinter.disconnect();
		}

	}

	public void setNumberFormat(DecimalFormat numberFormat) {
		this.numberFormat = numberFormat;
	}

	/**
	 * Returns str repeated count times; a count of zero or less yields an empty string.
	 */
	public String repeat(String str, int count) {
		StringBuffer result = new StringBuffer();
		for (int i = 1; i <= count; i++) {
			result.append(str);
		}
		return result.toString();
	}

}
