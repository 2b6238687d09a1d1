/*
 * Writes an incoming-payment receipt through a Printer2 connection with a line width of 48
 * characters. It prints the company header, the document date, print time and payment number, the
 * customer block, numbered payment lines, and the method, amount and optional card and approval
 * rows. print() opens the connection, runs printReceipt and disconnects in a finally block. It
 * returns 0 when connect() returned 0 and 1 otherwise, while exceptions from printReceipt
 * propagate after the disconnect. Two-column rows are right-aligned by padding with repeat().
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

import printing.Printer2;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class PaymentReceiptPrinter5 {

    /**
     * Supplied by the caller, not created here; print() connects it before printReceipt and
     * disconnects it afterwards.
     */
    private Printer2 printer;
    private Context context;
    private PrintIncomingPayment printData;
    private IncomingPayment incomingPayment;
    private DecimalFormat format;

    /**
     * Written once at the start of printReceipt, before any text.
     */
    byte[] alignLeft = {0x1B, 'a', 0x00};
    byte[] alignCenter = {0x1B, 'a', 0x01};
    byte[] alignRight = {0x1B, 'a', 0x02};

    private boolean flag = false;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private DecimalFormat amountFormat = new DecimalFormat("##.##");

    /**
     * printData must be non-null with a company and configuration, both dereferenced here outside
     * the try block.
     */
    public PaymentReceiptPrinter5(Printer2 printer, Context context, PrintIncomingPayment printData) {
        this.printer = printer;
        this.context = context;
        this.printData = printData;
        this.incomingPayment = printData.getIncomingPayment();

        // If the configured decimal count cannot be converted, the failure is only logged and this
        // stays 0, giving amounts no fraction digits.
        Long amountDecimal = 0L;
        try {
            amountDecimal = Long.valueOf(printData.getCompany().getConfiguration().getAmountDecimalNum());
        } catch (ClassCastException e) {
            Log.e(this.getClass().getName(), "casting error");
        } catch (NumberFormatException e) {
            Log.e(this.getClass().getName(), "parse error");
        }

        // Minimum and maximum fraction digits are equal, so every amount shows exactly that many
        // decimals; with 2, 8 prints as 8.00.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(amountDecimal.intValue());
        df.setMinimumFractionDigits(amountDecimal.intValue());
        this.setFormat(df);
    }

    public DecimalFormat getFormat() {
        return format;
    }

    public int print() {
        int result = 0;
        // Any non-zero result counts as failure: nothing is printed, disconnect is not called, and
        // 1 is returned.
        result = printer.connect();
        if (result == 0) {
            try {
                // An exception from printReceipt still passes through the finally block, so the
                // printer is disconnected before the exception reaches the caller, and no result
                // value is returned.
                printReceipt();
            } finally {
                printer.disconnect();
            }
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Expects printer to be connected already, as print() arranges; every text entry is followed
     * by lineFeed(4) except the last one.
     */
    public void printReceipt() {
        printer.lineFeed(4);
        printer.setFont(10, 1);
        printer.write(alignLeft);
        // the logo image is not printed by this printer
        if (printData.getPathImage() != null && !printData.getPathImage().isEmpty()) {

        }
        printer.printText(printData.getCompany().getName());
        printer.lineFeed(4);

        // Non-empty parts are joined with ', '; when the street is missing the line begins with
        // the separator, and with no parts an empty entry is still printed.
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
        printer.printText(address.toString());
        printer.lineFeed(4);

        if (printData.getCompany().getPhone() != null && !printData.getCompany().getPhone().isEmpty()) {
            printer.printText(printData.getCompany().getPhone());
            printer.lineFeed(4);
        }
        if (printData.getCompany().getEmail() != null && !printData.getCompany().getEmail().isEmpty()) {
            printer.printText(printData.getCompany().getEmail());
            printer.lineFeed(4);
        }
        // 48 '=' characters, the same width the padded rows below are sized to.
        printer.printText("================================================");
        printer.lineFeed(4);

        // getDocDate() must be non-null; the transaction line after it shows the device time at
        // printing, not a stored date.
        printer.printText(context.getResources().getString(R.string.text_receipt_date) + ": " + dateFormat.format(incomingPayment.getDocDate()));
        printer.lineFeed(4);
        printer.printText(context.getResources().getString(R.string.text_receipt_transaction) + ": " + timestampFormat.format(new Date()));
        printer.lineFeed(4);
        printer.printText(context.getResources().getString(R.string.text_receipt_paymentno) + ": " + incomingPayment.getPaymentNo());
        printer.lineFeed(4);
        printer.printText("================================================");
        printer.lineFeed(4);

        // Skipped entirely without a customer; unlike the company address, this one includes the
        // postal code.
        if (incomingPayment.getCustomer() != null) {
            Partner cust = incomingPayment.getCustomer();
            printer.printText(context.getResources().getString(R.string.text_receipt_customer) + ": " + cust.getName());
            printer.lineFeed(4);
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
            printer.printText(addr.toString());
            printer.lineFeed(4);
        }
        printer.printText("================================================");
        printer.lineFeed(4);
        int i = 1;
        // Numbered from 1 in list order; getLines() must be non-null.
        for (IncomingPaymentLine line : incomingPayment.getLines()) {
            if (line.getStore() != null) {
                printer.printText(line.getStore().getName());
                printer.lineFeed(4);
            }
            StringBuilder sb = new StringBuilder();
            sb.append(i++ + ". " + line.getInvNo());
            int len = sb.length();
            String amount = getFormat().format(line.getAmount());
            // Right-aligns the amount at column 48: '1. INV001' (9 chars) with '150.00' (6) gets
            // 48 - 9 - 6 = 33 spaces. If text and amount together exceed 48, repeat adds nothing
            // and the row overruns the width.
            int space = 48 - len;
            sb.append(repeat(" ", space - amount.length()));
            sb.append(amount);

            printer.printText(sb.toString());
            printer.lineFeed(4);
        }

        printer.printText("================================================");
        printer.lineFeed(4);

        StringBuilder paymethod = new StringBuilder();
        paymethod.append(context.getResources().getString(R.string.payinfo_text_paymethod) + ": ");
        // getMethod() must be non-null, since its length sizes the gap.
        paymethod.append(repeat(" ", 48 - paymethod.length() - incomingPayment.getMethod().length()));
        paymethod.append(incomingPayment.getMethod());

        printer.printText(paymethod.toString());
        printer.lineFeed(4);

        StringBuilder paybal = new StringBuilder();
        paybal.append(context.getResources().getString(R.string.text_receipt_payment) + ": ");

        // Built separately so the currency plus formatted amount can be measured before padding;
        // 'USD 75.00' (9 chars) after a 9-character label gets 30 spaces.
        StringBuilder payamount = new StringBuilder();
        payamount.append(printData.getCompany().getConfiguration().getCurrency() + " ");
        payamount.append(getFormat().format(incomingPayment.getAmount()));

        paybal.append(repeat(" ", 48 - paybal.length() - payamount.length()));
        paybal.append(payamount);

        printer.printText(paybal.toString());
        printer.lineFeed(4);

        if (incomingPayment.getCardName() != null && !incomingPayment.getCardName().isEmpty()) {
            StringBuilder holder = new StringBuilder();
            holder.append(context.getResources().getString(R.string.text_receipt_cardholder) + ": ");
            holder.append(repeat(" ", 48 - holder.length() - incomingPayment.getCardName().length()));
            holder.append(incomingPayment.getCardName());

            printer.printText(holder.toString());
            printer.lineFeed(4);
        }

        if (incomingPayment.getCardNo() != null && !incomingPayment.getCardNo().isEmpty()) {
            StringBuilder card = new StringBuilder();
            card.append(context.getResources().getString(R.string.text_receipt_cardno) + ": ");

            StringBuilder maskedCard = new StringBuilder();
            // Keeps at most the first four characters, then a fixed mask: '4111222233334444'
            // becomes '4111-xxxx-xxxx-xxxx' and '12' becomes '12-xxxx-xxxx-xxxx'.
            int offset = 4;
            if (incomingPayment.getCardNo().length() < offset) {
                offset = incomingPayment.getCardNo().length();
            }
            maskedCard.append(incomingPayment.getCardNo().substring(0, offset) + "-");
            maskedCard.append("xxxx-xxxx-xxxx");
            card.append(repeat(" ", 48 - card.length() - maskedCard.length()));
            card.append(maskedCard);

            printer.printText(card.toString());
            printer.lineFeed(4);
        }

        // Printed only with a non-empty approval code, right-aligned to 48 like the rows above.
        if (incomingPayment.getApproval() != null && !incomingPayment.getApproval().isEmpty()) {
            StringBuilder approval = new StringBuilder();
            approval.append(context.getResources().getString(R.string.text_receipt_approval) + ": ");
            approval.append(repeat(" ", 48 - approval.length() - incomingPayment.getApproval().length()));
            approval.append(incomingPayment.getApproval());

            printer.printText(approval.toString());
            printer.lineFeed(4);
        }

        printer.printText(" ");
        printer.lineFeed(4);
        printer.printText(" ");
        printer.lineFeed(4);
        printer.printText(" ");
        printer.lineFeed(4);
        printer.printText(" ");
        printer.lineFeed(4);
        printer.printText(" ");
    }

    public void setFormat(DecimalFormat format) {
        this.format = format;
    }

    /**
     * Returns s repeated count times; zero or a negative count gives an empty string, leaving
     * overlong rows unpadded.
     */
    public String repeat(String s, int count) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i <= count; i++) {
            buffer.append(s);
        }
        return buffer.toString();
    }

}
