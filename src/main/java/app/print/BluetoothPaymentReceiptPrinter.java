/*
 * Prints one incoming-payment receipt to a Bluetooth printer, laying every line out for a width of
 * 32 characters. The constructor turns the company's configured number of amount decimals into a
 * DecimalFormat. print() connects to the given device and sends, in order, an optional logo, the
 * company header, the document date, print time and payment number, the customer block, one
 * numbered row per payment line, and the method, amount and optional card and approval rows.
 * Two-column rows are built by padding with repeat() so the right-hand value ends at column 32.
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

import bluetooth.BluetoothPrinter;
import bluetooth.PrinterCommands;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class BluetoothPaymentReceiptPrinter {

    private BluetoothDevice device;
    private BluetoothPrinter printer;
    private Context context;
    private PrintIncomingPayment printData;
    private IncomingPayment incomingPayment;
    /**
     * Built by the constructor with a fixed number of fraction digits, and read through
     * getFormat() for line and payment amounts.
     */
    private DecimalFormat format;

    /**
     * Formats the payment's document date to the day; timestampFormat below stamps the receipt
     * with the device time at printing.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * printData must be non-null and have a company with a configuration, because these are
     * dereferenced here outside the try block.
     */
    public BluetoothPaymentReceiptPrinter(Context context, BluetoothDevice device, PrintIncomingPayment printData) {
        this.device = device;
        this.context = context;
        this.printData = printData;
        this.incomingPayment = printData.getIncomingPayment();
        this.printer = new BluetoothPrinter();

        // Stays 0 when the configured value cannot be converted; the failure is only logged, and
        // amounts then print with no fraction digits.
        Long amountDecimal = 0L;
        try {
            amountDecimal = Long.valueOf(printData.getCompany().getConfiguration().getAmountDecimalNum());
        } catch (ClassCastException e) {
            Log.e(this.getClass().getName(), "casting error");
        } catch (NumberFormatException e) {
            Log.e(this.getClass().getName(), "parse error");
        }

        // Minimum and maximum fraction digits are set to the same count, so every amount shows
        // exactly that many; with 2, 12.5 formats as 12.50 and 3 as 3.00, using the default
        // locale's symbols.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(amountDecimal.intValue());
        df.setMinimumFractionDigits(amountDecimal.intValue());
        this.setFormat(df);

    }

    public DecimalFormat getFormat() {
        return format;
    }

    /**
     * Any exception after connecting is logged and stops printing early, but disconnect still runs
     * before it reaches the caller. The printer field is then set to null, so each instance prints
     * once.
     */
    public void print() throws IOException {
        boolean connect = false;
        // A false result means nothing was sent; print() then only logs and returns normally,
        // without throwing, and leaves the printer field set.
        connect = printer.connect(device);
        if (connect == true) {
            try {
                this.printer.initialize();
                this.printer.printLine("");
                /*logo*/
                if (printData.getPathImage() != null && !printData.getPathImage().isEmpty()) {
                    // A non-empty path is enough to enter this block; if the file cannot be
                    // opened, FileInputStream throws an IOException that aborts the whole receipt
                    // before the header.
                    this.printer.sendCommand(PrinterCommands.IMAGE_MODE);

                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_4444 asks for 2 bytes per pixel instead of the default 4, lowering the
                    // memory the logo bitmap needs.
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    options.inPurgeable = true;
                    options.inInputShareable = true;

                    final File file = new File(printData.getPathImage());
                    final Bitmap photo;
                    // The stream is closed as soon as decoding ends, before any image data reaches
                    // the printer.
                    try (FileInputStream photoStream = new FileInputStream(file)) {
                        photo = BitmapFactory.decodeStream(photoStream, null, options);
                    }
                    this.printer.sendCommand(PrinterCommands.IMAGE_MODE);
                    // decodeStream returns null for a file that is not an image; the receipt then
                    // prints without the logo.
                    if (photo != null) {
                        this.printer.printImage(photo);
                        // The bitmap is used only for this one printImage call, so its pixel
                        // memory is released right away.
                        if (!photo.isRecycled()) {
                            photo.recycle();
                        }
                    }

                    this.printer.sendCommand(PrinterCommands.FEED_AFTER_IMAGE);
                    // Text mode is restored after the post-image feed so the header lines below
                    // print as text.
                    this.printer.sendCommand(PrinterCommands.TEXT_MODE);
                }
                /*end of logo*/
                this.printer.printLine(printData.getCompany().getName());
                // Parts are joined with ', ' and null or empty ones are skipped; a missing street
                // still leaves the leading separator, so a city of Springfield alone prints as ',
                // Springfield', and with no parts an empty line is still printed.
                StringBuilder address = new StringBuilder();
                if (printData.getCompany().getAddress() != null && !printData.getCompany().getAddress().isEmpty()) {
                    address.append(printData.getCompany().getAddress());
                }
                if (printData.getCompany().getCity() != null && !printData.getCompany().getCity().isEmpty()) {
                    address.append(", " + printData.getCompany().getCity());
                }
                if (printData.getCompany().getState() != null && !printData.getCompany().getState().isEmpty()) {
                    address.append(", " + printData.getCompany().getState());
                }
                if (printData.getCompany().getCountry() != null && !printData.getCompany().getCountry().isEmpty()) {
                    address.append(", " + printData.getCompany().getCountry());
                }
                this.printer.printLine(address.toString());
                // Phone and email each get a line only when present, unlike the address line
                // above, which is always printed.
                if (printData.getCompany().getPhone() != null && !printData.getCompany().getPhone().isEmpty()) {
                    this.printer.printLine(printData.getCompany().getPhone());
                }
                if (printData.getCompany().getEmail() != null && !printData.getCompany().getEmail().isEmpty()) {
                    this.printer.printLine(printData.getCompany().getEmail());
                }
                this.printer.printBytes("================================".getBytes());

                // getDocDate() must be non-null for the formatter; the next line uses the current
                // time, not a stored value.
                this.printer.printLine(context.getResources().getString(R.string.text_receipt_date) + ": " + dateFormat.format(incomingPayment.getDocDate()));
                this.printer.printLine(context.getResources().getString(R.string.text_receipt_transaction) + ": " + timestampFormat.format(new Date()));
                this.printer.printLine(context.getResources().getString(R.string.text_receipt_paymentno) + ": " + incomingPayment.getPaymentNo());
                this.printer.printBytes("================================".getBytes());

                // The whole customer block is skipped when there is no customer; unlike the
                // company address, the postal code is included here.
                if (incomingPayment.getCustomer() != null) {
                    Partner cust = incomingPayment.getCustomer();
                    this.printer.printLine(context.getResources().getString(R.string.text_receipt_customer) + ": " + cust.getName());
                    StringBuilder addr = new StringBuilder();
                    if (cust.getAddress() != null && !cust.getAddress().isEmpty()) {
                        addr.append(cust.getAddress());
                    }
                    if (cust.getCity() != null && !cust.getCity().isEmpty()) {
                        addr.append(", " + cust.getCity());
                    }
                    if (cust.getState() != null && !cust.getState().isEmpty()) {
                        addr.append(", " + cust.getState());
                    }
                    if (cust.getCountry() != null && !cust.getCountry().isEmpty()) {
                        addr.append(", " + cust.getCountry());
                    }
                    if (cust.getPostal() != null && !cust.getPostal().isEmpty()) {
                        addr.append(", " + cust.getPostal());
                    }
                    this.printer.printLine(addr.toString());
                }

                this.printer.printBytes("================================".getBytes());
                int i = 1;
                // Rows are numbered from 1 in list order; getLines() must be non-null.
                for (IncomingPaymentLine line : incomingPayment.getLines()) {
                    if (line.getStore() != null) {
                        this.printer.printLine(line.getStore().getName());
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append(i++ + ". " + line.getInvNo());
                    int len = sb.length();
                    String amount = getFormat().format(line.getAmount());
                    // Padding puts the amount's last character at column 32: '1. INV001' (9 chars)
                    // with '150.00' (6) gets 32 - 9 - 6 = 17 spaces. When text and amount together
                    // exceed 32, repeat gets a negative count, adds nothing, and the row runs past
                    // the width.
                    int space = 32 - len;
                    sb.append(repeat(" ", space - amount.length()));
                    sb.append(amount);

                    this.printer.printBytes(sb.toString().getBytes());

                }

                this.printer.printBytes("================================".getBytes());

                StringBuilder paymethod = new StringBuilder();
                paymethod.append(context.getResources().getString(R.string.payinfo_text_paymethod) + ": ");
                // getMethod() must be non-null, since its length sizes the gap between the label
                // and the method.
                paymethod.append(repeat(" ", 32 - paymethod.length() - incomingPayment.getMethod().length()));
                paymethod.append(incomingPayment.getMethod());

                this.printer.printBytes(paymethod.toString().getBytes());


                StringBuilder paybal = new StringBuilder();
                paybal.append(context.getResources().getString(R.string.text_receipt_payment) + ": ");

                // The currency and formatted amount are built apart so their combined length can
                // size the gap; 'USD 75.00' is 9 characters.
                StringBuilder payamount = new StringBuilder();
                payamount.append(printData.getCompany().getConfiguration().getCurrency() + " ");
                payamount.append(getFormat().format(incomingPayment.getAmount()));

                paybal.append(repeat(" ", 32 - paybal.length() - payamount.length()));
                paybal.append(payamount);

                this.printer.printBytes(paybal.toString().getBytes());


                if (incomingPayment.getCardName() != null && !incomingPayment.getCardName().isEmpty()) {
                    StringBuilder holder = new StringBuilder();
                    holder.append(context.getResources().getString(R.string.text_receipt_cardholder) + ": ");
                    holder.append(repeat(" ", 32 - holder.length() - incomingPayment.getCardName().length()));
                    holder.append(incomingPayment.getCardName());

                    this.printer.printBytes(holder.toString().getBytes());
                }

                if (incomingPayment.getCardNo() != null && !incomingPayment.getCardNo().isEmpty()) {
                    StringBuilder card = new StringBuilder();
                    card.append(context.getResources().getString(R.string.text_receipt_cardno) + ": ");
                    StringBuilder maskedCard = new StringBuilder();
                    // Only the first four characters of the card number are kept, or all of them
                    // if it is shorter, followed by a fixed mask: '4111222233334444' prints as
                    // '4111-xxxx-xxxx-xxxx' and '12' as '12-xxxx-xxxx-xxxx'.
                    int offset = 4;
                    if (incomingPayment.getCardNo().length() < offset) {
                        offset = incomingPayment.getCardNo().length();
                    }
                    maskedCard.append(incomingPayment.getCardNo().substring(0, offset) + "-");
                    maskedCard.append("xxxx-xxxx-xxxx");
                    card.append(repeat(" ", 32 - card.length() - maskedCard.length()));
                    card.append(maskedCard);

                    this.printer.printBytes(card.toString().getBytes());
                }

                // The approval row appears only when an approval code is present, right-aligned
                // like the card rows.
                if (incomingPayment.getApproval() != null && !incomingPayment.getApproval().isEmpty()) {
                    StringBuilder approval = new StringBuilder();
                    approval.append(context.getResources().getString(R.string.text_receipt_approval) + ": ");
                    approval.append(repeat(" ", 32 - approval.length() - incomingPayment.getApproval().length()));
                    approval.append(incomingPayment.getApproval());

                    this.printer.printBytes(approval.toString().getBytes());
                }

                this.printer.printLine("");
                this.printer.printLine("");
                this.printer.printLine("");
                // finish runs only when every row was sent; on an exception the finally block
                // disconnects without it.
                this.printer.finish();
            } catch (Exception e) {
                // String.valueOf turns a null message into the text 'null', so the log call always
                // gets a non-null string.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
                // Java's precise rethrow allows rethrowing from a catch of Exception here because
                // the try body can throw only IOException or unchecked exceptions.
                throw e;
            } finally {
                this.printer.disconnect();
                this.printer = null;
            }
        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    public void setFormat(DecimalFormat format) {
        this.format = format;
    }

    /**
     * Appends s count times; a count of zero or less returns an empty string, which is how
     * overlong rows end up unpadded instead of failing.
     */
    public String repeat(String s, int count) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i <= count; i++) {
            buffer.append(s);
        }
        return buffer.toString();
    }

}
