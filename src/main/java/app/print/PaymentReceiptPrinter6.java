/*
 * Prints a payment receipt through the static BluetoothPrinter API, for paper 32 columns wide. The
 * constructor fixes the amount format from the company's configured number of decimals. print()
 * connects with the context and receipt and writes an optional logo as raw image commands. It then
 * builds the whole text (company header, dates, customer, invoice rows and payment details) into
 * one string with a line break after each row. That string is written in a single call, followed
 * by a paper feed and a disconnect. On any exception the connection is closed and the exception is
 * rethrown, which is how PrintJobTask learns of a failure.
 */
package app.print;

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

public class PaymentReceiptPrinter6 {

	/**
	 * dateFormat renders the payment's document date, while dateTimeFormat stamps the moment of
	 * printing.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private Context context;
	private PrintIncomingPayment receipt;
	private IncomingPayment payment;
	/**
	 * Set once by the constructor and used for every amount.
	 */
	private DecimalFormat numberFormat;

	public PaymentReceiptPrinter6(Context context, PrintIncomingPayment receipt) {
		this.context = context;
		this.receipt = receipt;
		this.payment = receipt.getIncomingPayment();
		// Falls back to zero fraction digits when reading the configured count throws either
		// caught exception; other exceptions, such as one from a missing company, leave the
		// constructor.
		Long decimal_digits = (long) 0;
		try {
			decimal_digits = (long) receipt.getCompany().getConfiguration()
					.getAmountDecimalNum();
		} catch (ClassCastException cce) {
			Log.e(getClass().getName(), "casting error");
		} catch (NumberFormatException nfe) {
			Log.e(getClass().getName(), "parse error");
		}

		// Equal minimum and maximum give each amount exactly that many fraction digits: with 2,
		// 12.5 prints as 12.50 and 3.456 rounds to 3.46, with the decimal mark of the default
		// locale.
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(decimal_digits.intValue());
		df.setMinimumFractionDigits(decimal_digits.intValue());
		this.setNumberFormat(df);
	}

	public DecimalFormat getNumberFormat() {
		return numberFormat;
	}

	/**
	 * The checked exceptions raised in the try block are IOExceptions, so the rethrow below fits
	 * this throws clause.
	 */
	public void print() throws IOException {

		try {
			// Nothing is printed when BluetoothPrinter.connect returns false, and disconnect is then
			// not called.
			if (BluetoothPrinter.connect(context, receipt)) {

				String path = receipt.getPathImage();
				// Decoding runs only for a non-empty image path. A missing file makes
				// FileInputStream throw, and the catch below disconnects and rethrows before any
				// text is sent.
				if (path != null && !receipt.getPathImage().isEmpty()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// RGB_565 stores two bytes per pixel and has no alpha channel, half the memory
					// of ARGB_8888.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inPurgeable = true;
					options.inInputShareable = true;

					File file = new File(receipt.getPathImage());
					Bitmap bitmap;
					try (FileInputStream bitmap_inputStream = new FileInputStream(
							file)) {
						bitmap = BitmapFactory.decodeStream(
								bitmap_inputStream, null, options);
					}
					// decodeStream returns null for a file it cannot decode; the receipt then
					// prints without the logo. The image bytes are bracketed by the begin and end
					// image commands, and the bitmap is recycled once its bytes have been written.
					if (bitmap != null) {
						BluetoothPrinter.write(PrinterCommands.beginImage());
						BluetoothPrinter.write(PrinterCommands.decodeBitmap(bitmap));
						BluetoothPrinter.write(PrinterCommands.endImage());
						if (!bitmap.isRecycled()) {
							bitmap.recycle();
						}
					}
					// The two-line feed follows whenever an image path is set, even when decoding
					// returned null.
					BluetoothPrinter.write(PrinterCommands.feedLines(2));
				}

				// All text goes into one buffer and is sent in one write at the end, so an
				// exception while building it means no text reaches the printer.
				StringBuilder text = new StringBuilder();
				text.append(receipt.getCompany().getName());
				text.append("\n");

				// Parts are joined with ", " in the order address, city, state, country, and null
				// or empty ones are skipped: address "Main St" and country "X" give "Main St, X".
				StringBuilder addr = new StringBuilder();
				if (receipt.getCompany().getAddress() != null
						&& !receipt.getCompany().getAddress().isEmpty()) {
					addr.append(receipt.getCompany().getAddress());
				}
				if (receipt.getCompany().getCity() != null
						&& !receipt.getCompany().getCity().isEmpty()) {
					addr.append(", " + receipt.getCompany().getCity());
				}
				if (receipt.getCompany().getState() != null
						&& !receipt.getCompany().getState().isEmpty()) {
					addr.append(", " + receipt.getCompany().getState());
				}
				if (receipt.getCompany().getCountry() != null
						&& !receipt.getCompany().getCountry().isEmpty()) {
					addr.append(", " + receipt.getCompany().getCountry());
				}
				// The address row and its line break are appended even when every part is empty,
				// which leaves a blank row.
				text.append(addr.toString());
				text.append("\n");
				if (receipt.getCompany().getPhone() != null
						&& !receipt.getCompany().getPhone().isEmpty()) {
					text.append(receipt.getCompany().getPhone());
					text.append("\n");
				}

				if (receipt.getCompany().getEmail() != null
						&& !receipt.getCompany().getEmail().isEmpty()) {
					text.append(receipt.getCompany().getEmail());
					text.append("\n");
				}

				// 32 "=" characters match the column width used for the padding below.
				text.append("================================");
				text.append("\n");
				text.append(context.getResources().getString(
						R.string.text_receipt_date)
						+ ": " + dateFormat.format(payment.getDocDate()));
				text.append("\n");
				text.append(context.getResources().getString(
						R.string.text_receipt_transaction)
						+ ": " + dateTimeFormat.format(new Date()));
				text.append("\n");
				text.append(context.getResources().getString(
						R.string.text_receipt_paymentno)
						+ ": " + payment.getPaymentNo());
				text.append("\n");
				text.append("================================");
				text.append("\n");

				// When the payment has no customer, the customer block is left out. The customer
				// address also appends the postal code, which the company address does not.
				if (payment.getCustomer() != null) {
					Partner p = payment.getCustomer();
					text.append(context.getResources().getString(
							R.string.text_receipt_customer)
							+ ": " + p.getName());
					text.append("\n");

					StringBuilder custAddr = new StringBuilder();
					if (p.getAddress() != null && !p.getAddress().isEmpty()) {
						custAddr.append(p.getAddress());
					}
					if (p.getCity() != null && !p.getCity().isEmpty()) {
						custAddr.append(", " + p.getCity());
					}
					if (p.getState() != null && !p.getState().isEmpty()) {
						custAddr.append(", " + p.getState());
					}
					if (p.getCountry() != null && !p.getCountry().isEmpty()) {
						custAddr.append(", " + p.getCountry());
					}
					if (p.getPostal() != null && !p.getPostal().isEmpty()) {
						custAddr.append(", " + p.getPostal());
					}
					text.append(custAddr.toString());
					text.append("\n");
				}
				text.append("================================");
				text.append("\n");
				// Invoice rows are numbered from 1 in the order getLines returns them; a store
				// name, when set, gets its own row above.
				long line_number = 1;
				for (IncomingPaymentLine line : payment.getLines()) {

					if (line.getStore() != null) {
						text.append(line.getStore().getName());
						text.append("\n");
					}

					long idx = line_number + 1;
					String first = line_number + ". " + line.getInvNo();

					String second = getNumberFormat().format(line.getAmount());
					// The invoice number sits on the left and the amount on the right within 32
					// columns: "2. INV-10" (9 characters) and "75.00" (5) get 18 spaces. If the
					// two exceed 32, repeat adds no spaces and the row runs past the width.
					text.append(first
							+ repeat(" ", 32 - first.length()
									- second.length()) + second);
					text.append("\n");
					line_number = idx;
				}
				text.append("================================");
				text.append("\n");

				String first = context.getResources().getString(
						R.string.payinfo_text_paymethod);
				String second = payment.getMethod();
				first += ": ";
				text.append(first + repeat(" ", 32 - first.length()
						- second.length()) + second);
				text.append("\n");

				first = context.getResources().getString(
						R.string.text_receipt_payment);
				first += ": ";
				// The amount is prefixed with the configured currency and a space: currency "ABC"
				// and 150 with 2 decimals give "ABC 150.00".
				second = receipt.getCompany().getConfiguration().getCurrency()
						+ " " + getNumberFormat().format(payment.getAmount());
				text.append(first + repeat(" ", 32 - first.length()
						- second.length()) + second);

				text.append("\n");

				if (payment.getCardName() != null
						&& !payment.getCardName().isEmpty()) {
					first = context.getResources().getString(
							R.string.text_receipt_cardholder);
					first += ": ";
					second = payment.getCardName();
					text.append(first + repeat(" ", 32 - first.length()
							- second.length()) + second);
					text.append("\n");
				}

				if (payment.getCardNo() != null
						&& !payment.getCardNo().isEmpty()) {
					first = context.getResources().getString(
							R.string.text_receipt_cardno);
					first += ": ";

					// Only the first four characters, or all of them if fewer, stay visible:
					// "1234567890123456" prints as "1234-xxxx-xxxx-xxxx" and "12" prints as
					// "12-xxxx-xxxx-xxxx".
					int end = 4;
					if (payment.getCardNo().length() < 4)
						end = payment.getCardNo().length();
					second = payment.getCardNo().substring(0, end)
							+ "-xxxx-xxxx-xxxx";
					text.append(first + repeat(" ", 32 - first.length()
							- second.length()) + second);
					text.append("\n");
				}

				if (payment.getApproval() != null
						&& !payment.getApproval().isEmpty()) {
					first = context.getResources().getString(
							R.string.text_receipt_approval);
					first += ": ";
					second = payment.getApproval();
					text.append(first + repeat(" ", 32 - first.length()
							- second.length()) + second);
					text.append("\n");

				}
				// The extra line break ends the last row; getBytes encodes with the platform
				// default charset, and the four-line feed then moves the paper out before
				// disconnecting.
				BluetoothPrinter.write(text.append("\n").toString().getBytes());
				BluetoothPrinter.write(PrinterCommands.feedLines(4));
				BluetoothPrinter.disconnect(context);
			}

		}

		catch (Exception e) {

			// The message may be null; String.valueOf logs "null" instead. The connection is
			// closed before the exception goes on to the caller.
			Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
			BluetoothPrinter.disconnect(context);
			throw e;

		}
	}

	public void setNumberFormat(DecimalFormat numberFormat) {
		this.numberFormat = numberFormat;
	}

	/**
	 * Returns str repeated count times; a count of zero or less yields an empty string, so rows
	 * that are too long still print.
	 */
	public String repeat(String str, int count) {
		StringBuffer result = new StringBuffer();
		for (int i = 1; i <= count; i++) {
			result.append(str);
		}
		return result.toString();
	}

}
