/*
 * Builds a payment report for an Epson printer by adding text, image, feed and cut commands to the
 * given ePOS2 Printer; this class makes no call to send them. The constructor reads the printer
 * model name to pick the font and the end-of-copy feed, and it fixes the amount format from the
 * company configuration. printReceipt then writes, once per copy, an optional logo, the company
 * header, the report period and print time, each payment with its amount, and a total. Its boolean
 * result tells whether every command could be added.
 */
package app.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.rallalin.ireap_fin.model.IncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class EpsonReportPrinter {
	private Context context;
	private PrintReportIncomingPayment report;
	private Printer printer;
	private DecimalFormat decimalFormat;
	private boolean flag = false;
	private int charsPerLine = 40, fontSize = -1;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private boolean wideFeed = true;

	public EpsonReportPrinter(Printer printer, PrintReportIncomingPayment report, Context context) {
		this.printer = printer;
		this.report = report;
		this.context = context;

		// Model names are matched exactly; any other name keeps the defaults, which are no font
		// call and a wide feed with a cut.
		if ("EPSON P20 Bluetooth".equals(report.getPrinterModel())) {
			charsPerLine = 42;
			fontSize = 1;
			wideFeed = false;
		}

		if ("TM-T82X".equals(report.getPrinterModel())
				|| "EPSON TM-T82X".equals(report.getPrinterModel())) {
			charsPerLine = 46;
		}

		if ("TM-U220 Type D".equals(report.getPrinterModel())
				|| "EPSON TM-U220 Type D".equals(report.getPrinterModel())) {
			wideFeed = false;
		}

		// Stays 0 when one of the two caught exceptions is thrown, so amounts then print as whole
		// numbers.
		Long amountDecimal = 0L;
		try {
			amountDecimal = (long) report.getCompany().getConfiguration().getAmountDecimalNum();
		} catch (ClassCastException e) {
			Log.e(this.getClass().getName(), "casting error");
		} catch (NumberFormatException e) {
			Log.e(this.getClass().getName(), "parse error");
		}
		DecimalFormat amountFormat = new DecimalFormat();
		amountFormat.setMaximumFractionDigits(amountDecimal.intValue());
		amountFormat.setMinimumFractionDigits(amountDecimal.intValue());
		setDecimalFormat(amountFormat);
	}

	public void newLine() throws Epos2Exception {
		printer.addText("\n");
	}

	public DecimalFormat getDecimalFormat() {
		return decimalFormat;
	}

	/**
	 * A copy count of 0 or less adds nothing and returns true. An Epos2Exception stops the work at
	 * once, skips any later copies and returns false; commands already added are not cleared here.
	 */
	public boolean printReceipt(int copy) {
		try {
			for (int i = 0; i < copy; i++) {
				// -1 means no addTextFont call is made, which is the case for every model except the
				// P20.
				if (fontSize != -1) {
					printer.addTextFont(fontSize);
				}

				if (report.getPathImage() != null && !report.getPathImage().isEmpty()) {
					// Any failure in the logo block, including a bad file, is logged, and the
					// report goes on without the logo.
					try {
						printer.addTextAlign(1);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_4444;
						options.inPurgeable = true;
						options.inInputShareable = true;
						File file = new File(report.getPathImage());
						// A path to a missing file is skipped without raising an error.
						if (file.exists()) {
							Bitmap bitmap;
							try (FileInputStream fs = new FileInputStream(file)) {
								bitmap = BitmapFactory.decodeStream(fs, null, options);
							}

							if (bitmap != null) {
								printer.addImage(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
										Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT,
										Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT);
								if (!bitmap.isRecycled())
									bitmap.recycle();
							}

							printer.addTextAlign(0);
						}
					} catch (Exception e) {
						Log.e("error print image ", String.valueOf(e.getMessage()));
					}
				} // end print image

				// Two blank lines separate the logo, or the top of the copy, from the company
				// name.
				newLine();
				newLine();

				printer.addText(report.getCompany().getName());
				newLine();
				StringBuilder address = new StringBuilder();
				if (report.getCompany().getAddress() != null
						&& !report.getCompany().getAddress().isEmpty()) {
					address.append(report.getCompany().getAddress());
				}
				if (report.getCompany().getCity() != null
						&& !report.getCompany().getCity().isEmpty()) {
					address.append(", ").append(report.getCompany().getCity());
				}
				if (report.getCompany().getState() != null
						&& !report.getCompany().getState().isEmpty()) {
					address.append(", ").append(report.getCompany().getState());
				}
				if (report.getCompany().getCountry() != null
						&& !report.getCompany().getCountry().isEmpty()) {
					address.append(", ").append(report.getCompany().getCountry());
				}
				printer.addText(address.toString());
				newLine();
				if (report.getCompany().getPhone() != null
						&& !report.getCompany().getPhone().isEmpty()) {
					printer.addText(report.getCompany().getPhone());
					newLine();
				}
				if (report.getCompany().getEmail() != null
						&& !report.getCompany().getEmail().isEmpty()) {
					printer.addText(report.getCompany().getEmail());
					newLine();
				}

				printer.addText("================================");
				newLine();

				// the period text holds the start date and the end date
				String dateStart = report.getDatePeriod().substring(0, 10);
				// A period text shorter than 23 characters makes substring throw
				// StringIndexOutOfBoundsException. That is not an Epos2Exception, so it passes out
				// of printReceipt uncaught.
				String dateEnd = report.getDatePeriod().substring(12, 23);

				printer.addText(context.getResources().getString(R.string.text_report_date_start) + ": "
						+ dateStart);
				newLine();
				printer.addText(context.getResources().getString(R.string.text_report_date_end) + ": "
						+ dateEnd);
				newLine();

				Date now = new Date();
				printer.addText(context.getResources().getString(R.string.text_receipt_transaction) + ": "
						+ dateTimeFormat.format(now));
				newLine();
				printer.addText("================================");
				newLine();

				// Sums the raw double amounts, so the total is rounded only once, when it is
				// formatted.
				double total = 0;
				for (IncomingPayment payment : report.getLines()) {
					printer.addText(payment.getPaymentNo());
					newLine();
					// As on the receipt, a line without a customer gets no customer line.
					if (payment.getCustomer() != null) {
						printer.addText(payment.getCustomer().getName());
						newLine();
					}
					String line = "";
					String amount = report.getCompany().getConfiguration().getCurrency()
							+ " "
							+ getDecimalFormat().format(payment.getAmount());
					// Right-aligns the currency and amount to end at column 24: "USD 1,500.00" is
					// 12 characters and gets 12 leading spaces, while longer values get none.
					line += repeat(" ", 24 - amount.length()) + amount;
					printer.addText(line);
					newLine();
					total += payment.getAmount();
				}
				printer.addText("================================");
				newLine();
				String amount = report.getCompany().getConfiguration().getCurrency()
						+ " " + getDecimalFormat().format(total);
				// The label and its padding together fill 24 columns minus the amount, so the
				// total ends at the same column as each payment amount above.
				String line = context.getResources().getString(R.string.text_report_total)
						+ repeat(" ", 24 - amount.length()
						- context.getResources().getString(R.string.text_report_total).length())
						+ amount;
				printer.addText(line);
				newLine();
				// With wideFeed off, only addFeedLine(4) runs. Otherwise addCut(1) and addFeedUnit(3)
				// follow, and a failure there is only logged, so the next copy still prints.
				if (!wideFeed) {
					printer.addFeedLine(4);
				} else {
					printer.addFeedLine(2);
					try {
						printer.addCut(1);
						printer.addFeedUnit(3);
					} catch (Exception e) {
						Log.d("error cutting : ", String.valueOf(e.getMessage()));
					}
				}
			}
		} catch (Epos2Exception e) {
			Log.d(this.getClass().getName(), "failed preparing receipt", e);
			return false;
		}
		return true;
	}

	public void setDecimalFormat(DecimalFormat decimalFormat) {
		this.decimalFormat = decimalFormat;
	}

	/**
	 * Gives str count times, or an empty string when count is zero or below, so an overlong value
	 * is printed unpadded.
	 */
	public String repeat(String str, int count) {
		StringBuffer texts = new StringBuffer();
		for (int i = 1; i <= count; i++) {
			texts.append(str);
		}
		return texts.toString();
	}
}
