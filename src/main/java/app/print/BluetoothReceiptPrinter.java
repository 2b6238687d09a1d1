/*
 * Formats one incoming payment as a 32-column text receipt and sends it line by line over a
 * BluetoothConnection. The constructor opens and initializes the connection and builds the amount
 * format from the company's configured decimal count. print() then writes the company header, the
 * document date, print time and payment number, the optional customer, one line per invoice, and
 * the payment details, and disconnects at the end. Right-aligned columns come from padding with
 * repeat(), which returns an empty string for a count of zero or less, so text longer than the
 * line is sent unpadded.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.rallalin.ireap_fin.model.IncomingPayment;
import com.rallalin.ireap_fin.model.IncomingPaymentLine;
import com.rallalin.ireap_fin.model.Partner;
import com.rallalin.ireap_fin.model.PrintIncomingPayment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import connector.BluetoothConnection;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class BluetoothReceiptPrinter {
    /**
     * Set by connect() and cleared in print()'s finally block, so after one print this instance
     * has no connection left to use.
     */
    public BluetoothConnection connection;
    /**
     * A snapshot of isConnected() taken once in connect(); print() decides on this flag alone and
     * does not ask the connection again.
     */
    private boolean connected;
    private BluetoothDevice device;
    private Context context;
    private PrintIncomingPayment payment;
    private IncomingPayment incomingPayment;
    /**
     * Used for the payment's document date only; the transaction line uses dateTimeFormat with the
     * moment the receipt is printed.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Minimum and maximum fraction digits are set to the same value, so every amount on the
     * receipt shows the same number of decimals.
     */
    private DecimalFormat amountFormat;

    /**
     * The connection is opened first, before any field is assigned, so constructing an instance
     * already contacts the printer. The payment, its company and its configuration are
     * dereferenced without checks and must be non-null.
     */
    public BluetoothReceiptPrinter(Context context, BluetoothDevice device, PrintIncomingPayment payment) {
		super();
        this.connect(device);
        this.device = device;
        this.context = context;
        this.payment = payment;
        this.incomingPayment = payment.getIncomingPayment();

        // Stays 0 when the configured value cannot be cast or parsed, so amounts then print with
        // no decimals. A configured 2 makes 1500 print as 1,500.00.
        Long numScale = 0L;

        try{
           numScale = Long.valueOf( payment.getCompany().getConfiguration().getAmountDecimalNum() );
        }catch (ClassCastException e){
            Log.e(getClass().getName(), "casting error");
        }catch (NumberFormatException nfe){
            Log.e(getClass().getName(), "parse error");
        }

        // A plain DecimalFormat takes the default locale's pattern, so grouping and decimal
        // separators follow the device locale.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(numScale.intValue());
        df.setMinimumFractionDigits(numScale.intValue());

        setAmountFormat( df );
    }

    /**
     * Passes null as the second argument to BluetoothConnection.connect. The connected flag is
     * read before initialize(), and initialize() is called whether or not the link came up.
     */
    public void connect(BluetoothDevice device){
        connection = BluetoothConnection.connect(device,null);
        Log.d("STEMLOG", "Mulai Connect"+ (new Date()).toString());
        connected = connection.isConnected();
        Log.d("STEMLOG", "Sudah Connect"+ (new Date()).toString());
        connection.initialize();
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    /**
     * Prints only when the constructor's connection attempt succeeded. Each text line is sent as
     * one printLine call followed by a separate printLine of a newline, so the line breaks come
     * from those calls.
     */
    public void print(){

        if( connected ){

            try {
                Log.d("STEMLOG", "Dalam Print"+ (new Date()).toString());
                if(payment.getPathImage() != null && !payment.getPathImage().isEmpty() ) {
                    // no logo is printed here
                }
                connection.printLine( payment.getCompany().getName() );
                connection.printLine("\n");

                // Only non-empty parts are joined, and every part after the address carries its
                // own leading ", ". With no address but a city, the line starts with ", " followed
                // by the city; with no parts at all, an empty line is printed.
                StringBuilder sb = new StringBuilder();
                if(payment.getCompany().getAddress() != null && !payment.getCompany().getAddress().isEmpty() )
                    sb.append(payment.getCompany().getAddress());
                if(payment.getCompany().getCity() != null && !payment.getCompany().getCity().isEmpty() )
                    sb.append(", " + payment.getCompany().getCity());
                if(payment.getCompany().getState() != null && !payment.getCompany().getState().isEmpty() )
                    sb.append(", " + payment.getCompany().getState());
                if(payment.getCompany().getCountry() != null && !payment.getCompany().getCountry().isEmpty() )
                    sb.append(", " + payment.getCompany().getCountry());
                connection.printLine( sb.toString() );
                connection.printLine("\n");

                if(payment.getCompany().getPhone() != null && !payment.getCompany().getPhone().isEmpty() ){
                    connection.printLine( payment.getCompany().getPhone() );
                    connection.printLine("\n");
                }
                if(payment.getCompany().getEmail() != null && !payment.getCompany().getEmail().isEmpty() ){
                    connection.printLine( payment.getCompany().getEmail() );
                    connection.printLine("\n");
                }
                connection.printLine("================================");
                connection.printLine("\n");

                // getDocDate must be non-null for format(). The transaction stamp below is taken
                // from the current clock, not from the payment.
                connection.printLine(context.getResources().getString(R.string.text_receipt_date) + ": " + dateFormat.format(incomingPayment.getDocDate()) );
                connection.printLine("\n");
                connection.printLine(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()) );
                connection.printLine("\n");
                connection.printLine(context.getResources().getString(R.string.text_receipt_paymentno) + ": " + incomingPayment.getPaymentNo());
                connection.printLine("\n");
                connection.printLine("================================");
                connection.printLine("\n");

                // The whole customer block is skipped when there is no customer; the separator
                // after it is printed either way.
                if(incomingPayment.getCustomer() != null ){

                    Partner customer = incomingPayment.getCustomer();
                    connection.printLine(context.getResources().getString(R.string.text_receipt_customer) + ": " + customer.getName());
                    connection.printLine("\n");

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
                    connection.printLine(sb2.toString());
                    connection.printLine("\n");

                }


                connection.printLine("================================");
                connection.printLine("\n");

                // Invoice lines are numbered from 1 in the order getLines returns them.
                int num = 1;
                for (IncomingPaymentLine line : incomingPayment.getLines()) {

                    // A store name, when present, goes on its own line above its invoice line.
                    if(line.getStore() != null ){
                        connection.printLine( line.getStore().getName() );
                        connection.printLine("\n");
                    }

                    sb = new StringBuilder();
                    sb.append(num + ". " + line.getInvNo());
                    String strLine = sb.toString();
                    // Example: "1. INV-001" is 10 characters, leaving 22; an amount of "1,500.00"
                    // (8 characters) gets 14 spaces in front, making exactly 32.
                    int maxLength = 32 - strLine.length();
                    strLine = strLine + repeat(" ",  maxLength - getAmountFormat().format( line.getAmount() ).length() ) + getAmountFormat().format( line.getAmount() );

                    connection.printLine( strLine );
                    connection.printLine("\n");
                    num++;
                }

                connection.printLine("================================");
                connection.printLine("\n");

                sb = new StringBuilder();
                sb.append(context.getResources().getString(R.string.payinfo_text_paymethod) + ": ");
                // getMethod is not null-checked here and must return text. For a 14-character
                // label plus ": " and the method "CASH", 32 - 14 - 4 = 14 spaces are inserted.
                sb.append( repeat(" ", 32 - sb.toString().length() - incomingPayment.getMethod().length() ) + incomingPayment.getMethod() );
                connection.printLine(sb.toString() );
                connection.printLine("\n");

                sb = new StringBuilder();
                sb.append(context.getResources().getString(R.string.text_receipt_payment) + ": ");
                int maxLength = 32 - sb.toString().length();
                // The currency code and amount are padded as one unit. With a 9-character label
                // and "USD 1,500.00" (12 characters), 32 - 9 - 12 = 11 spaces go between them.
                String strAmount = payment.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format( incomingPayment.getAmount() );
                sb.append(repeat(" ", maxLength - strAmount.length()) + strAmount);
                connection.printLine(sb.toString() );
                connection.printLine("\n");

                // Card holder, card number and approval each print only when they are non-empty,
                // and each uses the same right alignment as the lines above.
                if(incomingPayment.getCardName() != null && !incomingPayment.getCardName().isEmpty() ) {

                    sb = new StringBuilder();
                    sb.append(context.getResources().getString(R.string.text_receipt_cardholder) + ": ");
                    maxLength = 32 - sb.toString().length();
                    sb.append(repeat(" ", maxLength - incomingPayment.getCardName().length()) + incomingPayment.getCardName());
                    connection.printLine(sb.toString() );
                    connection.printLine("\n");
                }
                if(incomingPayment.getCardNo() != null && !incomingPayment.getCardNo().isEmpty() ) {

                    sb = new StringBuilder();
                    sb.append(context.getResources().getString(R.string.text_receipt_cardno) + ": ");
                    maxLength = 32 - sb.toString().length();

                    // only the first four digits of the card are printed
                    int lastIndex = 4;
                    // Any number of five or more characters keeps 4. A 3-character value such as
                    // "123" keeps all 3, so substring never runs past the end.
                    if(lastIndex +1 > incomingPayment.getCardNo().length() )
                        lastIndex = incomingPayment.getCardNo().length();

                    // "1234567890" becomes "1234-xxxx-xxxx-xxxx", which is 19 characters, and the
                    // padding is computed from that masked text, not from the raw number.
                    sb.append(repeat(" ", maxLength - (incomingPayment.getCardNo().substring(0, lastIndex) + "-xxxx-xxxx-xxxx").length()) + incomingPayment.getCardNo().substring(0, lastIndex) + "-xxxx-xxxx-xxxx" );
                    connection.printLine(sb.toString() );
                    connection.printLine("\n");

                }
                if(incomingPayment.getApproval() != null && !incomingPayment.getApproval().isEmpty() ) {

                    sb = new StringBuilder();
                    sb.append(context.getResources().getString(R.string.text_receipt_approval) + ": ");
                    maxLength = 32 - sb.toString().length();
                    sb.append(repeat(" ", maxLength - incomingPayment.getApproval().length()) + incomingPayment.getApproval());
                    connection.printLine(sb.toString() );
                    connection.printLine("\n");

                }

                // Four bare newlines leave blank paper below the last line of the receipt.
                connection.printLine("\n");
                connection.printLine("\n");
                connection.printLine("\n");
                connection.printLine("\n");

            } catch (Exception e) {
                // String.valueOf turns a null message into "null" so the log call itself does not
                // fail.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()) );
                throw e;
            } finally {
                // Disconnect runs even after a failure inside the try block, before the failure
                // reaches the caller. Clearing the connection means each instance prints only
                // once, so a new receipt needs a new instance.
                connection.disconnect();
                connection = null;
            }

        }else{

            // No exception is raised here, so a caller can tell this case from a successful print
            // only through the log.
            Log.e(getClass().getName(), "cannot connect to printer");

        }

    }
    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }
    /**
     * Appends text count times. A count of zero or less returns an empty string, which is how an
     * overlong line ends up unpadded instead of failing.
     */
    public String repeat(String text, int count) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i <= count; i++) {
            buffer.append(text);
        }
        return buffer.toString();
    }

}
