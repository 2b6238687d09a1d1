/*
 * Prints one incoming-payment receipt over Bluetooth. The constructor captures the device and the
 * payment wrapper, and builds a number format from the company's decimal setting. print() then
 * connects and sends, in order: the logo, the company header, the document header, the customer
 * block, the invoice rows and the payment details, and finally disconnects. Text rows are padded
 * with repeat() so that labels sit on the left and values end at column 32. The printer object is
 * dropped after one print, so each instance serves a single receipt.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.bluetooth.BluetoothPrinter;
import app.bluetooth.PrinterCommands;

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

import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class BluetoothPaymentPrinter {

    /*
     * printer interface object
     */
    private BluetoothPrinter printer;
    private BluetoothDevice device;
    private Context context;

    /*
     * print data
     */
    private PrintIncomingPayment printable;
    /**
     * Cached from printable in the constructor; document fields are read from here and company
     * fields from printable.
     */
    private IncomingPayment payment;

    /*
     * date time formater
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * dateFormat shows the payment's stored document date, while dateTimeFormat stamps the moment
     * the receipt is printed.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /*
     * decimal formatter
     */
    private DecimalFormat format;

    /**
     * printable must be non-null and carry a company with a configuration, since both are read
     * here; device is only used later by print().
     */
    public BluetoothPaymentPrinter(Context context, BluetoothDevice device, PrintIncomingPayment printable) {

        this.device = device;
        this.context = context;
        this.printable = printable;
        this.payment = printable.getIncomingPayment();
        this.printer = new BluetoothPrinter();

        Long longDecimal = 0L;
        try {

            // If the decimal setting cannot be converted, the catches below leave longDecimal at 0
            // and amounts print with no fraction digits.
            longDecimal = Long.valueOf(printable.getCompany().getConfiguration().getAmountDecimalNum());
        }
        catch(ClassCastException e) {

            Log.e(getClass().getName(), "casting error");
        }
        catch (NumberFormatException e2) {

            Log.e(getClass().getName(), "parse error");
        }

        DecimalFormat decimalFormat = new DecimalFormat();
        // Setting min and max to the same count fixes the digits shown: with 2, in an English
        // locale 1234.5 prints as 1,234.50 and 7 as 7.00.
        decimalFormat.setMaximumFractionDigits(longDecimal.intValue());
        decimalFormat.setMinimumFractionDigits(longDecimal.intValue());
        setFormat(decimalFormat);

    }

    public DecimalFormat getFormat() {
        return format;
    }

    /**
     * Returns quietly if the connection fails. Otherwise every path ends in the finally block,
     * which disconnects and nulls printer, so a second call on the same instance fails at
     * printer.connect with a NullPointerException.
     */
    public void print() throws IOException {

        if (!printer.connect(device)) {  // connect to printer

            // cannot connect, abort
            Log.e(getClass().getName(), "cannot connect to printer");
            return;
        }

        try {

            printer.initPrinter();
            printer.printText("");

            // company logo
            if (printable.getPathImage() != null && !printable.getPathImage().isEmpty()) {

                printer.sendCommand(PrinterCommands.ALIGN_CENTER);
                // ARGB_4444 uses two bytes per pixel instead of the four of ARGB_8888, which keeps
                // the decoded logo small before it is handed to printImage.
                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
                bmpFactoryOptions.inPurgeable = true;
                bmpFactoryOptions.inInputShareable = true;
                File imgFile = new File(printable.getPathImage());
                // A missing logo file throws here. The catch below then skips the rest of the
                // receipt and passes the error on, but the printer still disconnects.
                Bitmap logo;
                // try-with-resources closes the file stream as soon as decoding ends, whether it
                // succeeds or throws.
                try (FileInputStream logoStream = new FileInputStream(imgFile)) {
                    logo = BitmapFactory.decodeStream(logoStream, null, bmpFactoryOptions);
                }
                printer.sendCommand(PrinterCommands.ALIGN_CENTER);
                // decodeStream returns null for a file that is not an image; the receipt then
                // prints without the logo.
                if (logo != null) {
                    printer.printImage(logo);
                    if (!logo.isRecycled()) {
                        // Recycling frees the pixel memory right after printing; the bitmap is not
                        // used again in this method.
                        logo.recycle();
                    }
                }

                printer.sendCommand(PrinterCommands.ALIGN_LEFT);
                printer.sendCommand(PrinterCommands.FEED_LINE);
            }

            // header
            printer.printText(printable.getCompany().getName());
            // Builds one address line from the non-empty address, city, state and country, each
            // later part prefixed with ", "; when all are empty an empty line is still printed.
            StringBuilder addr = new StringBuilder();
            if (printable.getCompany().getAddress() != null && !printable.getCompany().getAddress().isEmpty()) {
                addr.append(printable.getCompany().getAddress());
            }
            if (printable.getCompany().getCity() != null && !printable.getCompany().getCity().isEmpty()) {
                addr.append(", " + printable.getCompany().getCity());
            }
            if (printable.getCompany().getState() != null && !printable.getCompany().getState().isEmpty()) {
                addr.append(", " + printable.getCompany().getState());
            }
            if (printable.getCompany().getCountry() != null && !printable.getCompany().getCountry().isEmpty()) {
                addr.append(", " + printable.getCompany().getCountry());
            }
            printer.printText(addr.toString());
            if (printable.getCompany().getPhone() != null && !printable.getCompany().getPhone().isEmpty()) {
                printer.printText(printable.getCompany().getPhone());
            }
            if (printable.getCompany().getEmail() != null && !printable.getCompany().getEmail().isEmpty()) {
                printer.printText(printable.getCompany().getEmail());
            }
            printer.write("================================".getBytes());

            // doc header
            printer.printText(context.getResources().getString(R.string.text_receipt_date) + ": " + dateFormat.format(payment.getDocDate()));
            // The transaction time is taken from the clock at print time, not from a stored field
            // of the payment.
            printer.printText(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()));
            printer.printText(context.getResources().getString(R.string.text_receipt_paymentno) + ": "+ payment.getPaymentNo());
            printer.write("================================".getBytes());

            // customer info
            if (payment.getCustomer() != null) {
                Partner customer = payment.getCustomer();
                printer.printText(context.getResources().getString(R.string.text_receipt_customer) + ": " + customer.getName());
                StringBuilder custAddr = new StringBuilder();
                if (customer.getAddress() != null && !customer.getAddress().isEmpty()) {
                    custAddr.append(customer.getAddress());
                }
                if (customer.getCity() != null && !customer.getCity().isEmpty()) {
                    custAddr.append(", " + customer.getCity());
                }
                if (customer.getState() != null && !customer.getState().isEmpty()) {
                    custAddr.append(", " + customer.getState());
                }
                if (customer.getCountry() != null && !customer.getCountry().isEmpty()) {
                    custAddr.append(", " + customer.getCountry());
                }
                if (customer.getPostal() != null && !customer.getPostal().isEmpty()) {
                    custAddr.append(", " + customer.getPostal());
                }
                printer.printText(custAddr.toString());
            }
            printer.write("================================".getBytes());

            // i numbers the rows from 1 and is post-incremented while each row label is built.
            int i = 1;
            String space;
            // Each payment line gets an optional store-name row, then one row with the number and
            // invoice number on the left and the formatted amount right-aligned.
            for (IncomingPaymentLine line : payment.getLines()) {

                if (line.getStore() != null) {
                    printer.printText(line.getStore().getName());
                }
                String inv = (i++) + ". " + line.getInvNo();
                String amount = getFormat().format(line.getAmount());
                // Example: "1. INV001" (9 chars) and "1,234.50" (8 chars) need 32 - 9 - 8 = 15
                // spaces. When the two parts exceed 32 the count goes negative, repeat returns an
                // empty string and the row simply runs past the width.
                space = repeat(" ", 32 - inv.length() - amount.length());
                inv += space + amount;
                printer.write(inv.getBytes());
            }
            printer.write("================================".getBytes());
            // Each payment detail row follows the same rule: label plus ": " on the left, value
            // ending at column 32. The label string is fetched twice, once to measure and once to
            // print.
            space = repeat(" ", 32 - (context.getResources().getString(R.string.payinfo_text_paymethod) + ": " ).length() - payment.getMethod().length());
            String text = context.getResources().getString(R.string.payinfo_text_paymethod) + ": ";
            text += space + payment.getMethod();
            printer.write(text.getBytes());
            // The measured value is the currency, a space and the formatted amount, built exactly
            // as in the text assembled two lines below, so the padding matches what is printed.
            space = repeat(" ", 32 - (context.getResources().getString(R.string.text_receipt_payment) + ": " ).length() - (printable.getCompany().getConfiguration().getCurrency() + " "
                    + getFormat().format(payment.getAmount())).length());
            text = context.getResources().getString(R.string.text_receipt_payment) + ": ";
            text += space + printable.getCompany().getConfiguration().getCurrency() + " "
                    + getFormat().format(payment.getAmount());
            printer.write(text.getBytes());
            if (payment.getCardName() != null && !payment.getCardName().isEmpty()) {
                space = repeat(" ", 32 - (context.getResources().getString(R.string.text_receipt_cardholder) + ": " ).length() - payment.getCardName().length());
                text = context.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                text += space + payment.getCardName();
                printer.write(text.getBytes());
            }
            if (payment.getCardNo() != null && !payment.getCardNo().isEmpty()) {
                // Keeps at most the first four characters of the card number and adds a fixed
                // masked suffix: "4111222233334444" becomes "4111-xxxx-xxxx-xxxx" and "12" becomes
                // "12-xxxx-xxxx-xxxx".
                int len = (payment.getCardNo().length() < 4) ? payment.getCardNo().length() : 4;
                String numBeg = payment.getCardNo().substring(0, len) + "-xxxx-xxxx-xxxx";
                space = repeat(" ", 32 - (context.getResources().getString(R.string.text_receipt_cardno) + ": " ).length() - numBeg.length());
                text = context.getResources().getString(R.string.text_receipt_cardno) + ": ";
                text += space + numBeg;
                printer.write(text.getBytes());
            }
            if (payment.getApproval() != null && !payment.getApproval().isEmpty()) {
                space = repeat(" ", 32 -  (context.getResources().getString(R.string.text_receipt_approval) + ": ").length() - payment.getApproval().length());
                text = context.getResources().getString(R.string.text_receipt_approval) + ": ";
                text += space + payment.getApproval();
                printer.write(text.getBytes());
            }

            // footer
            printer.printText("");
            printer.printText("");
            printer.printText("");
            printer.finishPrint();
        }
        catch(Exception e) {

            // Any failure after connecting lands here, and rows already sent stay printed. The
            // caller gets the error once the printer has disconnected.
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            // Rethrowing the Exception-typed variable still compiles under the IOException clause,
            // because Java's precise rethrow sees only IOException or unchecked exceptions coming
            // from the try block.
            throw e;
        }
        finally {

            printer.disconnect();
            printer = null;
        }

    }

    public void setFormat(DecimalFormat format) {
        this.format = format;
    }

    /**
     * Concatenates s n times; for n of zero or below the loop never runs, so repeat(" ", 3) gives
     * three spaces and repeat(" ", -2) gives an empty string.
     */
    public String repeat(String s, int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

}
