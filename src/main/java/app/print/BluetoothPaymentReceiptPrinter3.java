/*
 * Prints a payment receipt on a Bluetooth printer, sending it line by line through a
 * BluetoothPrinter instance. The constructor takes the payment and company data from the
 * PrintIncomingPayment and fixes the number format from the company's configured decimal count.
 * printReceipt then connects to the given device, optionally prints a logo image, and sends the
 * company, date, customer, per-invoice and payment sections separated by rule lines. Right-aligned
 * rows are padded to 32 characters with repeat. After a printReceipt call that connects, the
 * printer field is null, so the instance cannot print again.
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

public class BluetoothPaymentReceiptPrinter3 {

    private Context context;
    /**
     * Formats the payment's document date as year-month-day; dateTimeFormat below stamps the
     * moment of printing.
     */
    private SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final BluetoothDevice device;
    private BluetoothPrinter printer;
    private IncomingPayment incomingPayment;
    private PrintIncomingPayment printData;
    /**
     * Set in the constructor and used for every amount on the receipt, both invoice rows and the
     * payment total; setNumberFormat can replace it before printing.
     */
    private DecimalFormat numberFormat;


    public BluetoothPaymentReceiptPrinter3(Context context, BluetoothDevice device, PrintIncomingPayment printData) {
        this.device= device;
        this.context= context;
        this.printData= printData;
        // Cached so printReceipt reads payment fields through this field, while company fields are
        // still read through printData.
        this.incomingPayment=printData.getIncomingPayment();
        printer= new BluetoothPrinter();

        // Stays 0 when the conversion below fails, so amounts then print with no fraction digits.
        Long amountDecimalNum=0l;
        try {
            // A failure caught by either handler below is only logged, and the default of 0 is
            // kept.
            amountDecimalNum = Long.valueOf(printData.getCompany().getConfiguration().getAmountDecimalNum());
        }catch (ClassCastException e){

            Log.e(this.getClass().getName(), "casting error");
        }catch (NumberFormatException e){
            Log.e(this.getClass().getName(), "parse error");
        }

        DecimalFormat df= new DecimalFormat();
        // Setting the maximum and minimum to the same count pins the fraction digits: with 2, an
        // amount of 5 prints as 5.00 and 3.456 rounds to 3.46, with the default locale's decimal
        // separator.
        df.setMaximumFractionDigits(amountDecimalNum.intValue());
        df.setMinimumFractionDigits(amountDecimalNum.intValue());
        this.setNumberFormat(df);
    }

    public DecimalFormat getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(DecimalFormat numberFormat) {
        this.numberFormat = numberFormat;
    }

    /**
     * If connect fails, nothing is sent and only a log entry is written. An exception while
     * printing skips the remaining lines, still reaches disconnect below and is then rethrown.
     */
    public void printReceipt() throws IOException {
        // A false result goes to the else branch, which only logs, so the caller sees no exception
        // in that case.
        boolean connected=printer.connect(device);
        if (connected) {
            try {
                printer.reset();
                printer.printLine("");
                // The logo is printed only when an image path is set; a null or empty path skips
                // the whole image block.
                if(this.printData.getPathImage()!= null && !this.printData.getPathImage().isEmpty()){
                    printer.sendCommand(PrinterCommands.IMAGE_START);

                    android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                    // ARGB_4444 requests a 16-bit pixel format for the decoded logo.
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    options.inPurgeable = true;
                    options.inInputShareable = true;

                    File photoFile= new File(this.printData.getPathImage());
                    Bitmap bmp;
                    // try-with-resources closes the file stream once decoding is done. A missing
                    // file throws FileNotFoundException here, which the outer catch logs and
                    // rethrows after the finally block disconnects.
                    try (FileInputStream photoStream = new FileInputStream(photoFile)) {
                        bmp=BitmapFactory.decodeStream(photoStream, null, options);
                    }
                    printer.sendCommand(PrinterCommands.IMAGE_START);
                    // decodeStream returns null for a file that is not an image; the receipt then
                    // prints without the logo.
                    if (bmp != null) {
                        printer.printImage(bmp);
                        // recycle frees the bitmap's pixel memory after its data has been sent;
                        // the bitmap must not be used after this.
                        if (!bmp.isRecycled()) {
                            bmp.recycle();
                        }
                    }
                    printer.sendCommand(PrinterCommands.IMAGE_END);
                    printer.sendCommand(PrinterCommands.IMAGE_FEED);
                }

                printer.printLine(this.printData.getCompany().getName());
                StringBuilder companyAddr= new StringBuilder();
                if (this.printData.getCompany().getAddress()!= null && !this.printData.getCompany().getAddress().isEmpty()){ companyAddr.append(this.printData.getCompany().getAddress());}
                if (this.printData.getCompany().getCity()!= null && !this.printData.getCompany().getCity().isEmpty()){ companyAddr.append(", "+this.printData.getCompany().getCity());}
                if (this.printData.getCompany().getState()!= null && !this.printData.getCompany().getState().isEmpty()){ companyAddr.append(", "+this.printData.getCompany().getState());}
                if (this.printData.getCompany().getCountry()!= null && !this.printData.getCompany().getCountry().isEmpty()){ companyAddr.append(", "+this.printData.getCompany().getCountry());}
                // Each part after the street is prefixed with a comma and a space, so street "Main
                // St" and city "Springfield" give "Main St, Springfield". The line is sent even
                // when every part is empty.
                printer.printLine(companyAddr.toString());
                if (this.printData.getCompany().getPhone()!= null && !this.printData.getCompany().getPhone().isEmpty()){ printer.printLine( this.printData.getCompany().getPhone());}
                if (this.printData.getCompany().getEmail()!= null && !this.printData.getCompany().getEmail().isEmpty()){ printer.printLine(this.printData.getCompany().getEmail());}
                printer.printBytes("================================".getBytes());

                // The date comes from the payment, while the transaction line below shows the
                // device clock at the time printing runs.
                printer.printLine(context.getResources().getString(R.string.text_receipt_date) + ": "+dateFormat.format(incomingPayment.getDocDate()));
                printer.printLine(context.getResources().getString(R.string.text_receipt_transaction) + ": "+dateTimeFormat.format(new Date()));
                printer.printLine(context.getResources().getString(R.string.text_receipt_paymentno) + ": "+incomingPayment.getPaymentNo());
                printer.printBytes("================================".getBytes());

                // Without a customer, the name and address lines are skipped, but the rule line
                // after this block is still printed.
                if (incomingPayment.getCustomer() != null) {
                    Partner customer = incomingPayment.getCustomer();
                    printer.printLine(context.getResources().getString(R.string.text_receipt_customer) + ": " + customer.getName());
                    StringBuilder custAddr= new StringBuilder();
                    if (customer.getAddress()!= null && !customer.getAddress().isEmpty()){custAddr.append(customer.getAddress());}
                    if (customer.getCity()!= null && !customer.getCity().isEmpty()){ custAddr.append(", "+customer.getCity());}
                    if (customer.getState()!= null && !customer.getState().isEmpty()){ custAddr.append(", "+customer.getState());}
                    if (customer.getCountry()!= null && !customer.getCountry().isEmpty()){ custAddr.append(", "+customer.getCountry());}
                    if (customer.getPostal()!= null && !customer.getPostal().isEmpty()){ custAddr.append(", "+customer.getPostal());}
                    printer.printLine(custAddr.toString());
                }
                printer.printBytes("================================".getBytes());
                // Numbers the invoice rows from 1, in the order getLines returns them.
                int i=1;
                for (IncomingPaymentLine line : incomingPayment.getLines()) {
                    if(line.getStore()!=null){
                        printer.printLine(line.getStore().getName());
                    }
                    String lineAmount;
                    int space=32;
                    lineAmount = getNumberFormat().format(line.getAmount());
                    // Pads each row to 32 characters. For i = 1, invoice "INV-001" and amount
                    // "150.00", the left part "1. INV-001" has 10 characters, so spaceCount = 32 -
                    // 10 - 6 = 16. If the two parts together exceed 32, spaceCount is negative,
                    // repeat adds nothing and the row is longer than 32.
                    int spaceCount=space-(i+". "+ line.getInvNo()).length();
                    spaceCount-=(lineAmount).length();
                    String totalLine = (i+". "+ line.getInvNo())+repeat(" ",spaceCount)+lineAmount;
                    byte[] w = totalLine.getBytes();
                    printer.printBytes(w);
                    i++;
                }
                printer.printBytes("================================".getBytes());
                // The payment method row uses the same 32-character right alignment; getMethod
                // must not return null, because its length is taken.
                String label=context.getResources().getString(R.string.payinfo_text_paymethod) + ": ";
                int spaceCount=32;
                String totalLbl=label;
                spaceCount-=label.length();
                String paymentMthd = incomingPayment.getMethod();
                spaceCount-=paymentMthd.length();
                String totalLine = totalLbl+repeat(" ",spaceCount)+paymentMthd;
                byte[] w = totalLine.getBytes();
                printer.printBytes(w);

                label=context.getResources().getString(R.string.text_receipt_payment) + ": ";
                totalLbl=label;
                spaceCount=32-label.length();
                // Combines the configured currency, a space and the formatted payment amount. For
                // example, "USD" and 1250 with two fraction digits give "USD 1,250.00" in a locale
                // that groups with commas.
                String paymentTotal = printData.getCompany().getConfiguration().getCurrency() +" "+ getNumberFormat().format(incomingPayment.getAmount());
                spaceCount-=paymentTotal.length();
                totalLine = totalLbl+repeat(" ",spaceCount)+paymentTotal;
                w = totalLine.getBytes();
                printer.printBytes(w);

                if (incomingPayment.getCardName() != null && !incomingPayment.getCardName().isEmpty()) {
                    label = context.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                    totalLbl = label;
                    spaceCount = 32 - label.length();
                    String paymentCardHolder = incomingPayment.getCardName();
                    spaceCount -= paymentCardHolder.length();
                    totalLine = totalLbl + repeat(" ", spaceCount) + paymentCardHolder;
                    w = totalLine.getBytes();
                    printer.printBytes(w);
                }

                if (incomingPayment.getCardNo() != null && !incomingPayment.getCardNo().isEmpty()) {
                    label = context.getResources().getString(R.string.text_receipt_cardno) + ": ";
                    totalLbl = label;
                    spaceCount = 32 - label.length();
                    // only the first four digits of the card number are printed
                    int cardDigits=4;
                    // A number shorter than four characters is used whole, which keeps substring
                    // in range; "12" prints as "12-xxxx-xxxx-xxxx".
                    cardDigits=incomingPayment.getCardNo().length()< cardDigits ? incomingPayment.getCardNo().length() : cardDigits;
                    String paymentCardNo = incomingPayment.getCardNo().substring(0,cardDigits);
                    paymentCardNo+="-xxxx-xxxx-xxxx";
                    spaceCount -= paymentCardNo.length();
                    totalLine = totalLbl + repeat(" ", spaceCount) + paymentCardNo;
                    w = totalLine.getBytes();
                    printer.printBytes(w);
                }

                if (incomingPayment.getApproval() != null && !incomingPayment.getApproval().isEmpty()) {
                    label = context.getResources().getString(R.string.text_receipt_approval) + ": ";
                    totalLbl = label;
                    spaceCount = 32 - label.length();
                    String paymentApproval = incomingPayment.getApproval();
                    spaceCount -= paymentApproval.length();
                    totalLine = totalLbl + repeat(" ", spaceCount) + paymentApproval;
                    w = totalLine.getBytes();
                    printer.printBytes(w);
                }
                printer.printLine("");
                printer.printLine("");
                // finish is the last command of a successful print, sent after two blank lines.
                printer.finish();
            } catch (Exception e) {
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
                throw e;
            } finally {
                // Runs after both success and a caught exception, before the exception goes on to
                // the caller.
                printer.disconnect();
                // Each instance supports one connected print; a new instance is needed for the
                // next receipt.
                printer=null;
            }
        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns str repeated the given number of times. Zero or a negative count gives an empty
     * string, which is how rows too long for 32 columns end up with no padding instead of failing.
     */
    public String repeat(String str, int times) {
        StringBuffer ret = new StringBuffer();
        for (int i= 1; i <= times; i++) {
            ret.append(str);
        }
        return ret.toString();
    }

}
