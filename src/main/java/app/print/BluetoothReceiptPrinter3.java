/*
 * Lays out one incoming-payment receipt as plain text and writes it to a Bluetooth printer over a
 * single connection. The constructor fixes the amount format from the company configuration. print
 * then connects, optionally sends a logo image, and writes the company header, the dates and
 * payment number, the customer block and one numbered line per payment line. It ends with the
 * method, amount, card and approval fields, each padded so its value ends at column 31 inside the
 * 32-character separators. A failed connect is only logged, so the caller sees no error.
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

import printer.service.BluetoothPrinter;
import printer.service.PrinterCommands;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class BluetoothReceiptPrinter3 {
	private Context context;
	private BluetoothDevice device;
	private BluetoothPrinter printer;
	private PrintIncomingPayment printObject;
	private IncomingPayment payment;
	private DecimalFormat decimalFormat;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public BluetoothReceiptPrinter3(Context c, BluetoothDevice d,
			PrintIncomingPayment p) {
		device = d;
		context = c;
		printObject = p;
		payment = printObject.getIncomingPayment();
		printer = new BluetoothPrinter();
		// Stays 0 when the configuration getter throws one of the two caught exceptions, so
		// amounts then print with no fraction digits.
		Long amountDecimal = 0L;
		try {
			amountDecimal = (long) printObject.getCompany().getConfiguration()
					.getAmountDecimalNum();
		} catch (ClassCastException e) {
			Log.e(this.getClass().getName(), "casting error");
		} catch (NumberFormatException e) {
			Log.e(this.getClass().getName(), "parse error");
		}
		DecimalFormat amountFormat = new DecimalFormat();
		// Setting both bounds fixes the digit count: with 2, an amount of 5 prints as 5.00, and
		// 1234.5 prints as 1,234.50 under an English default locale.
		amountFormat.setMaximumFractionDigits(amountDecimal.intValue());
		amountFormat.setMinimumFractionDigits(amountDecimal.intValue());
		setDecimalFormat(amountFormat);
	}

	/**
	 * Any exception after connecting stops the rest of the receipt, is logged and rethrown, and
	 * the connection is still closed. The printer reference is dropped afterwards, so each
	 * instance prints once.
	 */
	public void print() throws IOException {
		// A false result skips everything and throws nothing, so BluetoothPrintTask2 still returns
		// 0 in this case.
		if (printer.connect(device)) {
			try {
				printer.initialize();
				printer.printLine(
						"");
				if (printObject.getPathImage() != null
						&& !printObject.getPathImage().isEmpty()) {
					printer.sendCommand(PrinterCommands.IMAGE_PREFIX);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_4444;
					options.inPurgeable = true;
					options.inInputShareable = true;
					// A missing or unreadable file throws here, which aborts the whole receipt
					// through the outer catch.
					File file = new File(printObject.getPathImage());
					Bitmap bitmap;
					try (FileInputStream fs = new FileInputStream(file)) {
						bitmap = BitmapFactory.decodeStream(fs, null,
								options);
					}
					printer.sendCommand(PrinterCommands.IMAGE_PREFIX);
					// decodeStream returns null for a file that is not an image; the receipt then
					// prints without the logo.
					if (bitmap != null) {
						printer.printBitmap(bitmap);
						if (!bitmap.isRecycled())
							bitmap.recycle();
					}
					printer.sendCommand(PrinterCommands.IMAGE_SUFFIX);
					printer.sendCommand(PrinterCommands.IMAGE_TRAILER);
				}
				printer.printLine(printObject.getCompany().getName());
				// Only non-empty parts are joined with ", ". When the street address is empty but
				// the city is set, the line starts with ", ", and when every part is empty a blank
				// line is printed.
				StringBuilder address = new StringBuilder();
				if (printObject.getCompany().getAddress() != null
						&& !printObject.getCompany().getAddress().isEmpty()) {
					address.append(printObject.getCompany().getAddress());
				}
				if (printObject.getCompany().getCity() != null
						&& !printObject.getCompany().getCity().isEmpty()) {
					address.append(", " + printObject.getCompany().getCity());
				}
				if (printObject.getCompany().getState() != null
						&& !printObject.getCompany().getState().isEmpty()) {
					address.append(", " + printObject.getCompany().getState());
				}
				if (printObject.getCompany().getCountry() != null
						&& !printObject.getCompany().getCountry().isEmpty()) {
					address.append(", "
							+ printObject.getCompany().getCountry());
				}
				printer.printLine(address.toString());
				if (printObject.getCompany().getPhone() != null
						&& !printObject.getCompany().getPhone().isEmpty()) {
					printer.printLine(printObject.getCompany().getPhone());
				}
				if (printObject.getCompany().getEmail() != null
						&& !printObject.getCompany().getEmail().isEmpty()) {
					printer.printLine(printObject.getCompany().getEmail());
				}
				printer.printBytes("================================"
						.getBytes());

				printer.printLine(context.getResources().getString(
						R.string.text_receipt_date)
						+ ": "
						+ dateFormat.format(payment.getDocDate()));
				// The transaction line shows the time of printing, while the date line above shows
				// the payment's document date.
				Date now = new Date();
				printer.printLine(context.getResources().getString(
						R.string.text_receipt_transaction)
						+ ": " + dateTimeFormat.format(now));
				printer.printLine(context.getResources().getString(
						R.string.text_receipt_paymentno)
						+ ": " + payment.getPaymentNo());
				printer.printBytes("================================"
						.getBytes());
				// Without a customer the block is skipped, but the separator below still prints.
				if (payment.getCustomer() != null) {
					Partner customer = payment.getCustomer();
					printer.printLine(context.getResources().getString(
							R.string.text_receipt_customer)
							+ ": " + customer.getName());
					StringBuilder custAddress = new StringBuilder();
					if (customer.getAddress() != null
							&& !customer.getAddress().isEmpty()) {
						custAddress.append(customer.getAddress());
					}
					if (customer.getCity() != null
							&& !customer.getCity().isEmpty()) {
						custAddress.append(", " + customer.getCity());
					}
					if (customer.getState() != null
							&& !customer.getState().isEmpty()) {
						custAddress.append(", " + customer.getState());
					}
					if (customer.getCountry() != null
							&& !customer.getCountry().isEmpty()) {
						custAddress.append(", " + customer.getCountry());
					}
					if (customer.getPostal() != null
							&& !customer.getPostal().isEmpty()) {
						custAddress.append(", " + customer.getPostal());
					}
					printer.printLine(custAddress.toString());
				}
				printer.printBytes("================================"
						.getBytes());
				int count = 1;
				for (IncomingPaymentLine pl : payment.getLines()) {
					if (pl.getStore() != null) {
						printer.printLine(pl.getStore().getName());
					}
					String line = "" + count + ".";
					line += " " + pl.getInvNo();
					// The text before the amount is "n. invoice", and the amount is padded to end
					// at column 31. For "1. INV001" (9 chars) and amount "150.00" (6 chars),
					// length is 22, so 16 spaces go between them, giving 31 chars.
					int length = 31 - line.length();
					String amount = getDecimalFormat().format(pl.getAmount());
					// If the invoice text is too long, the padding count goes negative, repeat
					// returns an empty string, and the line simply runs past 31 characters.
					line += repeat(" ", length - amount.length()) + amount;
					printer.printBytes(line.getBytes());
					count++;
				}
				printer.printBytes("================================"
						.getBytes());
				String mtd = context.getResources().getString(
						R.string.payinfo_text_paymethod)
						+ ": ";
				String mtd1 = mtd;
				// getMethod() must not be null; a null method throws here and ends the receipt.
				mtd1 += repeat(" ", 31 - mtd.length()
						- payment.getMethod().length())
						+ payment.getMethod();
				printer.printBytes(mtd1.getBytes());
				String payText = context.getResources().getString(
						R.string.text_receipt_payment)
						+ ": ";
				int length = 31 - payText.length();
				// The right-hand value is the configured currency, a space and the formatted
				// amount, so the currency text counts toward the 31 columns.
				String paidText = printObject.getCompany().getConfiguration()
						.getCurrency()
						+ " "
						+ getDecimalFormat().format(payment.getAmount());
				payText += repeat(" ", (length - paidText.length()))
						+ paidText;
				printer.printBytes(payText.getBytes());

				if (payment.getCardName() != null
						&& !payment.getCardName().isEmpty()) {
					String cardName = context.getResources().getString(
							R.string.text_receipt_cardholder)
							+ ": ";
					length = 31 - cardName.length();
					String cardName1 = payment.getCardName();
					cardName += repeat(" ", length - cardName1.length())
							+ cardName1;
					printer.printBytes(cardName.getBytes());
				}
				if (payment.getCardNo() != null
						&& !payment.getCardNo().isEmpty()) {
					String cardNo = context.getResources().getString(
							R.string.text_receipt_cardno) + ": ";
					length = 31 - cardNo.length();
					// Keeps at most the first four characters and masks the rest with a fixed
					// suffix: "1234567890123456" prints as "1234-xxxx-xxxx-xxxx", and "12" prints
					// as "12-xxxx-xxxx-xxxx". The clamp keeps substring from throwing on numbers
					// shorter than four characters.
					int cdlen = 4;
					if (payment.getCardNo().length() < 4) {
						cdlen = payment.getCardNo().length();
					}
					String cardNo1 = payment.getCardNo().substring(0, cdlen)
							+ "-xxxx-xxxx-xxxx";
					cardNo += repeat(" ", length - cardNo1.length()) + cardNo1;
					printer.printBytes(cardNo.getBytes());
				}
				if (payment.getApproval() != null
						&& !payment.getApproval().isEmpty()) {
					String apr = context.getResources().getString(
							R.string.text_receipt_approval)
							+ ": ";
					String apr1 = apr;
					apr1 += repeat(" ", (31 - apr.length() - payment
							.getApproval().length())) + payment.getApproval();
					printer.printBytes(apr1.getBytes());
				}

				printer.printLine("");
				printer.printLine("");
				printer.printLine("");
				printer.feed();
			} catch (Exception e) {
				Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
				throw e;
			} finally {
				// Runs on success and on failure alike, so the connection is closed before any
				// exception reaches the caller.
				printer.disconnect();
				printer = null;
			}
		} else {
			Log.e(this.getClass().getName(), "cannot connect to printer");
		}
	}

	public DecimalFormat getDecimalFormat() {
		return decimalFormat;
	}

	public void setDecimalFormat(DecimalFormat decimalFormat) {
		this.decimalFormat = decimalFormat;
	}

	/**
	 * Returns str repeated count times. A count of zero or below gives an empty string instead of
	 * an error, and the padding code relies on this.
	 */
	public String repeat(String str, int count) {
		StringBuffer texts = new StringBuffer();
		for (int i = 1; i <= count; i++) {
			texts.append(str);
		}
		return texts.toString();
	}
}
