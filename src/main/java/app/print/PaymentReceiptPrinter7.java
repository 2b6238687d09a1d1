/*
 * Prints a payment receipt through the static BluetoothPrinter helper, which is connected using
 * the context and print data rather than a device object. The constructor sets up the number
 * format from the company's configured decimal count. printReceipt first writes an optional logo
 * image, then assembles the whole text receipt in one StringBuilder, writes it in a single call
 * and adds a paper feed. Text rows are padded to 32 characters with repeat. The connection is
 * closed on success and on any exception, but not when connect returns false.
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

public class PaymentReceiptPrinter7 {

    private Context context;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Read from printData once in the constructor; every payment field on the receipt comes from
     * here.
     */
    private IncomingPayment incomingPayment;
    private PrintIncomingPayment printData;
    private DecimalFormat numberFormat;

    public PaymentReceiptPrinter7(Context context, PrintIncomingPayment printData) {
        this.context = context;
        this.printData = printData;
        this.incomingPayment = printData.getIncomingPayment();

        // Used when the configured decimal count cannot be converted, in which case amounts print
        // as whole numbers; 12.5 prints as 12 under DecimalFormat's default half-even rounding.
        Long amountDecimalNum = 0l;
        try {
            amountDecimalNum = Long.valueOf(printData.getCompany().getConfiguration().getAmountDecimalNum());
        } catch (ClassCastException e) {

            Log.e(this.getClass().getName(), "casting error");
        } catch (NumberFormatException e) {
            Log.e(this.getClass().getName(), "parse error");
        }

        DecimalFormat df = new DecimalFormat();
        // Equal maximum and minimum fix the number of fraction digits, so with 3 the amount 2
        // prints as 2.000.
        df.setMaximumFractionDigits(amountDecimalNum.intValue());
        df.setMinimumFractionDigits(amountDecimalNum.intValue());
        this.setNumberFormat(df);
    }

    public DecimalFormat getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(DecimalFormat numberFormat) {
        this.numberFormat = numberFormat;
    }

    /**
     * Does nothing when connect returns false. Every exception is logged and the printer is
     * disconnected here before the exception goes on to the caller.
     */
    public void printReceipt() throws IOException {
        try {
            // No device is passed here; connect works from the context and printData alone.
            if (BluetoothPrinter.connect(context, printData)) {
                if (printData.getPathImage() != null && !printData.getPathImage().isEmpty()) {
                    BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                    // RGB_565 is a 16-bit format without alpha, requested as the preferred config
                    // for the decoded logo.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inPurgeable = true;
                    options.inInputShareable = true;

                    File photoFile = new File(printData.getPathImage());
                    Bitmap bmp;
                    // The stream is closed as soon as decoding finishes. An unreadable path throws
                    // here and reaches the outer catch, which disconnects.
                    try (FileInputStream photoStream = new FileInputStream(photoFile)) {
                        bmp = BitmapFactory.decodeStream(photoStream, null, options);
                    }
                    // The null check covers a file that BitmapFactory could not decode; the
                    // receipt then prints without the logo.
                    if (bmp != null) {
                        // Begin and end commands frame the bitmap data produced by decodeBitmap,
                        // and all of it is written before any receipt text.
                        BluetoothPrinter.write(PrinterCommands.beginImage());
                        BluetoothPrinter.write(PrinterCommands.decodeBitmap(bmp));
                        BluetoothPrinter.write(PrinterCommands.endImage());

                        if (!bmp.isRecycled()) {
                            bmp.recycle();
                        }
                    }
                    // Two feed lines separate the logo from the text; they are written whenever an
                    // image path is set, even if decoding gave no bitmap.
                    BluetoothPrinter.write(PrinterCommands.feedLines(2));
                }
                // The receipt text is collected here and sent in one write near the end. An
                // exception while it is being built therefore leaves at most the logo printed.
                StringBuilder txt = new StringBuilder();
                txt.append(printData.getCompany().getName()).append("\n");
                StringBuilder companyAddr = new StringBuilder();
                if (printData.getCompany().getAddress() != null && !printData.getCompany().getAddress().isEmpty()) {
                    companyAddr.append(printData.getCompany().getAddress());
                }
                if (printData.getCompany().getCity() != null && !printData.getCompany().getCity().isEmpty()) {
                    companyAddr.append(", ").append(printData.getCompany().getCity());
                }
                if (printData.getCompany().getState() != null && !printData.getCompany().getState().isEmpty()) {
                    companyAddr.append(", ").append(printData.getCompany().getState());
                }
                if (printData.getCompany().getCountry() != null && !printData.getCompany().getCountry().isEmpty()) {
                    companyAddr.append(", ").append(printData.getCompany().getCountry());
                }
                // The company address line is appended even when all its parts are empty, which
                // gives a blank line.
                txt.append(companyAddr.toString()).append("\n");
                if (printData.getCompany().getPhone() != null && !printData.getCompany().getPhone().isEmpty()) {
                    txt.append(printData.getCompany().getPhone()).append("\n");
                }
                if (printData.getCompany().getEmail() != null && !printData.getCompany().getEmail().isEmpty()) {
                    txt.append(printData.getCompany().getEmail()).append("\n");
                }
                txt.append("================================").append("\n");

                // The printed date is the payment's document date; the next line is the time this
                // method runs, taken from the device clock.
                txt.append(context.getResources().getString(R.string.text_receipt_date) + ": " + dateFormat.format(incomingPayment.getDocDate())).append("\n");
                txt.append(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date())).append("\n");
                txt.append(context.getResources().getString(R.string.text_receipt_paymentno) + ": " + incomingPayment.getPaymentNo()).append("\n");
                txt.append("================================").append("\n");

                // Without a customer, both the name line and the address line are left out; the
                // rule line after this block is always added.
                if (incomingPayment.getCustomer() != null) {
                    Partner customer = incomingPayment.getCustomer();
                    txt.append(context.getResources().getString(R.string.text_receipt_customer) + ": " + customer.getName()).append("\n");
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
                    txt.append(custAddr.toString()).append("\n");
                }
                txt.append("================================").append("\n");
                int i = 1;
                for (IncomingPaymentLine line : incomingPayment.getLines()) {
                    if (line.getStore() != null) {
                        txt.append(line.getStore().getName()).append("\n");
                    }
                    // The left part is appended before the padding is computed, and the same text
                    // is rebuilt below to measure its length.
                    txt.append(i + ". " + line.getInvNo());
                    String lineAmount;
                    int space = 32;
                    lineAmount = getNumberFormat().format(line.getAmount());
                    // For the third row, with invoice "A-17" and amount "2,000.00", the left part
                    // "3. A-17" has 7 characters and the amount has 8, so 17 spaces fill the row
                    // to 32. When the parts exceed 32, no spaces are added and the row runs
                    // longer.
                    int spaceCount = space - (i + ". " + line.getInvNo()).length();
                    spaceCount -= (lineAmount).length();

                    txt.append(repeat(" ", spaceCount) + lineAmount);

                    txt.append("\n");
                    i++;
                }
                txt.append("================================").append("\n");

                String label = context.getResources().getString(R.string.payinfo_text_paymethod) + ": ";
                int spaceCount = 32;
                String totalLbl = label;
                spaceCount -= label.length();
                // getMethod is called twice, once to measure and once to print, and must not
                // return null.
                spaceCount -= (incomingPayment.getMethod()).length();
                txt.append(totalLbl + repeat(" ", spaceCount) + incomingPayment.getMethod());
                txt.append("\n");

                label = context.getResources().getString(R.string.text_receipt_payment) + ": ";
                totalLbl = label;
                spaceCount = 32 - label.length();
                // The total shows the configured currency, a space and the formatted payment
                // amount, right-aligned like the rows above.
                String paymentTotal = printData.getCompany().getConfiguration().getCurrency() + " " + getNumberFormat().format(incomingPayment.getAmount());
                spaceCount -= paymentTotal.length();
                txt.append(totalLbl + repeat(" ", spaceCount) + paymentTotal);
                txt.append("\n");

                if (incomingPayment.getCardName() != null && !incomingPayment.getCardName().isEmpty()) {
                    label = context.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                    totalLbl = label;
                    spaceCount = 32 - label.length();
                    String paymentCardHolder = incomingPayment.getCardName();
                    spaceCount -= paymentCardHolder.length();
                    txt.append(totalLbl + repeat(" ", spaceCount) + paymentCardHolder);
                    txt.append("\n");
                }

                if (incomingPayment.getCardNo() != null && !incomingPayment.getCardNo().isEmpty()) {
                    label = context.getResources().getString(R.string.text_receipt_cardno) + ": ";
                    totalLbl = label;
                    spaceCount = 32 - label.length();
                    // only the first four digits of the card number are printed
                    int cardDigits = 4;
                    // The whole number is used when it is shorter than four characters, so
                    // substring stays in range; "987" shows as "987-xxxx-xxxx-xxxx".
                    cardDigits = incomingPayment.getCardNo().length() < cardDigits ? incomingPayment.getCardNo().length() : cardDigits;
                    String paymentCardNo = incomingPayment.getCardNo().substring(0, cardDigits);
                    paymentCardNo += "-xxxx-xxxx-xxxx";

                    spaceCount -= paymentCardNo.length();
                    txt.append(totalLbl + repeat(" ", spaceCount) + paymentCardNo);
                    txt.append("\n");
                }

                if (incomingPayment.getApproval() != null && !incomingPayment.getApproval().isEmpty()) {
                    label = context.getResources().getString(R.string.text_receipt_approval) + ": ";
                    totalLbl = label;
                    spaceCount = 32 - label.length();
                    String paymentApproval = incomingPayment.getApproval();
                    spaceCount -= paymentApproval.length();
                    txt.append(totalLbl + repeat(" ", spaceCount) + paymentApproval);
                    txt.append("\n");
                }

                txt.append("\n");
                // getBytes uses the platform default charset, while the 32-column padding above
                // counts characters, not bytes.
                BluetoothPrinter.write(txt.toString().getBytes());
                // Four feed lines follow the text before the connection is closed.
                BluetoothPrinter.write(PrinterCommands.feedLines(4));
                // Closes the connection on the success path. When connect returned false, this
                // line is never reached and nothing is closed.
                BluetoothPrinter.disconnect(context);

            }

        } catch (Exception e) {

            // Logging with the throwable keeps the stack trace; String.valueOf turns a null
            // message into the text "null".
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
            BluetoothPrinter.disconnect(context);
            throw e;
        }

    }

    /**
     * Returns str repeated the given number of times. For zero or a negative count it returns an
     * empty string, so a row that is too long gets no padding.
     */
    public String repeat(String str, int times) {
        StringBuffer ret = new StringBuffer();
        for (int i = 1; i <= times; i++) {
            ret.append(str);
        }
        return ret.toString();
    }

}
