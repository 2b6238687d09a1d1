/*
 * Prints a payment receipt on a Bluetooth printer through a PrinterConnection, for paper 32
 * columns wide. The constructor fixes the amount format from the company's configured number of
 * decimals. print() connects to the given device and sends an optional logo image, then the
 * company header and document dates. It follows with the customer block, one row per paid invoice
 * and the payment details, and finally flushes and disconnects. Each call opens and closes its own
 * connection and rethrows print errors to the caller after logging them.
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

import printer.connection.PrinterCodes;
import printer.connection.PrinterConnection;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class BluetoothPaymentReceiptPrinter2 {
	/**
	 * Created in the constructor and set to null in print's finally block, so a second print() on
	 * the same instance fails with a NullPointerException at connect.
	 */
	private PrinterConnection printer;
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
	private BluetoothDevice device;
	/**
	 * Set once by the constructor and used to format every amount with a fixed number of fraction
	 * digits.
	 */
	private DecimalFormat numberFormat;

	public BluetoothPaymentReceiptPrinter2(Context context,
			BluetoothDevice device, PrintIncomingPayment receipt) {
		this.device = device;
		this.context = context;
		this.receipt = receipt;
		this.payment = receipt.getIncomingPayment();
		this.printer = new PrinterConnection();
		// Falls back to zero fraction digits when reading the configured count throws either of
		// the two caught exceptions; any other exception, such as one from a missing company,
		// leaves the constructor.
		Long decimal_digits = (long) 0;
		try {
			decimal_digits = (long) receipt.getCompany().getConfiguration()
					.getAmountDecimalNum();
		} catch (ClassCastException cce) {
			Log.e(getClass().getName(), "casting error");
		} catch (NumberFormatException nfe) {
			Log.e(getClass().getName(), "parse error");
		}

		// Setting the minimum and maximum to the same count gives every amount exactly that many
		// fraction digits: with 2, an amount of 12.5 prints as 12.50 and 3.456 rounds to 3.46,
		// with the decimal mark of the default locale.
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(decimal_digits.intValue());
		df.setMinimumFractionDigits(decimal_digits.intValue());
		this.setNumberFormat(df);
	}

	public DecimalFormat getNumberFormat() {
		return numberFormat;
	}

	/**
	 * A failed connect only logs and returns, with nothing printed and no exception; errors after
	 * connecting are logged, rethrown as IOException and reach the caller after the disconnect.
	 */
	public void print() throws IOException {

		if (printer.connect(device)) {
			try {

				printer.init();
				printer.printLine("");

				String path = receipt.getPathImage();
				// The logo block runs only for a non-empty path; a missing or unreadable file
				// makes FileInputStream throw, which the catch below logs and rethrows after
				// disconnecting, so no text is printed.
				if (path != null && !receipt.getPathImage().isEmpty()) {
					printer.sendCommand(PrinterCodes.BEFORE_IMAGE);

					BitmapFactory.Options options = new BitmapFactory.Options();
					// ARGB_4444 stores two bytes per pixel, half of ARGB_8888.
					options.inPreferredConfig = Bitmap.Config.ARGB_4444;
					options.inPurgeable = true;
					options.inInputShareable = true;

					File file = new File(receipt.getPathImage());
					Bitmap bitmap;
					// try-with-resources closes the stream as soon as decoding ends, also when
					// decodeStream throws.
					try (FileInputStream bitmap_inputStream = new FileInputStream(
							file)) {
						bitmap = BitmapFactory.decodeStream(
								bitmap_inputStream, null, options);
					}
					printer.sendCommand(PrinterCodes.BEFORE_IMAGE);
					// decodeStream returns null for a file that is not an image; the receipt then
					// prints without the logo.
					if (bitmap != null) {
						printer.printImage(bitmap);

						// The bitmap is not used again after being sent, so its pixel memory is
						// released at once.
						if (!bitmap.isRecycled()) {
							bitmap.recycle();
						}
					}
					printer.sendCommand(PrinterCodes.AFTER_IMAGE);
					printer.sendCommand(PrinterCodes.LINE_AFTER_IMAGE);
				}

				printer.printLine(receipt.getCompany().getName());

				// Parts are joined with ", " in the order address, city, state, country, and null
				// or empty ones are skipped: address "Main St" and country "X" with no city or
				// state give "Main St, X". The line is printed even when every part is empty,
				// which leaves a blank row.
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
				printer.printLine(addr.toString());

				if (receipt.getCompany().getPhone() != null
						&& !receipt.getCompany().getPhone().isEmpty()) {
					printer.printLine(receipt.getCompany().getPhone());
				}

				if (receipt.getCompany().getEmail() != null
						&& !receipt.getCompany().getEmail().isEmpty()) {
					printer.printLine(receipt.getCompany().getEmail());
				}

				// 32 "=" characters match the 32-column width used for padding below; getBytes
				// encodes with the platform default charset.
				printer.printData("================================".getBytes());

				printer.printLine(context.getResources().getString(
						R.string.text_receipt_date)
						+ ": " + dateFormat.format(payment.getDocDate()));

				printer.printLine(context.getResources().getString(
						R.string.text_receipt_transaction)
						+ ": " + dateTimeFormat.format(new Date()));

				printer.printLine(context.getResources().getString(
						R.string.text_receipt_paymentno)
						+ ": " + payment.getPaymentNo());

				printer.printData("================================".getBytes());

				// When the payment has no customer, the whole customer block is left out. Unlike
				// the company address, the customer address also appends the postal code.
				if (payment.getCustomer() != null) {
					Partner p = payment.getCustomer();
					printer.printLine(context.getResources().getString(
							R.string.text_receipt_customer)
							+ ": " + p.getName());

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
					printer.printLine(custAddr.toString());
				}
				printer.printData("================================".getBytes());
				// Invoice rows are numbered from 1 in the order getLines returns them.
				long line_number = 1;
				for (IncomingPaymentLine line : payment.getLines()) {

					// When set, a store name prints on its own row above the invoice row it
					// belongs to.
					if (line.getStore() != null) {
						printer.printLine(line.getStore().getName());
					}

					long idx = line_number + 1;
					String first = line_number + ". " + line.getInvNo();

					String second = getNumberFormat().format(line.getAmount());
					// The invoice number sits on the left and the amount on the right within 32
					// columns: "1. INV-7" (8 characters) and "150.00" (6) get 18 spaces between
					// them. When both together exceed 32, repeat receives a negative count and
					// adds no spaces, so the row runs past the width.
					String li = first
							+ repeat(" ", 32 - first.length()
									- second.length()) + second;
					printer.printData(li.getBytes());
					line_number = idx;
				}
				printer.printData("================================".getBytes());
				// Payment rows use the same layout: the label with ": " on the left and the value
				// right-aligned at column 32.
				String first = context.getResources().getString(
						R.string.payinfo_text_paymethod);
				String second = payment.getMethod();
				first += ": ";

				String li = first
						+ repeat(" ", 32 - first.length() - second.length())
						+ second;
				printer.printData(li.getBytes());

				first = context.getResources().getString(
						R.string.text_receipt_payment);
				first += ": ";
				// The amount is prefixed with the configured currency and a space: currency "ABC"
				// and 150 with 2 decimals give "ABC 150.00".
				second = receipt.getCompany().getConfiguration().getCurrency()
						+ " " + getNumberFormat().format(payment.getAmount());
				li = first + repeat(" ", 32 - first.length() - second.length())
						+ second;
				printer.printData(li.getBytes());

				if (payment.getCardName() != null
						&& !payment.getCardName().isEmpty()) {
					first = context.getResources().getString(
							R.string.text_receipt_cardholder);
					first += ": ";
					second = payment.getCardName();
					li = first
							+ repeat(" ", 32 - first.length() - second.length())
							+ second;
					printer.printData(li.getBytes());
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
					li = first
							+ repeat(" ", 32 - first.length() - second.length())
							+ second;
					printer.printData(li.getBytes());
				}

				if (payment.getApproval() != null
						&& !payment.getApproval().isEmpty()) {
					first = context.getResources().getString(
							R.string.text_receipt_approval);
					first += ": ";
					second = payment.getApproval();
					li = first
							+ repeat(" ", 32 - first.length() - second.length())
							+ second;
					printer.printData(li.getBytes());

				}
				// Three empty lines feed the paper out before flush.
				printer.printLine("");
				printer.printLine("");
				printer.printLine("");
				printer.flush();

			} catch (Exception e) {
				// getMessage may be null, and String.valueOf logs "null" instead; the rethrow
				// keeps the checked type IOException, because the try block can throw no other
				// checked exception.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
				throw e;
			} finally {
				// Runs after both success and an exception, so the connection is always released
				// once it was opened, before the exception reaches the caller.
				printer.disconnect();
				this.printer = null;
			}
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	public void setNumberFormat(DecimalFormat numberFormat) {
		this.numberFormat = numberFormat;
	}

	/**
	 * Returns str repeated count times; a count of zero or less yields an empty string, so rows
	 * that are too long still print instead of failing.
	 */
	public String repeat(String str, int count) {
		StringBuffer result = new StringBuffer();
		for (int i = 1; i <= count; i++) {
			result.append(str);
		}
		return result.toString();
	}

}
