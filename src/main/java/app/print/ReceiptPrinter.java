/*
 * Prints one incoming payment as a receipt on a Bluetooth printer, laid out in 32-character rows.
 * The receipt holds an optional logo, the company header, receipt and print dates with the payment
 * number, and the customer block. It continues with one numbered row per invoice line, then the
 * payment method, amount and card details, and ends with a paper cut command. The constructor
 * takes the IncomingPayment out of the wrapper and builds the amount formatter; printReceipt then
 * connects, writes, flushes and closes the connection. Failures inside the body are rethrown to
 * the caller after close, and the printer field is nulled, so an instance prints once.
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

public class ReceiptPrinter {

    private BluetoothPrinter printer;
    private Context context;
    private DecimalFormat format;
    /**
     * Taken from the wrapper once in the constructor. Dates, numbers, invoice lines and card
     * fields come from it, while company data comes from the wrapper itself.
     */
    private IncomingPayment incomingPayment;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final BluetoothDevice device;
    private PrintIncomingPayment payment;
    /**
     * payment must be non-null, because getIncomingPayment is called at once. A decimal count that
     * throws NumberFormatException or ClassCastException is logged and treated as 0, so amounts
     * print without fraction digits.
     */
    public ReceiptPrinter(Context context, BluetoothDevice device, PrintIncomingPayment payment) {
        this.device = device;
        this.context = context;
        this.payment = payment;
        this.incomingPayment = payment.getIncomingPayment();
        printer = new BluetoothPrinter();

        Long decimal = 0L;
        try{
            decimal = Long.valueOf(payment.getCompany().getConfiguration().getAmountDecimalNum());
        }catch (ClassCastException e){
            Log.e(this.getClass().getName(),"casting error");
        }catch (NumberFormatException e){
            Log.e(this.getClass().getName(),"parse error");
        }

        // Equal min and max fraction digits fix the decimals: with 2, an amount of 250 prints as
        // 250.00. This local shadows the field, so setFormat is what stores it.
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(decimal.intValue());
        format.setMinimumFractionDigits(decimal.intValue());
        setFormat(format);
    }

    public DecimalFormat getFormat() {
        return format;
    }

    /**
     * Logs and returns when the connection fails. Any Exception in the body ends the output early,
     * still reaches close and is then rethrown.
     */
    public void printReceipt() throws IOException {
        if(printer.connect(device)){
            try {
                printer.init();
                printer.printLine("");
                if(this.payment.getPathImage() != null && !(this.payment.getPathImage().isEmpty())){
                    printer.printCommand(PrinterCommands.BEFORE_IMAGE);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_4444 decodes at 16 bits per pixel, which holds less memory than the
                    // default 32-bit config.
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    File file = new File(this.payment.getPathImage());
                    // A missing image file throws here, so nothing after the first blank line is
                    // printed and the caller gets the error.
                    Bitmap bitmap;
                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                        bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
                    }
                    printer.printCommand(PrinterCommands.BEFORE_IMAGE);
                    // decodeStream returns null for a file that is not an image; the receipt then
                    // prints without the logo.
                    if(bitmap != null) {
                        printer.printImage(bitmap);
                        if(!bitmap.isRecycled()) {
                            // Recycled right after printing, since the bitmap is not used again.
                            bitmap.recycle();
                        }
                    }

                    printer.printCommand(PrinterCommands.AFTER_IMAGE);
                    printer.printCommand(PrinterCommands.RESUME_TEXT);
                }
                printer.printLine(this.payment.getCompany().getName());

                StringBuilder address = new StringBuilder();

                // Non-empty parts are joined with ", " and null or empty ones are skipped, so
                // address "A" with state "S" gives "A, S". If the address itself is empty, the
                // line begins with ", ".
                if(this.payment.getCompany().getAddress() != null && !(this.payment.getCompany().getAddress().isEmpty()))
                    address.append(this.payment.getCompany().getAddress());

                if(this.payment.getCompany().getCity() != null && !(this.payment.getCompany().getCity().isEmpty()))
                    address.append(", "+this.payment.getCompany().getCity());

                if(this.payment.getCompany().getState() != null && !(this.payment.getCompany().getState().isEmpty()))
                    address.append(", "+this.payment.getCompany().getState());

                if(this.payment.getCompany().getCountry() != null && !(this.payment.getCompany().getCountry().isEmpty()))
                    address.append(", "+this.payment.getCompany().getCountry());

                printer.printLine(address.toString());

                if(this.payment.getCompany().getPhone() != null && !(this.payment.getCompany().getPhone().isEmpty())){
                    printer.printLine(this.payment.getCompany().getPhone());
                }

                if(this.payment.getCompany().getEmail() != null && !(this.payment.getCompany().getEmail().isEmpty())){
                    printer.printLine(this.payment.getCompany().getEmail());
                }

                // Separator rows are exactly 32 characters, the row width that all the padding
                // below is computed against.
                printer.printBytes("================================".getBytes());
                // The receipt date is the document date as yyyy-MM-dd, while the transaction line
                // below shows the moment of printing.
                printer.printLine(this.context.getResources().getString(R.string.text_receipt_date)+": "+dateFormat.format(this.incomingPayment.getDocDate()));
                printer.printLine(this.context.getResources().getString(R.string.text_receipt_transaction)+": "+dateTimeFormat.format(new Date()));
                printer.printLine(this.context.getResources().getString(R.string.text_receipt_paymentno)+": "+this.incomingPayment.getPaymentNo());
                printer.printBytes("================================".getBytes());

                // Without a customer, the whole block, address line included, is left out.
                if(this.incomingPayment.getCustomer() != null){
                    Partner customer = this.incomingPayment.getCustomer();
                    printer.printLine(this.context.getResources().getString(R.string.text_receipt_customer)+": "+customer.getName());

                    StringBuilder addressCustomer = new StringBuilder();

                    if(customer.getAddress() != null && !(customer.getAddress().isEmpty()))
                        addressCustomer.append(customer.getAddress());

                    if(customer.getCity() != null && !(customer.getCity().isEmpty()))
                        addressCustomer.append(", "+customer.getCity());

                    if(customer.getState() != null && !(customer.getState().isEmpty()))
                        addressCustomer.append(", "+customer.getState());

                    if(customer.getCountry() != null && !(customer.getCountry().isEmpty()))
                        addressCustomer.append(", "+customer.getCountry());

                    // The customer line also appends the postal code, which the company address
                    // does not.
                    if(customer.getPostal() != null && !(customer.getPostal().isEmpty()))
                        addressCustomer.append(", "+customer.getPostal());

                    printer.printLine(addressCustomer.toString());
                }

                printer.printBytes("================================".getBytes());

                int i=1;
                // Each line prints its store name first when it has one. It then prints a row
                // numbered from 1, with the invoice number on the left and the amount on the
                // right.
                for(IncomingPaymentLine line: this.incomingPayment.getLines()){
                    String line_item;

                    if(line.getStore() != null){
                        printer.printLine(line.getStore().getName());
                    }
                    line_item = i+". "+line.getInvNo();
                    // Line amounts carry no currency prefix; only the payment total below adds
                    // one.
                    String amount_item = getFormat().format(line.getAmount());

                    // Example: row 1 with invoice "INV-7" gives "1. INV-7" (8 characters), and
                    // amount "250.00" (6) leaves 18 spaces for a 32-character row. Past 32
                    // characters the count goes negative and repeat adds nothing, so the row is
                    // simply longer.
                    int spaceNumber = ( 32 - line_item.length()) - amount_item.length();
                    String spaceStr = repeat(" ", spaceNumber) ;

                    line_item += spaceStr + amount_item;
                    printer.printBytes(line_item.getBytes());
                    i++;
                }

                printer.printBytes("================================".getBytes());

                String paymethod = this.context.getResources().getString(R.string.payinfo_text_paymethod)+": ";

                // getMethod must not be null. A null method throws NullPointerException here,
                // which ends the receipt early and is rethrown after close.
                String paymethodItem = paymethod+repeat(" ", 32 - paymethod.length()-this.incomingPayment.getMethod().length())+this.incomingPayment.getMethod();
                printer.printBytes(paymethodItem.getBytes());

                String amount_title = this.context.getResources().getString(R.string.text_receipt_payment)+": ";

                // Currency, a space and the formatted total are right-aligned after the title. For
                // example, a title "Paid: " (6 characters) and "USD 250.00" (10) leave 16 spaces.
                String amount = this.payment.getCompany().getConfiguration().getCurrency()+" "+getFormat().format(this.incomingPayment.getAmount());
                int spaceAmount = ( 32 - amount_title.length()) - amount.length();
                String spaceStrAmount = repeat(" ", spaceAmount) ;
                amount_title += spaceStrAmount+amount;

                printer.printBytes(amount_title.getBytes());

                // Each card row is printed only when its field is non-empty, and each right-aligns
                // its value after the label.
                if(this.incomingPayment.getCardName() != null && !this.incomingPayment.getCardName().isEmpty()){
                    String cardholderTitle = this.context.getResources().getString(R.string.text_receipt_cardholder)+": ";
                    // 32digit 1field
                    int spaceNum = 32 - cardholderTitle.length();
                    String cardName = this.incomingPayment.getCardName();

                    String spaceS = repeat(" ", spaceNum - cardName.length());
                    cardholderTitle += spaceS + cardName;

                    printer.printBytes(cardholderTitle.getBytes());
                }

                if(this.incomingPayment.getCardNo() != null && !this.incomingPayment.getCardNo().isEmpty()){
                    String cardNoTitle = this.context.getResources().getString(R.string.text_receipt_cardno)+": ";
                    // 32digit 1field
                    int spaceNum = 32 - cardNoTitle.length();
                    // Shows at most the first four characters and adds a fixed masked tail:
                    // "1234567890123456" prints as "1234-xxxx-xxxx-xxxx", and "12" as
                    // "12-xxxx-xxxx-xxxx". The min keeps substring from throwing on values shorter
                    // than four characters.
                    int cardDigits = 4;
                    cardDigits = this.incomingPayment.getCardNo().length() < cardDigits ? this.incomingPayment.getCardNo().length() : cardDigits;
                    String cardNo = this.incomingPayment.getCardNo().substring(0, cardDigits)+"-xxxx-xxxx-xxxx";

                    String spaceS = repeat(" ", spaceNum - cardNo.length());
                    cardNoTitle += spaceS + cardNo;

                    printer.printBytes(cardNoTitle.getBytes());
                }

                if(this.incomingPayment.getApproval() != null && !this.incomingPayment.getApproval().isEmpty()){
                    String approval = this.context.getResources().getString(R.string.text_receipt_approval)+": ";
                    // 32digit 1field
                    String appItem = approval+repeat(" ", 32 - approval.length()-this.incomingPayment.getApproval().length())+this.incomingPayment.getApproval();
                    printer.printBytes(appItem.getBytes());
                }

                // A blank line and a row of 32 spaces feed paper before the cut.
                printer.printLine("");
                printer.printBytes(repeat(" ", 32).getBytes());

                // A failed cut is only printed as a stack trace, so flush still runs and the
                // method returns normally.
                try {
                    // paper cut
                    byte[] cutCommand = new byte[] {(byte)0x1D, (byte)0x56, (byte)0x42, (byte)0x00};
                    printer.printCommand(cutCommand);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                printer.flush();
            }catch (Exception e){
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
                // Rethrowing the caught Exception compiles with only IOException declared, because
                // Java's precise rethrow sees that the try body throws no other checked exception.
                throw e;
            }finally {
                // close runs on success and failure alike. Nulling the field means a second
                // printReceipt on this instance throws NullPointerException at connect.
                printer.close();
                printer = null;
            }
        }else{
            Log.e(this.getClass().getName(),"cannot connect to printer");
        }
    }


    public void setFormat(DecimalFormat format) {
        this.format = format;
    }

    /**
     * Returns input repeated kali times, or an empty string when kali is zero or negative, which
     * keeps overlong rows from failing.
     */
    public String repeat(String input, int kali) {
        StringBuffer a = new StringBuffer();
        for (int i = 1; i <= kali; i++)
            a.append(input);

        return a.toString();
    }
}
