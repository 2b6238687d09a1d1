/*
 * Prints the same incoming-payment receipt layout as a single copy through a BxlService job over
 * Bluetooth. The constructor creates the job and builds the amount formatter from the company's
 * configured decimal count. printReceipt connects, then sends the optional image, company header,
 * dates and payment number, optional customer block, invoice rows and payment details, each
 * followed by lineFeed. Once connected, it calls getStatus and drops the job whether or not the
 * rows succeed. Columns are right-aligned to 32 characters with repeat.
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireap_fin.model.IncomingPayment;
import com.rallalin.ireap_fin.model.IncomingPaymentLine;
import com.rallalin.ireap_fin.model.Partner;
import com.rallalin.ireap_fin.model.PrintIncomingPayment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import printer.service.BxlService;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class SdkReceiptPrinter {

    /**
     * Fixed to the configured number of fraction digits; with 0, 99.5 prints as 100 under
     * half-even rounding.
     */
    private DecimalFormat amountFormat;
    private Context context;
    private PrintIncomingPayment printData;
    private IncomingPayment incomingPayment;
    /**
     * These formatters belong to this instance and are not thread-safe, so one instance should
     * print from one thread at a time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Each instance has its own job, cleared after its print. Construct a new SdkReceiptPrinter
     * before each print.
     */
    BxlService printerJob;


    /**
     * A decimal count that fails conversion is logged and falls back to 0 fraction digits. The
     * printer connection is opened later, in printReceipt, not here.
     */
    public SdkReceiptPrinter(Context context, PrintIncomingPayment data) {
        this.printData = data;
        this.incomingPayment = data.getIncomingPayment();
        this.context = context;
        printerJob = new BxlService();

        Long amountDecimalNum = 0L;
        try {
            amountDecimalNum = Long.valueOf( data.getCompany().getConfiguration().getAmountDecimalNum() );
        } catch (ClassCastException ex1 ) {
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException ex2) {
            Log.e(getClass().getName(), "parse error");
        }

        // Equal minimum and maximum fix the fraction digits: with 2, 5 becomes 5.00 and 5.456
        // becomes 5.46.
        DecimalFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(amountDecimalNum.intValue());
        formatter.setMinimumFractionDigits(amountDecimalNum.intValue());
        setAmountFormat(formatter);
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    /**
     * Returns nothing to the caller: a failed connection is only logged, and a failure while
     * sending rows is logged and rethrown.
     */
    public void printReceipt() {

        int rtn = printerJob.connectBluetooth();
        if ( rtn == 0 ) {
            String text;
            // Any exception, including a null field read while building a row, skips the remaining
            // rows and is logged and passed on. The status call and reset after the block still
            // run.
            try {

                // A null or empty path skips both the image and its feed.
                if (printData.getPathImage() != null && !printData.getPathImage().isEmpty()) {
                    printerJob.printBitmap(  printData.getPathImage(), 0, 1, 1);
                    printerJob.lineFeed(1);
                }

                printerJob.printTextDefault(printData.getCompany().getName(), 0, 0, 0);
                printerJob.lineFeed(1);
                // Joins the non-empty company address parts with ", ": address A, empty city,
                // state S and country N give "A, S, N". An all-empty address still sends a blank
                // row.
                StringBuilder lineBuilder =  new StringBuilder();
                if (printData.getCompany().getAddress() != null && !printData.getCompany().getAddress().isEmpty())
                    lineBuilder.append(printData.getCompany().getAddress());
                if(printData.getCompany().getCity() != null && !printData.getCompany().getCity().isEmpty())
                    lineBuilder.append(", " + printData.getCompany().getCity());
                if(printData.getCompany().getState() != null && !printData.getCompany().getState().isEmpty())
                    lineBuilder.append(", " + printData.getCompany().getState());
                if(printData.getCompany().getCountry() != null && !printData.getCompany().getCountry().isEmpty())
                    lineBuilder.append(", " + printData.getCompany().getCountry());
                printerJob.printTextDefault(lineBuilder.toString(), 0, 0, 0);
                printerJob.lineFeed(1);
                if(printData.getCompany().getPhone() != null && !printData.getCompany().getPhone().isEmpty())
                {
                    printerJob.printTextDefault(printData.getCompany().getPhone(), 0, 0, 0);
                    printerJob.lineFeed(1);
                }
                if(printData.getCompany().getEmail() != null && !printData.getCompany().getEmail().isEmpty())
                {
                    printerJob.printTextDefault(printData.getCompany().getEmail(), 0, 0, 0);
                    printerJob.lineFeed(1);
                }
                printerJob.printTextDefault("================================", 0, 0, 0);
                printerJob.lineFeed(1);

                // The document date comes from the payment; the transaction time is the device
                // clock when this row is built.
                printerJob.printTextDefault(context.getResources().getString(R.string.text_receipt_date) + ": " + dateFormat.format(incomingPayment.getDocDate()), 0, 0, 0);
                printerJob.lineFeed(1);
                printerJob.printTextDefault(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()), 0, 0, 0);
                printerJob.lineFeed(1);

                printerJob.printTextDefault(context.getResources().getString(R.string.text_receipt_paymentno) + ": " + incomingPayment.getPaymentNo(), 0, 0, 0);
                printerJob.lineFeed(1);
                printerJob.printTextDefault("================================", 0, 0, 0);
                printerJob.lineFeed(1);

                // Printed only when a customer is set; unlike the company header, the customer
                // address includes the postal code.
                if (incomingPayment.getCustomer() != null) {
                    Partner partner = incomingPayment.getCustomer();
                    printerJob.printTextDefault(context.getResources().getString(R.string.text_receipt_customer) + ": " + partner.getName(), 0, 0, 0);
                    printerJob.lineFeed(1);
                    lineBuilder =  new StringBuilder();
                    if (partner.getAddress() != null && !partner.getAddress().isEmpty())
                        lineBuilder.append(partner.getAddress());
                    if(partner.getCity() != null && !partner.getCity().isEmpty())
                        lineBuilder.append(", " + partner.getCity());
                    if(partner.getState() != null && !partner.getState().isEmpty())
                        lineBuilder.append(", " + partner.getState());
                    if(partner.getCountry() != null && !partner.getCountry().isEmpty())
                        lineBuilder.append(", " + partner.getCountry());
                    if(partner.getPostal() != null && !partner.getPostal().isEmpty())
                        lineBuilder.append(", " + partner.getPostal());
                    printerJob.printTextDefault(lineBuilder.toString(), 0, 0, 0);
                    printerJob.lineFeed(1);
                }
                printerJob.printTextDefault("================================", 0, 0, 0);
                printerJob.lineFeed(1);

                int count = 1;
                for (IncomingPaymentLine line : incomingPayment.getLines()) {
                    if (line.getStore() != null) {
                        printerJob.printTextDefault(line.getStore().getName(), 0, 0, 0);
                        printerJob.lineFeed(1);
                    }

                    text = count + ". " + line.getInvNo();
                    // Rows are padded to 32 characters, the width of the "=" separator rows: "1.
                    // INV-7" (8) and "150.00" (6) get 32 - 8 - 6 = 18 spaces. Rows that are
                    // already too long get no padding, because repeat ignores negative counts.
                    int printLen = 32;
                    int spaceLen = printLen - text.length();
                    String lineAmt = getAmountFormat().format(line.getAmount());
                    text += repeat(" ", spaceLen - lineAmt.length());
                    text += lineAmt;
                    printerJob.printTextDefault(text, 0, 0, 0);
                    printerJob.lineFeed(1);
                    ++count;

                }
                printerJob.printTextDefault("================================", 0, 0, 0);
                printerJob.lineFeed(1);

                // The summary rows share the same 32-character layout: label, padding, then the
                // value at the right edge.
                int printLen = 32, spaceLen;
                text = context.getResources().getString(R.string.payinfo_text_paymethod) + ": ";
                spaceLen = printLen - text.length();
                // A null payment method throws a NullPointerException here, which the catch below
                // logs and rethrows.
                spaceLen -= incomingPayment.getMethod().length();
                text += repeat(" ", spaceLen);
                text += incomingPayment.getMethod();
                printerJob.printTextDefault(text, 0, 0, 0);
                printerJob.lineFeed(1);

                text = context.getResources().getString(R.string.text_receipt_payment) + ": ";
                spaceLen = printLen - text.length();
                // The currency and the amount are measured together: a 9-character label with "USD
                // 1,000.00" (12) gets 32 - 9 - 12 = 11 spaces.
                String paymentAmount = printData.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(incomingPayment.getAmount());
                spaceLen -= paymentAmount.length();
                text += repeat(" ", spaceLen);
                text += paymentAmount;
                printerJob.printTextDefault(text, 0, 0, 0);
                printerJob.lineFeed(1);

                if (incomingPayment.getCardName() != null && !incomingPayment.getCardName().isEmpty()) {
                    text = context.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                    spaceLen = printLen - text.length();
                    spaceLen -= incomingPayment.getCardName().length();
                    text += repeat(" ", spaceLen);
                    text += incomingPayment.getCardName();
                    printerJob.printTextDefault(text, 0, 0, 0);
                    printerJob.lineFeed(1);
                }
                if (incomingPayment.getCardNo() != null && !incomingPayment.getCardNo().isEmpty()) {
                    text = context.getResources().getString(R.string.text_receipt_cardno) + ": ";
                    spaceLen = printLen - text.length();

                    // Shows at most the first four characters and then a fixed mask, e.g.
                    // "1234567890123456" becomes "1234-xxxx-xxxx-xxxx". Capping at the length
                    // keeps substring valid for numbers shorter than four.
                    int lastIndex = 4;
                    if (incomingPayment.getCardNo().length() < 4)
                        lastIndex = incomingPayment.getCardNo().length();

                    String cardNoStr = incomingPayment.getCardNo().substring( 0, lastIndex );
                    cardNoStr += "-xxxx-xxxx-xxxx";
                    spaceLen -= cardNoStr.length();
                    text += repeat(" ", spaceLen);
                    text += cardNoStr;
                    printerJob.printTextDefault(text, 0, 0, 0);
                    printerJob.lineFeed(1);
                }
                if (incomingPayment.getApproval() != null && !incomingPayment.getApproval().isEmpty()) {
                    text = context.getResources().getString(R.string.text_receipt_approval) + ": ";
                    spaceLen = printLen - text.length();
                    spaceLen -= incomingPayment.getApproval().length();
                    text += repeat(" ", spaceLen);
                    text += incomingPayment.getApproval();
                    printerJob.printTextDefault(text, 0, 0, 0);
                    printerJob.lineFeed(1);
                }

                // Ends the receipt with a feed, a single-space row and a further two-step feed
                // after the last detail row.
                printerJob.lineFeed(1);
                printerJob.printTextDefault(" ", 0, 0, 0);
                printerJob.lineFeed(2);
            }
            catch( Exception ex ) {
                Log.e( getClass().getName(), String.valueOf(ex.getMessage()) );
                throw ex;
            }
            finally {
                // This runs whether or not the rows failed; the status call ends in a disconnect.
                // After printerJob is set to null, any further printReceipt call on this instance
                // fails at connectBluetooth.
                printerJob.getStatus();
                printerJob = null;
            }
        } else {
            // Only this branch leaves printerJob set, so the same instance can call printReceipt
            // again after a failed connection.
            Log.e( getClass().getName(), "cannot connect to printer" );
        }
    }

    /**
     * Replaces the formatter used for every amount printed afterwards.
     */
    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }

    /**
     * Appends string the given number of times, so repeat(" ", 2) gives two spaces. Zero or a
     * negative count yields an empty string, so an overlong row keeps its text unpadded.
     */
    public String repeat(String string, int times)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i=1; i<=times; i++)
            buffer.append(string);
        return buffer.toString();

    }

}
