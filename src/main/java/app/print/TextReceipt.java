/*
 * Renders one incoming payment as a plain-text receipt string for a 32-column printer and hands it
 * to ReceiptPreview, but only while the shared PrinterConnection reports a connection.
 * buildReceiptText assembles the same sections as the Bluetooth receipt printer, without a logo:
 * company header, dates and payment number, optional customer, numbered invoice rows, payment
 * method, amount and optional card details. Each line ends in a newline. The constructor fixes the
 * amount format from the company configuration. The caller must connect PrinterConnection before
 * print(), or nothing is printed.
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

import textprint.PrinterConnection;
import textprint.ReceiptPreview;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class TextReceipt {

    private Context context;

    private IncomingPayment incomingPayment;
    /**
     * Supplies company details and currency; incomingPayment, read from it once in the
     * constructor, supplies the document fields.
     */
    private PrintIncomingPayment payment;

    private DecimalFormat amountFormat;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public TextReceipt(Context context, PrintIncomingPayment payment)
    {

        this.context = context;
        this.payment = payment;
        this.incomingPayment = payment.getIncomingPayment();

        // Stays 0 when the configured digit count cannot be read, so amounts then print without
        // fraction digits.
        Long amountDecimal = 0L;

        try{
            amountDecimal = Long.valueOf(payment.getCompany().getConfiguration().getAmountDecimalNum());

        }catch(ClassCastException exception) {

            Log.e(getClass().getName(), "casting error");
        }
        catch (NumberFormatException exception){

            Log.e(getClass().getName(), "parse error");

        }

        DecimalFormat decimalFormatter = new DecimalFormat();
        // Equal minimum and maximum fix the digit count: with 2, 1234.5 becomes 1,234.50 in an
        // English locale.
        decimalFormatter.setMaximumFractionDigits(amountDecimal.intValue());
        decimalFormatter.setMinimumFractionDigits(amountDecimal.intValue());

        this.setAmountFormat(decimalFormatter);
    }

    /**
     * Builds the whole receipt in one buffer from resource labels and the current clock, so two
     * calls can differ in the transaction-time line.
     */
    public String buildReceiptText(){

        StringBuffer text = new StringBuffer();

        // The leading newline gives a blank first line before the company name.
        text.append("\n");
        if(payment.getPathImage() != null && !payment.getPathImage().isEmpty()){

            // the text receipt carries no logo

        }
        text.append(payment.getCompany().getName());

        text.append("\n");
        StringBuilder address = new StringBuilder();
        if (payment.getCompany().getAddress() != null && !payment.getCompany().getAddress().isEmpty()) {
            address.append(payment.getCompany().getAddress());
        }
        if (payment.getCompany().getCity() != null && !payment.getCompany().getCity().isEmpty()) {
            address.append(", " +payment.getCompany().getCity());
        }
        if (payment.getCompany().getState() != null && !payment.getCompany().getState().isEmpty()) {
            address.append(", " +payment.getCompany().getState());
        }
        if (payment.getCompany().getCountry() != null && !payment.getCompany().getCountry().isEmpty()) {
            address.append(", " +payment.getCompany().getCountry());
        }
        // Parts after the first get a ", " prefix, so an empty street with city "Springfield"
        // yields ", Springfield"; with every part empty only the newline below is written.
        text.append(address.toString());

        text.append("\n");
        // Phone and email each add their own newline only when present, so absent fields leave no
        // blank line.
        if (payment.getCompany().getPhone() != null && !payment.getCompany().getPhone().isEmpty()) {
            text.append(payment.getCompany().getPhone());
            text.append("\n");
        }
        if (payment.getCompany().getEmail() != null && !payment.getCompany().getEmail().isEmpty()) {
            text.append(payment.getCompany().getEmail());
            text.append("\n");

        }


        // Separators are 31 '=' characters, one short of the 32-column rows.
        text.append("===============================");
        text.append("\n");
        text.append(context.getResources().getString(R.string.text_receipt_date) + ": " +dateFormat.format(incomingPayment.getDocDate()) );
        text.append("\n");
        text.append(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()));
        text.append("\n");
        text.append(context.getResources().getString(R.string.text_receipt_paymentno) + ": " + incomingPayment.getPaymentNo());
        text.append("\n");
        text.append("===============================");
        text.append("\n");
        // The customer block, including the postal code, appears only when a customer is attached.
        if (incomingPayment.getCustomer() != null) {

            Partner customer = incomingPayment.getCustomer();

            text.append(context.getResources().getString(R.string.text_receipt_customer) + ": " + customer.getName());
            text.append("\n");
            StringBuilder customerAddress = new StringBuilder();
            if (customer.getAddress() != null && !customer.getAddress().isEmpty()) {
                customerAddress.append(customer.getAddress());
            }
            if (customer.getCity() != null && !customer.getCity().isEmpty()) {
                customerAddress.append(", " +customer.getCity());
            }
            if (customer.getState() != null && !customer.getState().isEmpty()) {
                customerAddress.append(", " +customer.getState());
            }
            if (customer.getCountry() != null && !customer.getCountry().isEmpty()) {
                customerAddress.append(", " +customer.getCountry());
            }
            if (customer.getPostal() != null && !customer.getPostal().isEmpty()) {
                customerAddress.append(", " +customer.getPostal());
            }

            text.append(customerAddress.toString());
            text.append("\n");
        }
        text.append("===============================");
        text.append("\n");
        //loop payment invoice
        int no = 1;
        for (IncomingPaymentLine paymentLine : incomingPayment.getLines()) {

            if (paymentLine.getStore() != null) {
                text.append(paymentLine.getStore().getName());
                text.append("\n");
            }
            // Row numbers start at 1; a store name, when present, takes its own line above the row
            // without using up a number.
            String line = no++ + ". " + paymentLine.getInvNo();
            // Pads to 32 columns: "1. INV-001" (10 chars) leaves 22, and amount "1,500.00" (8
            // chars) gets 14 spaces, totalling 32. A longer label and amount get no spaces,
            // because repeat returns an empty string for a negative count.
            int tempWidth = 32 - line.length();
            String amount = this.getAmountFormat().format(paymentLine.getAmount());
            String spaces = repeat(" ", tempWidth - amount.length());
            line = line + spaces + amount;
            text.append(line);
            text.append("\n");
        }
        text.append("===============================");
        text.append("\n");
        String payMethodTitle = context.getResources().getString(R.string.payinfo_text_paymethod) + ": ";
        // The method text is subtracted up front; for example, label "Method: " (8 chars) and
        // "CASH" (4 chars) leave 20 spaces.
        int tempWidth = 32 - payMethodTitle.length() - incomingPayment.getMethod().length();
        String spaces = repeat(" ",tempWidth);
        payMethodTitle = payMethodTitle + spaces + incomingPayment.getMethod()   ;
        text.append(payMethodTitle);
        //payment amount
        text.append("\n");
        String amountTitle = context.getResources().getString(R.string.text_receipt_payment) + ": ";
        tempWidth = 32 - amountTitle.length();
        // Currency and formatted total are joined by one space, for example "USD 1,500.00", then
        // right-aligned.
        String paymentAmount = payment.getCompany().getConfiguration().getCurrency() + " " + this.getAmountFormat().format(incomingPayment.getAmount());
        spaces = repeat(" ", tempWidth - paymentAmount.length());
        amountTitle = amountTitle + spaces + paymentAmount;
        text.append(amountTitle);
        text.append("\n");
        if(incomingPayment.getCardName() != null && !incomingPayment.getCardName().isEmpty()){

            String cardholderTitle = context.getResources().getString(R.string.text_receipt_cardholder) + ": ";
            tempWidth = 32 - cardholderTitle.length();
            String cardholder = incomingPayment.getCardName();
            spaces = repeat(" ", tempWidth - cardholder.length());
            cardholderTitle = cardholderTitle + spaces + cardholder ;
            text.append(cardholderTitle);
            text.append("\n");
        }

        if(incomingPayment.getCardNo() != null && !incomingPayment.getCardNo().isEmpty()){
            String cardNoTitle = context.getResources().getString(R.string.text_receipt_cardno) + ": ";
            tempWidth = 32 - cardNoTitle.length();
            // Shows at most the first four characters of the card number plus a fixed mask; "41"
            // becomes "41-xxxx-xxxx-xxxx", and the length check keeps substring in range.
            int end = 4;
            if (incomingPayment.getCardNo().length() < 4) {

                end = incomingPayment.getCardNo().length();

            }
            String cardNo = incomingPayment.getCardNo().substring(0, end) + "-xxxx-xxxx-xxxx";
            spaces = repeat(" ", tempWidth - cardNo.length());
            cardNoTitle = cardNoTitle + spaces + cardNo ;
            text.append(cardNoTitle);
            text.append("\n");
        }

        if(incomingPayment.getApproval() !=null && !incomingPayment.getApproval().isEmpty()){

            String approvalTitle  = context.getResources().getString(R.string.text_receipt_approval) + ": ";
            tempWidth = 32 - approvalTitle.length();
            String approval = incomingPayment.getApproval();
            spaces = repeat(" ", tempWidth - approval.length());
            approvalTitle = approvalTitle + spaces + approval;
            text.append(approvalTitle);
            text.append("\n");
        }


        text.append("");

        // The last row already ends in a newline, so this one leaves a blank line at the end of
        // the text.
        text.append("\n");

        return text.toString();

    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    public void print(){

        // Without a live connection on the shared PrinterConnection the method returns silently,
        // so the caller gets no sign that nothing printed.
        if(PrinterConnection.getInstance().isConnected())
        {
            ReceiptPreview printer = new ReceiptPreview();
            printer.printText(buildReceiptText());
        }
    }

    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }

    /**
     * Returns text repeated loops times; zero or a negative count returns an empty string.
     */
    public String repeat(String text, int loops){

        StringBuffer repeaterBuffer = new StringBuffer();
        for (int i = 1; i <= loops; i++) {
            repeaterBuffer.append(text);
        }

        return repeaterBuffer.toString();
    }
}
