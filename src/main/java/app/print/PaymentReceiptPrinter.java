/*
 * Formats one incoming payment as a 48-column receipt on a BxlService printer, which is connected
 * over Bluetooth only when print() runs. The constructor stores the payment and builds the amount
 * format from the company's configured decimal count. print() connects, prints an optional logo
 * from a file path, then the company header, the document date, print time and payment number, the
 * optional customer, one line per invoice, and the payment details. Each text call is followed by
 * lineFeed(1), and right-aligned columns are padded with repeat(), which adds nothing when the
 * text already fills the line.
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

/**
 * Prints a payment receipt through BxlService on 48-column lines.
 */
public class PaymentReceiptPrinter {
	/**
	 * Each instance has its own printer. After print() clears it, that instance's print() throws,
	 * so construct one instance per print.
	 */
	BxlService printer;
    /**
     * Used only to look up the receipt labels from string resources.
     */
    private Context context;
    private PrintIncomingPayment payment;
    /**
     * Taken from the payment once in the constructor; print() reads every payment field through
     * it.
     */
    private IncomingPayment incomingPayment;
    /**
     * Formats the document date without time; the transaction line uses dateTimeFormat with the
     * current clock.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Minimum and maximum fraction digits are set to the same value, so every amount shows the
     * same number of decimals.
     */
    private DecimalFormat amountFormat;

    /**
     * Nothing is sent to the printer here; the BxlService is only created, and it connects in
     * print(). The payment, its company and its configuration must be non-null.
     */
    public PaymentReceiptPrinter(Context context, PrintIncomingPayment payment) {
		super();
        this.payment = payment;
        this.incomingPayment = payment.getIncomingPayment();
        this.context = context;

        printer = new BxlService();

        // Stays 0 when the configured value cannot be cast or parsed, so amounts then print
        // without decimals. A configured 2 makes 1500 print as 1,500.00 in an English locale.
        Long numScale = 0L;

        try{
           numScale = Long.valueOf( payment.getCompany().getConfiguration().getAmountDecimalNum() );
        }catch (ClassCastException e){
            Log.e(getClass().getName(), "casting error");
        }catch (NumberFormatException nfe){
            Log.e(getClass().getName(), "parse error");
        }

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(numScale.intValue());
        df.setMinimumFractionDigits(numScale.intValue());

        setAmountFormat( df );
    }
    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }
    /**
     * A return value of 0 from connectBluetooth() counts as connected. Any other code logs and
     * returns, leaving printer set.
     */
    public void print(){

        int rtn = printer.connectBluetooth();
        if( rtn == 0 ){

            try {

                // The logo is printed from its file path before the company name, followed by one
                // line feed.
                if(payment.getPathImage() != null && !payment.getPathImage().isEmpty() ) {
                    printer.printBitmap(payment.getPathImage(), 0, 1, 1);
                    printer.lineFeed(1);
                }
                printer.printTextDefault( payment.getCompany().getName() , 0, 0, 0);
                printer.lineFeed(1);

                // Every part after the address carries its own leading ", ", so with no address
                // the line starts with ", "; with no parts at all, an empty line is printed.
                StringBuilder sb = new StringBuilder();
                if(payment.getCompany().getAddress() != null && !payment.getCompany().getAddress().isEmpty() )
                    sb.append(payment.getCompany().getAddress());
                if(payment.getCompany().getCity() != null && !payment.getCompany().getCity().isEmpty() )
                    sb.append(", " + payment.getCompany().getCity());
                if(payment.getCompany().getState() != null && !payment.getCompany().getState().isEmpty() )
                    sb.append(", " + payment.getCompany().getState());
                if(payment.getCompany().getCountry() != null && !payment.getCompany().getCountry().isEmpty() )
                    sb.append(", " + payment.getCompany().getCountry());

                printer.printTextDefault( sb.toString() , 0, 0, 0);
                printer.lineFeed(1);

                if(payment.getCompany().getPhone() != null && !payment.getCompany().getPhone().isEmpty() ){
                    printer.printTextDefault( payment.getCompany().getPhone() , 0, 0, 0);
                    printer.lineFeed(1);
                }
                if(payment.getCompany().getEmail() != null && !payment.getCompany().getEmail().isEmpty() ){
                    printer.printTextDefault( payment.getCompany().getEmail() , 0, 0, 0);
                    printer.lineFeed(1);
                }
                printer.printTextDefault( "================================================" , 0, 0, 0);
                printer.lineFeed(1);

                // getDocDate must be non-null for format(). The transaction stamp on the next line
                // is the time of printing.
                printer.printTextDefault(context.getResources().getString(R.string.text_receipt_date) + ": " + dateFormat.format(incomingPayment.getDocDate()), 0, 0, 0);
                printer.lineFeed(1);
                printer.printTextDefault(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()), 0, 0, 0);
                printer.lineFeed(1);
                printer.printTextDefault(context.getResources().getString(R.string.text_receipt_paymentno) + ": " + incomingPayment.getPaymentNo(), 0, 0, 0);
                printer.lineFeed(1);
                printer.printTextDefault( "================================================", 0, 0, 0);
                printer.lineFeed(1);
                
                // The whole customer block is skipped when there is no customer; the separator
                // after it is printed either way.
                if(incomingPayment.getCustomer() != null ){

                    Partner customer = incomingPayment.getCustomer();
                    printer.printTextDefault(context.getResources().getString(R.string.text_receipt_customer) + ": " + customer.getName(), 0, 0, 0);
                    printer.lineFeed(1);

                    StringBuilder sb2 = new StringBuilder();
                    if(customer.getAddress() != null && !customer.getAddress().isEmpty() )
                        sb2.append(customer.getAddress());
                    if(customer.getCity() != null && !customer.getCity().isEmpty() )
                        sb2.append(", " + customer.getCity());
                    if(customer.getState() != null && !customer.getState().isEmpty() )
                        sb2.append(", " + customer.getState());
                    if(customer.getCountry() != null && !customer.getCountry().isEmpty() )
                        sb2.append(", " + customer.getCountry());
                    if(customer.getPostal() != null && !customer.getPostal().isEmpty() )
                        sb2.append(", " + customer.getPostal());

                    printer.printTextDefault( sb2.toString() , 0, 0, 0);
                    printer.lineFeed(1);

                }


                printer.printTextDefault( "================================================", 0, 0, 0);
                printer.lineFeed(1);

                // Invoice lines are numbered from 1 in the order getLines returns them.
                int num = 1;
                for (IncomingPaymentLine line : incomingPayment.getLines()) {

                    // A store name, when present, is printed on its own line above its invoice
                    // line.
                    if(line.getStore() != null ){
                        printer.printTextDefault( line.getStore().getName(), 0, 0, 0);
                        printer.lineFeed(1);
                    }

                    sb = new StringBuilder();
                    sb.append(num + ". " + line.getInvNo());
                    String strLine = sb.toString();
                    // Example: "1. INV-001" is 10 characters, leaving 38; an amount of "1,500.00"
                    // (8 characters) gets 30 spaces, making exactly 48.
                    int maxLength = 48 - strLine.length();
                    strLine = strLine + repeat(" ",  maxLength - getAmountFormat().format( line.getAmount() ).length() ) + getAmountFormat().format( line.getAmount() );

                    printer.printTextDefault( strLine, 0, 0, 0);
                    printer.lineFeed(1);

                    num++;

                }

                printer.printTextDefault( "================================================", 0, 0, 0);
                printer.lineFeed(1);

                sb = new StringBuilder();
                sb.append(context.getResources().getString(R.string.payinfo_text_paymethod) + ": ");
                // getMethod is not null-checked and must return text. A 14-character label plus ":
                // " and the method "CASH" get 48 - 14 - 4 = 30 spaces.
                sb.append( repeat(" ", 48 - sb.toString().length() - incomingPayment.getMethod().length() ) + incomingPayment.getMethod() );
                printer.printTextDefault( sb.toString(), 0, 0, 0);
                printer.lineFeed(1);

                sb = new StringBuilder();
                sb.append(context.getResources().getString(R.string.text_receipt_payment) + ": ");
                int maxLength = 48 - sb.toString().length();
                // The currency code and amount are right-aligned together. With a 9-character
                // label, "USD 1,500.00" (12 characters) is preceded by 27 spaces.
                String strAmount = payment.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format( incomingPayment.getAmount() );
                sb.append(repeat(" ", maxLength - strAmount.length()) + strAmount);
                printer.printTextDefault( sb.toString(), 0, 0, 0);
                printer.lineFeed(1);

                // Card holder, card number and approval each print only when they are non-empty.
                if(incomingPayment.getCardName() != null && !incomingPayment.getCardName().isEmpty() ) {

                    sb = new StringBuilder();
                    sb.append(context.getResources().getString(R.string.text_receipt_cardholder) + ": ");
                    maxLength = 48 - sb.toString().length();
                    sb.append(repeat(" ", maxLength - incomingPayment.getCardName().length()) + incomingPayment.getCardName());
                    printer.printTextDefault(sb.toString(), 0, 0, 0);
                    printer.lineFeed(1);
                }
                if(incomingPayment.getCardNo() != null && !incomingPayment.getCardNo().isEmpty() ) {

                    sb = new StringBuilder();
                    sb.append(context.getResources().getString(R.string.text_receipt_cardno) + ": ");
                    maxLength = 48 - sb.toString().length();

                    // only the first four digits of the card are printed
                    int lastIndex = 4;
                    // Values of five or more characters keep the first 4. A shorter value such as
                    // "123" keeps all of its characters, so substring stays in range.
                    if(lastIndex +1 > incomingPayment.getCardNo().length() )
                        lastIndex = incomingPayment.getCardNo().length();

                    // "1234567890" prints as "1234-xxxx-xxxx-xxxx" (19 characters), and the
                    // padding is computed from that masked text.
                    sb.append(repeat(" ", maxLength - (incomingPayment.getCardNo().substring(0, lastIndex) + "-xxxx-xxxx-xxxx").length()) + incomingPayment.getCardNo().substring(0, lastIndex) + "-xxxx-xxxx-xxxx" );
                    printer.printTextDefault(sb.toString(), 0, 0, 0);
                    printer.lineFeed(1);
                }
                if(incomingPayment.getApproval() != null && !incomingPayment.getApproval().isEmpty() ) {

                    sb = new StringBuilder();
                    sb.append(context.getResources().getString(R.string.text_receipt_approval) + ": ");
                    maxLength = 48 - sb.toString().length();
                    sb.append(repeat(" ", maxLength - incomingPayment.getApproval().length()) + incomingPayment.getApproval());
                    printer.printTextDefault(sb.toString(), 0, 0, 0);
                    printer.lineFeed(1);
                }
                // One feed, a line holding a single space, and two more feeds leave blank paper
                // below the receipt.
                printer.lineFeed(1);

                printer.printTextDefault( " ", 0, 0, 0);
                printer.lineFeed(2);

            } catch (Exception e) {
                // String.valueOf keeps a null exception message from failing the log call. The
                // exception then goes on to the caller once the finally block has run.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()) );
                throw e;
            } finally {
                // The status is read after printing, which ends in a disconnect. Then this
                // instance's printer is cleared.
                printer.getStatus();
                printer = null;
            }

        }else{

            Log.e(getClass().getName(), "cannot connect to printer");

        }

    }
    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }
    /**
     * Appends text count times. A count of zero or less returns an empty string, so lines that are
     * already too long are sent unpadded.
     */
    public String repeat(String text, int count) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i <= count; i++) {
            buffer.append(text);
        }
        return buffer.toString();
    }
}
