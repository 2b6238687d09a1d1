/*
 * Prints the same payment receipt layout through a text-based Bluetooth printer library, ending
 * each line with a separate "\n" call. The constructor opens the connection through connect() and
 * keeps the outcome in connected. printReceipt prints only when that succeeded and then closes the
 * printer. Amounts use a DecimalFormat built from the company's decimal-place setting, and
 * label-value rows are padded to 32 columns with repeatString. No logo is printed; setPrintMode is
 * tried first with both flags true.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.rallalin.ireap_fin.model.IncomingPayment;
import com.rallalin.ireap_fin.model.IncomingPaymentLine;
import com.rallalin.ireap_fin.model.Partner;
import com.rallalin.ireap_fin.model.PrintIncomingPayment;

import btprinter.BluetoothPrinter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class PaymentReceiptPrinter3 {
    private Context context;
    private DecimalFormat amountFormat;
   
    /**
     * Each instance holds its own SimpleDateFormat pair, which is not thread-safe, and uses it
     * only in printReceipt.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private IncomingPayment incomingPayment;
    private PrintIncomingPayment payment;
    private BluetoothDevice device ;
    /**
     * Outcome of the connect attempt made in the constructor; printReceipt prints nothing when it
     * is false.
     */
    private boolean  connected;
    /**
     * Assigned by connect(), then closed and set to null at the end of printReceipt, so it cannot
     * be reused after a print.
     */
    public BluetoothPrinter printer;

    public PaymentReceiptPrinter3(Context context, BluetoothDevice device, PrintIncomingPayment payment) {
        // connect runs before the other fields are assigned and uses only its argument; the
        // constructor does not return until the connection attempt finishes.
        connect(device);
        this.device = device;
        this.context = context;
        this.payment = payment;
        this.incomingPayment = payment.getIncomingPayment();

        // Stays 0 when the setting can't be converted, giving amounts without decimals, for
        // example 1,234 for 1234.4.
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
        // Equal minimum and maximum fraction digits make every amount show exactly that many
        // decimals; with 2, 1234.5 becomes 1,234.50 under comma grouping.
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(amountDecimal.intValue());
        format.setMinimumFractionDigits(amountDecimal.intValue());
        setAmountFormat(format);
    }

    public void connect(BluetoothDevice device ){
        // Each call replaces printer with a new object built for the given device.
        printer = BluetoothPrinter.create(device,null);
            Log.d("STEMLOG","Mulai Connect" + new Date().toString());
        // connected records the outcome, and init() on the next lines runs whether or not the
        // connection succeeded.
        connected =printer.connect();
        Log.d("STEMLOG","Sudah Connect" + new Date().toString());
        printer.init();
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    /**
     * Each instance prints once, because the printer is closed and set to null afterwards. An
     * exception in the body skips the rest of the receipt, is logged and reaches the caller.
     * close() still runs.
     */
    public void printReceipt() {
        // A failed connection is only logged; the caller gets no exception and no receipt.
        if(connected){
            try {
                Log.d("STEMLOG","Dalam Print" + new Date().toString());
                try{
                    // Wrapped in its own try so that a printer rejecting the mode still prints the
                    // receipt.
                    boolean grayMode = true;
                    boolean doubleWidth = true;
                   printer.setPrintMode(grayMode, doubleWidth);
                }catch (Exception e){
                    // printing goes on without the mode
                }
                if (payment.getPathImage() != null) {
                    if (!payment.getPathImage().isEmpty()) {
                        // the image is not printed on this printer
                    }
                }
                printer.printText( payment.getCompany().getName());
                printer.printText("\n");
                // Address parts are joined with ", " only when present: "12 Main St", no city and
                // country "ID" give "12 Main St, ID"; with no street part the line starts with ",
                // ".
                StringBuilder addr = new StringBuilder();
                if (payment.getCompany().getAddress() != null && !payment.getCompany().getAddress().isEmpty()) {
                    addr.append(payment.getCompany().getAddress());
                }

                if (payment.getCompany().getCity() != null && !payment.getCompany().getCity().isEmpty()) {
                    addr.append(", " + payment.getCompany().getCity());
                }

                if (payment.getCompany().getState() != null && !payment.getCompany().getState().isEmpty()) {
                    addr.append(", " + payment.getCompany().getState());
                }

                if (payment.getCompany().getCountry() != null && !payment.getCompany().getCountry().isEmpty()) {
                    addr.append(", " + payment.getCompany().getCountry());
                }
                // Sent even when every part is missing, so the receipt then shows an empty line.
                printer.printText( addr.toString());
                printer.printText("\n");
                if (payment.getCompany().getPhone() != null && !payment.getCompany().getPhone().isEmpty()) {
                    printer.printText( payment.getCompany().getPhone());
                    printer.printText("\n");
                }

                if (payment.getCompany().getEmail() != null && !payment.getCompany().getEmail().isEmpty()) {
                    printer.printText( payment.getCompany().getEmail());
                    printer.printText("\n");
                }

                // The 32-character rule matches the 32-column width assumed by all padding below.
                printer.printText("================================");
                printer.printText("\n");

                // The date comes from the payment document; the transaction line below is the
                // device's current time when printing.
                printer.printText( context.getResources().getString(R.string.text_receipt_date) + ": " + dateFormat.format(this.incomingPayment.getDocDate()));
                printer.printText("\n");
                printer.printText( context.getResources().getString(R.string.text_receipt_transaction) + ": " + timestampFormat.format(new Date()));
                printer.printText("\n");
                printer.printText(  context.getResources().getString(R.string.text_receipt_paymentno) + ": " + this.incomingPayment.getPaymentNo());
                printer.printText("\n");
                printer.printText("================================");
                printer.printText("\n");

                // The customer block, including the postal code, is skipped entirely when the
                // payment has no customer.
                if (this.incomingPayment.getCustomer() != null) {
                    Partner customer = this.incomingPayment.getCustomer();
                    printer.printText(  context.getResources().getString(R.string.text_receipt_customer) + ": " + customer.getName() );
                    printer.printText("\n");
                    StringBuilder buff = new StringBuilder();
                    if (customer.getAddress() != null && !customer.getAddress().isEmpty()) {
                        buff.append(customer.getAddress());
                    }

                    if (customer.getCity() != null && !customer.getCity().isEmpty()) {
                        buff.append(", " + customer.getCity());
                    }

                    if (customer.getState() != null && !customer.getState().isEmpty()) {
                        buff.append(", " + customer.getState());
                    }

                    if (customer.getCountry() != null && !customer.getCountry().isEmpty()) {
                        buff.append(", " + customer.getCountry());
                    }

                    if (customer.getPostal() != null && !customer.getPostal().isEmpty()) {
                        buff.append(", " + customer.getPostal());
                    }
                    printer.printText(  buff.toString());
                    printer.printText("\n");

                }

                printer.printText("================================");
                printer.printText("\n");

                // Invoice rows are numbered from 1 in list order.
                int i = 1;
                for (IncomingPaymentLine line : this.incomingPayment.getLines()) {
                    if (line.getStore() != null) {
                        printer.printText( line.getStore().getName());
                        printer.printText("\n");
                    }

                    String invoiceNo = i + ". " + line.getInvNo();
                    i = i + 1;
                    // Invoice number left, amount right within 32 columns: "3. A-77" (7) and
                    // "75,000" (6) leave 19 spaces; if the two exceed 32, pad is negative and the
                    // row is printed unpadded.
                    int pad = 32 - invoiceNo.length();
                    String invoiceAmount = getAmountFormat().format(line.getAmount());
                    pad = pad - invoiceAmount.length();
                    String lineStr = invoiceNo + repeatString(" ", pad) + invoiceAmount;

                    printer.printText(lineStr);
                    printer.printText("\n");
                }

                printer.printText("================================");
                printer.printText("\n");

                // Label-value rows share one layout: label at the left, value ending at column 32,
                // pad holding the number of spaces between.
                String titlePaymentMethod = context.getResources().getString(R.string.payinfo_text_paymethod) + ": ";
                int pad = 32 - titlePaymentMethod.length();
                String paymentMethod = this.incomingPayment.getMethod();
                // The method is read without a null check, so a null value throws here and the
                // rest of the receipt is skipped.
                pad = pad -  paymentMethod.length();

                String paymentMethodStr = titlePaymentMethod + repeatString(" ", pad) + paymentMethod;

                printer.printText(paymentMethodStr);
                printer.printText("\n");

                String amountTitle = context.getResources().getString(R.string.text_receipt_payment) + ": ";
                pad = 32 - amountTitle.length();
                // Currency and formatted amount form the value, e.g. "IDR 250,000.00" for 250000
                // with 2 decimals.
                String paymentAmount =  payment.getCompany().getConfiguration().getCurrency() + " "+  getAmountFormat().format(this.incomingPayment.getAmount());
                pad = pad - paymentAmount.length();
                String labelWithPad = amountTitle + repeatString(" ", pad) +  paymentAmount;
                printer.printText(labelWithPad);
                printer.printText("\n");

                // The card holder, card number and approval rows print only for non-null,
                // non-empty values.
                if (this.incomingPayment.getCardName() != null && !this.incomingPayment.getCardName().isEmpty()) {
                    String cardHoldernameLabel = context.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                    pad = 32 - cardHoldernameLabel.length();
                    String cardHolderName = this.incomingPayment.getCardName();
                    pad = pad - cardHolderName.length();
                    String cardHolderNameStr = cardHoldernameLabel + repeatString(" ", pad) + cardHolderName;
                    printer.printText(cardHolderNameStr);
                    printer.printText("\n");
                }

                if (this.incomingPayment.getCardNo() != null && !this.incomingPayment.getCardNo().isEmpty()) {
                    String cardNumberLabel = context.getResources().getString(R.string.text_receipt_cardno) + ": ";
                    pad = 32 - cardNumberLabel.length();

                    // limit keeps substring within range: "12" prints as "12-xxxx-xxxx-xxxx" and a
                    // 16-digit number keeps only its first four digits before the fixed mask.
                    int limit = this.incomingPayment.getCardNo().length() < 4 ? this.incomingPayment.getCardNo().length() : 4;
                    String cardNumber = this.incomingPayment.getCardNo().substring(0, limit) + "-xxxx-xxxx-xxxx";
                    pad = pad -  cardNumber.length();
                    String cardhNumberStr = cardNumberLabel + repeatString(" ", pad) + cardNumber;
                    printer.printText(cardhNumberStr);
                    printer.printText("\n");
                }

                if (this.incomingPayment.getApproval() != null && !this.incomingPayment.getApproval().isEmpty()) {
                    String approvalLabel = context.getResources().getString(R.string.text_receipt_approval) + ": ";
                    pad = 32 - approvalLabel.length();
                    String approval = this.incomingPayment.getApproval();
                    pad = pad -  approval.length();
                    String approvalStr = approvalLabel + repeatString(" ", pad) + approval;
                    printer.printText(approvalStr);
                    printer.printText("\n");
                }

                // Unlike PaymentReceiptPrinter2, this class ends with six plain newlines and sends
                // no finish command before closing.
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
            }catch (Exception e){
                // String.valueOf keeps the log text non-null when the exception has no message.
                Log.e(getClass().getName(),String.valueOf(e.getMessage()));
                // The rethrow needs no throws clause because the try body can throw only unchecked
                // exceptions.
                throw e;
            }finally {
                // Runs on both paths, so the connection opened in the constructor is released even
                // after an exception.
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
     * Appends pattern length times; zero or negative length yields an empty string.
     */
    public String repeatString(String pattern, int length) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i <= length; i++) {
            buffer.append(pattern);
        }
        return buffer.toString();
    }
}
