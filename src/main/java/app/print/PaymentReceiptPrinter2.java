/*
 * Prints a payment receipt as 32-column text on a Bluetooth printer that accepts raw byte
 * commands. The constructor turns the company's decimal-place setting into the DecimalFormat used
 * for every amount. printReceipt connects to the device and can send a logo image first. It then
 * writes the company header, the payment dates and number, the customer, one row per paid invoice,
 * and the method, amount and card details. Each label-value row is padded to 32 characters with
 * repeatString, and the printer object is used up by that one printReceipt call.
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

import posprinter.BluetoothPrinter;
import posprinter.PrinterCommands;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class PaymentReceiptPrinter2 {
    private Context context;
    private DecimalFormat amountFormat;
    /**
     * SimpleDateFormat is not thread-safe, so each instance keeps its own pair, used only inside
     * printReceipt.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private IncomingPayment incomingPayment;
    /**
     * Source of the company details, logo path and currency; incomingPayment below is read from it
     * once in the constructor and reused for every payment field.
     */
    private PrintIncomingPayment payment;
    private BluetoothDevice device ;
    /**
     * Created in the constructor but connected only inside printReceipt, which closes it and then
     * sets it to null.
     */
    public BluetoothPrinter printer;
    public PaymentReceiptPrinter2(Context context, BluetoothDevice device, PrintIncomingPayment payment) {
        this.device = device;
        this.context = context;
        this.payment = payment;
        this.incomingPayment = payment.getIncomingPayment();
        printer = new BluetoothPrinter();
        // Stays 0 when the setting can't be converted, so amounts then print with no decimals;
        // with 0, DecimalFormat's default half-even rounding turns 1234.5 into 1,234 (under comma
        // grouping).
        Long amountDecimal = 0L;
        try {
            // A setting that fails to parse raises NumberFormatException, which is logged and
            // leaves the default of 0.
            amountDecimal = Long.valueOf(payment.getCompany().getConfiguration().getAmountDecimalNum());
        } catch (ClassCastException e) {
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException e) {
            Log.e(getClass().getName(), "parse error");
        }
        // Minimum and maximum are set equal so every amount shows exactly that many decimals; with
        // 2, 1234.5 prints as 1,234.50 in a locale with comma grouping.
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(amountDecimal.intValue());
        format.setMinimumFractionDigits(amountDecimal.intValue());
        setAmountFormat(format);
    }


    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    /**
     * Each instance prints once, because the printer is closed and set to null afterwards. An
     * exception anywhere in the body skips the rest of the receipt, is logged and reaches the
     * caller. close() still runs.
     */
    public void printReceipt() throws IOException {
        // A failed connection is only logged and the method returns normally, so the caller gets
        // no exception and no receipt.
        if(printer.connect( device)){
            try {
                printer.init();
                // The logo block runs only for a path that is neither null nor empty.
                if (payment.getPathImage() != null) {
                    if (!payment.getPathImage().isEmpty()) {
                        printer.sendCommand(PrinterCommands.IMAGE_START);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // ARGB_4444 halves the memory per pixel compared with ARGB_8888;
                        // inPurgeable and inInputShareable are deprecated hints that newer Android
                        // releases ignore.
                        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        options.inPurgeable = true;
                        options.inInputShareable = true;

                        // A missing file throws FileNotFoundException and aborts the whole
                        // receipt, while a file that exists but can't be decoded yields null and
                        // drops only the logo.
                        File imgFile = new  File(payment.getPathImage());
                        Bitmap originalImage;
                        // try-with-resources closes the stream as soon as decoding ends, before
                        // anything is sent to the printer.
                        try (FileInputStream fis = new FileInputStream(imgFile)) {
                            originalImage = BitmapFactory.decodeStream(fis, null, options);
                        }
                        printer.sendCommand(PrinterCommands.IMAGE_START);
                        // Without a decoded image the receipt prints without the logo.
                        if (originalImage != null) {
                            printer.printImage(originalImage);
                        }

                        // Recycling frees the bitmap's pixel memory right after printing, since
                        // the image is not kept.
                        if (originalImage != null && !originalImage.isRecycled()) {
                            originalImage.recycle();
                        }
                        printer.sendCommand(PrinterCommands.IMAGE_END);
                        printer.sendCommand(PrinterCommands.IMAGE_TRAILER);
                    }
                }
                printer.printLine( payment.getCompany().getName());
                // Address parts are joined with ", " only when present: "12 Main St", an empty
                // city and state "West" give "12 Main St, West"; with no street part the line
                // begins with ", ".
                StringBuilder addr = new StringBuilder();
                if (payment.getCompany().getAddress() != null && !payment.getCompany().getAddress().isEmpty()) {
                    addr.append(payment.getCompany().getAddress());
                }

                if (payment.getCompany().getCity() != null && !payment.getCompany().getCity().isEmpty()) {
                    addr.append(", ").append(payment.getCompany().getCity());
                }

                if (payment.getCompany().getState() != null && !payment.getCompany().getState().isEmpty()) {
                    addr.append(", ").append(payment.getCompany().getState());
                }

                if (payment.getCompany().getCountry() != null && !payment.getCompany().getCountry().isEmpty()) {
                    addr.append(", ").append(payment.getCompany().getCountry());
                }
                // Printed even when every part is missing, in which case the line is empty.
                printer.printLine( addr.toString());
                if (payment.getCompany().getPhone() != null && !payment.getCompany().getPhone().isEmpty()) {
                    printer.printLine( payment.getCompany().getPhone());
                }

                if (payment.getCompany().getEmail() != null && !payment.getCompany().getEmail().isEmpty()) {
                    printer.printLine( payment.getCompany().getEmail());
                }

                // 32 equals signs match the 32-column width that all padding below assumes.
                printer.printBytes("================================".getBytes());

                // The document date comes from the payment, while the transaction line is the
                // device's current time at printing.
                printer.printLine ( context.getResources().getString(R.string.text_receipt_date) + ": " + dateFormat.format(this.incomingPayment.getDocDate()));
                printer.printLine(context.getResources().getString(R.string.text_receipt_transaction) + ": " + timestampFormat.format(new Date()));
                printer.printLine(  context.getResources().getString(R.string.text_receipt_paymentno) + ": " + this.incomingPayment.getPaymentNo());
                printer.printBytes("================================".getBytes());

                // The whole customer block is skipped when there is no customer; unlike the
                // company address, this address also appends the postal code.
                if (this.incomingPayment.getCustomer() != null) {
                    Partner customer = this.incomingPayment.getCustomer();
                    printer.printLine(  context.getResources().getString(R.string.text_receipt_customer) + ": " + customer.getName() );
                    StringBuilder buff = new StringBuilder();
                    if (customer.getAddress() != null && !customer.getAddress().isEmpty()) {
                        buff.append(customer.getAddress());
                    }

                    if (customer.getCity() != null && !customer.getCity().isEmpty()) {
                        buff.append(", ").append(customer.getCity());
                    }

                    if (customer.getState() != null && !customer.getState().isEmpty()) {
                        buff.append(", ").append(customer.getState());
                    }

                    if (customer.getCountry() != null && !customer.getCountry().isEmpty()) {
                        buff.append(", ").append(customer.getCountry());
                    }

                    if (customer.getPostal() != null && !customer.getPostal().isEmpty()) {
                        buff.append(", ").append(customer.getPostal());
                    }
                    printer.printLine(  buff.toString());

                }

                printer.printBytes("================================".getBytes());

                // Invoice rows are numbered from 1 in the order getLines returns them.
                int i = 1;
                for (IncomingPaymentLine line : this.incomingPayment.getLines()) {
                    if (line.getStore() != null) {
                        printer.printLine( line.getStore().getName());
                    }

                    String invoiceNo = i + ". " + line.getInvNo();
                    i = i + 1;
                    // Invoice number left, amount right, in 32 columns: "1. INV-001" (10 chars)
                    // and "1,500.00" (8 chars) leave 14 spaces; when the two exceed 32, pad goes
                    // negative and no spaces are added.
                    int pad = 32 - invoiceNo.length();
                    String invoiceAmount = getAmountFormat().format(line.getAmount());
                    pad = pad - invoiceAmount.length();
                    String lineStr = invoiceNo + repeatString(" ", pad) + invoiceAmount;

                    // getBytes() encodes with the platform default charset.
                    printer.printBytes(lineStr.getBytes());
                }

                printer.printBytes("================================".getBytes());

                // Same label-left, value-right layout as the invoice rows; pad counts the spaces
                // between the two.
                String titlePaymentMethod = context.getResources().getString(R.string.payinfo_text_paymethod) + ": ";
                int pad = 32 - titlePaymentMethod.length();
                String paymentMethod = this.incomingPayment.getMethod();
                // getMethod() is used without a null check, so a null method throws here and ends
                // the receipt, unlike the card fields below, which are optional.
                pad = pad -  paymentMethod.length();

                String paymentMethodStr = titlePaymentMethod + repeatString(" ", pad) + paymentMethod;

                printer.printBytes(paymentMethodStr.getBytes());

                String amountTitle = context.getResources().getString(R.string.text_receipt_payment) + ": ";
                pad = 32 - amountTitle.length();
                // Currency code plus formatted amount form the value; "IDR" and 250000 with 2
                // decimals give "IDR 250,000.00", 14 characters.
                String paymentAmount =  payment.getCompany().getConfiguration().getCurrency() + " "+  getAmountFormat().format(this.incomingPayment.getAmount());
                pad = pad - paymentAmount.length();
                String labelWithPad = amountTitle + repeatString(" ", pad) +  paymentAmount;
                printer.printBytes(labelWithPad.getBytes());

                // Card holder, card number and approval rows each print only when their value is
                // non-null and non-empty.
                if (this.incomingPayment.getCardName() != null && !this.incomingPayment.getCardName().isEmpty()) {
                    String cardHoldernameLabel = context.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                    pad = 32 - cardHoldernameLabel.length();
                    String cardHolderName = this.incomingPayment.getCardName();
                    pad = pad - cardHolderName.length();
                    String cardHolderNameStr = cardHoldernameLabel + repeatString(" ", pad) + cardHolderName;
                    printer.printBytes(cardHolderNameStr.getBytes());
                }

                if (this.incomingPayment.getCardNo() != null && !this.incomingPayment.getCardNo().isEmpty()) {
                    String cardNumberLabel = context.getResources().getString(R.string.text_receipt_cardno) + ": ";
                    pad = 32 - cardNumberLabel.length();

                    // limit keeps substring in range for short numbers: "123" prints as
                    // "123-xxxx-xxxx-xxxx" and "1234567812345678" as "1234-xxxx-xxxx-xxxx".
                    int limit = this.incomingPayment.getCardNo().length() < 4 ? this.incomingPayment.getCardNo().length() : 4;
                    String cardNumber = this.incomingPayment.getCardNo().substring(0, limit) + "-xxxx-xxxx-xxxx";
                    pad = pad -  cardNumber.length();
                    String cardhNumberStr = cardNumberLabel + repeatString(" ", pad) + cardNumber;
                    printer.printBytes(cardhNumberStr.getBytes());
                }

                if (this.incomingPayment.getApproval() != null && !this.incomingPayment.getApproval().isEmpty()) {
                    String approvalLabel = context.getResources().getString(R.string.text_receipt_approval) + ": ";
                    pad = 32 - approvalLabel.length();
                    String approval = this.incomingPayment.getApproval();
                    pad = pad -  approval.length();
                    String approvalStr = approvalLabel + repeatString(" ", pad) + approval;
                    printer.printBytes(approvalStr.getBytes());
                }

                // Three empty lines follow the last row, then finish() ends the job before the
                // printer is closed.
                printer.printLine( "");
                printer.printLine("");
                printer.printLine("");
                printer.finish();
            }catch (Exception e){
                // String.valueOf turns a null exception message into "null" so the log call always
                // gets text.
                Log.e(getClass().getName(),String.valueOf(e.getMessage()));
                throw e;
            }finally {
                // Closing in finally releases the connection on success and on failure alike.
                printer.close();
                printer  = null;
            }
        }
        else {
            Log.e(getClass().getName(),"cannot connect to printer");
        }
    }

    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }

    /**
     * Appends pattern length times; zero or a negative length returns an empty string, so rows
     * wider than 32 characters get no padding and stay longer than 32.
     */
    public String repeatString(String pattern, int length) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i <= length; i++) {
            buffer.append(pattern);
        }
        return buffer.toString();
    }
}
