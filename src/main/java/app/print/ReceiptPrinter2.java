/*
 * Prints one payment receipt on a Bluetooth printer through the printer.service driver. The
 * constructor takes the payment out of the print data and fixes the number of decimals for
 * amounts. printReceipt connects and writes an optional logo, the company header, the dates and
 * payment number, the customer block, one numbered line per paid invoice and the payment details.
 * It then finishes and disconnects. Detail lines are padded to 48 characters and sent with
 * printBytes, while header lines go through printLine. Failures while printing are logged and
 * rethrown, and the connection is closed in a finally block, after which the instance has no
 * printer.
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

public class ReceiptPrinter2 {

    private BluetoothPrinter printer;
    private BluetoothDevice device;
    private Context context;
    /**
     * Read from printData once in the constructor. Every payment field on the receipt comes from
     * this object.
     */
    private IncomingPayment payment;
    private DecimalFormat amountFormat;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private PrintIncomingPayment printData;

    /**
     * printData, its company and the company configuration must be non-null, because only cast and
     * parse errors are caught here.
     */
    public ReceiptPrinter2(Context context, BluetoothDevice device, PrintIncomingPayment printData) {
        super();
        this.device = device;
        this.context = context;
        this.printData = printData;
        this.payment = printData.getIncomingPayment();
        printer = new BluetoothPrinter();
        // Stays 0 when the configured value fails to cast or parse, so amounts then print with no
        // fraction digits.
        Long amountDecimal = 0L;
        try {
            amountDecimal = (long) printData.getCompany().getConfiguration().getAmountDecimalNum();
        } catch (ClassCastException e) {
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException e) {
            Log.e(getClass().getName(), "parse error");
        }
        // Equal minimum and maximum fraction digits give a fixed number of decimals. For example,
        // 2 turns 7 into "7.00".
        DecimalFormat amountFormat = new DecimalFormat();
        amountFormat.setMaximumFractionDigits(amountDecimal.intValue());
        amountFormat.setMinimumFractionDigits(amountDecimal.intValue());
        setAmountFormat(amountFormat);
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    public void printReceipt() throws IOException {
        // When the connection fails, this method only logs and returns normally. PrintTask2 then
        // reports success.
        if (printer.connect(device)){

            try {
                // The printer is initialised before any command or text is sent.
                printer.initPrinter();

                if (printData.getPathImage() != null) {
                    if (!printData.getPathImage().isEmpty()) {
                        printer.sendCommand(PrinterCommands.BEFORE_IMAGE);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // ARGB_4444 stores two bytes per pixel instead of four, which lowers the
                        // memory the decoded logo takes.
                        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        File file = new File(printData.getPathImage());
                        // A missing file throws, the outer catch logs and rethrows it, and the
                        // rest of the receipt is skipped, though the connection is still closed
                        // below. decodeStream returns null when the file cannot be decoded.
                        Bitmap bitmap;
                        try (FileInputStream fileStream = new FileInputStream(file)) {
                            bitmap = BitmapFactory.decodeStream(fileStream, null, options);
                        }

                        printer.sendCommand(PrinterCommands.BEFORE_IMAGE);
                        // The null check covers an image that could not be decoded; the receipt
                        // then prints without the logo. Recycling frees the pixel memory once the
                        // image has been sent.
                        if (bitmap != null) {
                            printer.printImage(bitmap);
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }
                        // Both after-image commands are sent even when the bitmap was null and
                        // nothing was printed.
                        printer.sendCommand(PrinterCommands.AFTER_IMAGE);
                        printer.sendCommand(PrinterCommands.AFTER_IMAGE_RESET);
                    }

                }

                printer.printLine(printData.getCompany().getName());

                // Joins the non-empty company address parts with ", ". The street part has no
                // leading separator, so a missing street with city "Springfield" gives ",
                // Springfield".
                StringBuilder addressBuilder = new StringBuilder();
                if (printData.getCompany().getAddress() != null) {
                    if (!printData.getCompany().getAddress().isEmpty()) {
                        addressBuilder.append(printData.getCompany().getAddress());
                    }
                }
                if (printData.getCompany().getCity() != null) {
                    if (!printData.getCompany().getCity().isEmpty()) {
                        addressBuilder.append(", " );
                        addressBuilder.append(printData.getCompany().getCity());
                    }
                }
                if (printData.getCompany().getState() != null) {
                    if (!printData.getCompany().getState().isEmpty()) {
                        addressBuilder.append(", " );
                        addressBuilder.append(printData.getCompany().getState());
                    }
                }
                if (printData.getCompany().getCountry() != null) {
                    if (!printData.getCompany().getCountry().isEmpty()) {
                        addressBuilder.append(", " );
                        addressBuilder.append(printData.getCompany().getCountry());
                    }
                }
                printer.printLine(addressBuilder.toString());
                if (printData.getCompany().getPhone() != null) {
                    if (!printData.getCompany().getPhone().isEmpty()) {
                        printer.printLine(printData.getCompany().getPhone());
                    }
                }
                if (printData.getCompany().getEmail() != null) {
                    if (!printData.getCompany().getEmail().isEmpty()) {
                        printer.printLine(printData.getCompany().getEmail());
                    }
                }

                // The separators are 32 '=' characters, while the detail lines below are padded to
                // 48.
                printer.printBytes("================================".getBytes());

                // The receipt date is the payment's document date. The transaction stamp on the
                // next line is the time of printing.
                printer.printLine(context.getResources().getString(R.string.text_receipt_date) + ": " + dateFormat.format(payment.getDocDate()));
                printer.printLine(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()));
                printer.printLine(context.getResources().getString(R.string.text_receipt_paymentno) + ": " + payment.getPaymentNo());
                printer.printBytes("================================".getBytes());
                // Invoice lines are numbered from 1, going up by one per line, across all lines of
                // the payment.
                int i = 1;
                // The whole customer block is skipped when the payment has no customer. Unlike the
                // company address, the customer address also ends with the postal code.
                if (payment.getCustomer() != null){
                    Partner customer = payment.getCustomer();
                    printer.printLine(context.getResources().getString(R.string.text_receipt_customer) + ": " + customer.getName());

                    StringBuilder customerAddress = new StringBuilder();
                    if (customer.getAddress() != null) {
                        if (!customer.getAddress().isEmpty()) {
                            customerAddress.append(customer.getAddress());
                        }
                    }
                    if (customer.getCity() != null) {
                        if (!customer.getCity().isEmpty()) {
                            customerAddress.append(", " + customer.getCity());
                        }
                    }
                    if (customer.getState() != null) {
                        if (!customer.getState().isEmpty()) {
                            customerAddress.append(", " +customer.getState());
                        }
                    }
                    if (customer.getCountry() != null) {
                        if (!customer.getCountry().isEmpty()) {
                            customerAddress.append(", " +customer.getCountry());
                        }
                    }
                    if (customer.getPostal() != null) {
                        if (!customer.getPostal().isEmpty()) {
                            customerAddress.append(", " +customer.getPostal());
                        }
                    }

                    printer.printLine(customerAddress.toString());
                }
                printer.printBytes("================================".getBytes());
                for (IncomingPaymentLine payline : payment.getLines()){
                    // When a line has a store, its name is printed on its own line above the
                    // invoice line.
                    if (payline.getStore() != null){
                        printer.printLine(payline.getStore().getName());
                    }

                    StringBuilder line = new StringBuilder();
                    // Builds the prefix "n. invoice-no" and then right-aligns the amount to column
                    // 48. For example, "1. INV-0001" is 11 characters, so fill is 37, and "50.00"
                    // gets 32 spaces. Item amounts carry no currency.
                    line.append(i).append(". ").append(payline.getInvNo());
                    Integer fill = 48 - line.toString().length();
                    String cost = this.getAmountFormat().format(payline.getAmount());
                    cost = repeat(" ", fill-cost.length()) + cost;
                    line.append(cost);
                    printer.printBytes(line.toString().getBytes());
                    i = i+1;
                }
                printer.printBytes("================================".getBytes());
                String text = context.getResources().getString(R.string.payinfo_text_paymethod) + ": ";
                // The payment method must be non-null. It is right-aligned at column 48; for
                // example, an 8-character label with "Cash" gets 36 spaces.
                Integer fill = 48 - text.length() - payment.getMethod().length();
                text = text + repeat(" ", fill) + payment.getMethod();
                printer.printBytes(text.getBytes());
                text = context.getResources().getString(R.string.text_receipt_payment) + ": ";
                fill = 48 - text.length();
                // The payment amount carries the currency and is padded so it ends at column 48.
                // For example, after a 9-character label, "USD 50.00" gets 30 spaces.
                String amountText = printData.getCompany().getConfiguration().getCurrency() + " " + this.getAmountFormat().format(payment.getAmount());
                amountText = repeat(" ", fill - amountText.length()) + amountText;
                text = text + amountText;
                printer.printBytes(text.getBytes());
                if (payment.getCardName() != null) {
                    if (!payment.getCardName().isEmpty()) {
                        text = context.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                        fill = 48 - text.length();
                        amountText = payment.getCardName();
                        amountText = repeat(" ", fill - amountText.length()) + amountText;
                        text = text + amountText;
                        printer.printBytes(text.getBytes());
                    }
                }
                if (payment.getCardNo() != null) {
                    if (!payment.getCardNo().isEmpty()) {
                        text = context.getResources().getString(R.string.text_receipt_cardno) + ": ";
                        fill = 48 - text.length();
                        // Keeps at most the first four characters of the card number and appends a
                        // fixed mask. So "12" becomes "12-xxxx-xxxx-xxxx", and a longer number
                        // shows only its first four characters.
                        int cardDigits = payment.getCardNo().length() < 4 ? payment.getCardNo().length() : 4;
                        amountText = payment.getCardNo().substring(0,cardDigits) + "-xxxx-xxxx-xxxx";
                        amountText = repeat(" ", fill - amountText.length()) + amountText;
                        text = text + amountText;
                        printer.printBytes(text.getBytes());
                    }
                }
                if (payment.getApproval() != null) {
                    if (!payment.getApproval().isEmpty()) {
                        text = context.getResources().getString(R.string.text_receipt_approval) + ": ";
                        // The approval code is right-aligned the same way as the method line, with
                        // the label at the left.
                        fill = 48 - text.length() - payment.getApproval().length();
                        text = text + repeat(" ", fill) + payment.getApproval();
                        printer.printBytes(text.getBytes());
                    }
                }
                // Two empty lines follow the details, and finish closes out the job before the
                // disconnect.
                printer.printLine("");
                printer.printLine("");
                printer.finish();

            }
            catch(Exception ex){
                // The error is rethrown so PrintTask2 returns 1 and shows its failure toast.
                Log.e(getClass().getName(),String.valueOf(ex.getMessage()) );
                throw ex;
            }
            finally{
                // Runs whether printing succeeded or threw. Clearing printer makes this instance
                // unable to print again.
                printer.disconnect();
                printer = null;
            }
        }
        else{
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }


    /**
     * Returns chara repeated the given number of times. Zero or a negative count returns an empty
     * string, so text wider than 48 columns is sent unpadded instead of failing.
     */
    public String repeat(String chara, int times){
        final StringBuffer buff = new StringBuffer();

        for(int i=1; i <= times; i++)
            buff.append(chara);

        return buff.toString();
    }




}
