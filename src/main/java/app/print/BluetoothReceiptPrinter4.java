/*
 * Formats one incoming payment as a receipt and streams it straight to a given Bluetooth device
 * through BluetoothPrinter. The receipt has an optional logo image, a company header, document
 * dates and number, a customer block and one numbered row per invoice line, followed by payment
 * method, amount and optional card details. The constructor fixes the amount format from the
 * company configuration. print() opens the connection, writes the sections in that order and
 * closes it in finally whether writing succeeds or throws. Two-column rows are padded with spaces
 * to 48 characters so the value sits at the right edge.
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

import bluetoothprint.BluetoothPrinter;
import bluetoothprint.PrinterCommands;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class BluetoothReceiptPrinter4 {

    /**
     * Connection target handed to BluetoothPrinter.connect in print().
     */
    private final BluetoothDevice device;
    private Context context;
    /**
     * Set to null once print() closes the connection, so each instance prints once; a second
     * print() call would throw NullPointerException at connect.
     */
    private BluetoothPrinter printer;


    /**
     * Read from payment in the constructor; it supplies the document fields (dates, number,
     * customer, lines, amounts, card data), while payment supplies the company and the logo path.
     */
    private IncomingPayment incomingPayment;
    private PrintIncomingPayment payment;

    /**
     * Applied to every amount on the receipt; built in the constructor with equal minimum and
     * maximum fraction digits.
     */
    private DecimalFormat amountFormat;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The document date prints as a date only, while the transaction line uses this date-and-time
     * pattern.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public BluetoothReceiptPrinter4(Context context, BluetoothDevice device, PrintIncomingPayment payment)
    {
        this.device = device;
        this.context = context;
        this.payment = payment;
        this.incomingPayment = payment.getIncomingPayment();
        this.printer = new BluetoothPrinter();


        // Stays 0 if reading the configured digit count fails, so amounts then print with no
        // fraction digits.
        Long amountDecimal = 0L;

        try{
            // A value that does not parse as a number raises NumberFormatException; both caught
            // failures are only logged and the default of 0 is kept.
            amountDecimal = Long.valueOf(payment.getCompany().getConfiguration().getAmountDecimalNum());

        }catch(ClassCastException exception) {

            Log.e(getClass().getName(), "casting error");
        }
        catch (NumberFormatException exception){

            Log.e(getClass().getName(), "parse error");

        }

        DecimalFormat decimalFormatter = new DecimalFormat();
        // Setting both limits to the same count fixes the digits: with 2, 1234.5 prints as
        // 1,234.50 in an English locale and 7 as 7.00.
        decimalFormatter.setMaximumFractionDigits(amountDecimal.intValue());
        decimalFormatter.setMinimumFractionDigits(amountDecimal.intValue());

        this.setAmountFormat(decimalFormatter);
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    /**
     * Prints one incoming-payment receipt to the given device, right-aligning two-column rows to
     * 48 characters. An unreachable device is only logged. Any exception while printing is logged
     * and cuts the receipt short, the connection is closed in either case, and the exception then
     * reaches the caller.
     */
    public void print () throws IOException {

        // connect returns false when the device cannot be reached; that branch only logs and
        // returns without throwing, so callers see no error.
        if(printer.connect(device))
        {
            try
            {
                printer.initPrinter();
                printer.printText(""); // keep the first line

                // The logo block runs only for a non-empty image path; a missing file makes
                // FileInputStream throw, which ends the receipt through the catch below.
                if(payment.getPathImage() != null && !payment.getPathImage().isEmpty()){

                    printer.sendCommand(PrinterCommands.ALIGN_CENTER);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444; // prepare to receive image
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    File file = new File(payment.getPathImage());
                    Bitmap bm;
                    // try-with-resources closes the stream once decoding is done, before any image
                    // bytes go to the printer.
                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                        bm = BitmapFactory.decodeStream(fileInputStream, null, options);
                    }

                    printer.sendCommand(PrinterCommands.ALIGN_CENTER);
                    // decodeStream returns null for a file that is not an image; the receipt then
                    // prints without the logo.
                    if (bm != null) {
                        //logo alignment
                        printer.printImage(bm);
                        //check recycle
                        if (!bm.isRecycled()) {
                            // Frees the bitmap's pixel memory after printImage has sent it; the
                            // isRecycled check avoids recycling twice.
                            bm.recycle();
                        }
                    }

                    // Left alignment and a line feed are restored so the text header starts below
                    // the logo.
                    printer.sendCommand(PrinterCommands.ALIGN_LEFT);
                    printer.sendCommand(PrinterCommands.LINE_FEED);

                }

                printer.printText(payment.getCompany().getName());
                StringBuilder address = new StringBuilder();
                // Each non-empty part after the first gets a ", " prefix; with an empty address
                // and city "Springfield" the line reads ", Springfield", and with every part empty
                // a blank line prints.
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
                printer.printText(address.toString());

                if (payment.getCompany().getPhone() != null && !payment.getCompany().getPhone().isEmpty()) {
                    printer.printText(payment.getCompany().getPhone());
                }
                if (payment.getCompany().getEmail() != null && !payment.getCompany().getEmail().isEmpty()) {
                    printer.printText(payment.getCompany().getEmail());
                }


                printer.printBytes("================================".getBytes());
                // A null document date makes format throw; the receipt then stops and the
                // exception reaches the caller.
                printer.printText(context.getResources().getString(R.string.text_receipt_date) + ": " +dateFormat.format(incomingPayment.getDocDate()) );
                // The transaction line shows the time of printing from new Date(), not a stored
                // value.
                printer.printText(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()));
                printer.printText(context.getResources().getString(R.string.text_receipt_paymentno) + ": " + incomingPayment.getPaymentNo());
                printer.printBytes("================================".getBytes());

                // The customer block prints only when a customer is attached; its address joins
                // parts with ", " like the company address and adds the postal code.
                if (incomingPayment.getCustomer() != null) {

                    Partner customer = incomingPayment.getCustomer();

                    printer.printText(context.getResources().getString(R.string.text_receipt_customer) + ": " + customer.getName());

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

                    printer.printText(customerAddress.toString());

                }
                printer.printBytes("================================".getBytes());

                //loop payment invoice
                int no = 1;
                for (IncomingPaymentLine paymentLine : incomingPayment.getLines()) {

                    if (paymentLine.getStore() != null) {
                        printer.printText(paymentLine.getStore().getName());
                    }

                    // Row numbers start at 1 and rise per line; a store name line above a row does
                    // not use up a number.
                    String line = no++ + ". " + paymentLine.getInvNo();
                    // Right-aligns the amount in 48 columns: "1. INV-001" (10 chars) leaves 38,
                    // and amount "1,500.00" (8 chars) gets 30 spaces, giving exactly 48. If label
                    // and amount exceed 48, repeat gets a negative count and adds no spaces.
                    int tempWidth = 48 - line.length();
                    String amount = this.getAmountFormat().format(paymentLine.getAmount());
                    String spaces = repeat(" ", tempWidth - amount.length());
                    line = line + spaces + amount;
                    printer.printBytes(line.getBytes());

                }

                printer.printBytes("================================".getBytes());

                String payMethodTitle = context.getResources().getString(R.string.payinfo_text_paymethod) + ": ";
                // The method text length is subtracted up front, so repeat takes tempWidth
                // directly; the row still totals 48 columns.
                int tempWidth = 48 - payMethodTitle.length() - incomingPayment.getMethod().length();
                String spaces = repeat(" ",tempWidth);
                payMethodTitle = payMethodTitle + spaces + incomingPayment.getMethod()   ;
                printer.printBytes(payMethodTitle.getBytes());

                //payment amount
                String amountTitle = context.getResources().getString(R.string.text_receipt_payment) + ": ";
                tempWidth = 48 - amountTitle.length();
                // Currency code and formatted total are joined by one space, for example "USD
                // 1,500.00", and the whole string is right-aligned.
                String paymentAmount = payment.getCompany().getConfiguration().getCurrency() + " " + this.getAmountFormat().format(incomingPayment.getAmount());
                spaces = repeat(" ", tempWidth - paymentAmount.length());
                amountTitle = amountTitle + spaces + paymentAmount;
                printer.printBytes(amountTitle.getBytes());

                if(incomingPayment.getCardName() != null && !incomingPayment.getCardName().isEmpty()){

                    String cardholderTitle = context.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                    tempWidth = 48 - cardholderTitle.length();
                    String cardholder = incomingPayment.getCardName();
                    spaces = repeat(" ", tempWidth - cardholder.length());
                    cardholderTitle = cardholderTitle + spaces + cardholder ;
                    printer.printBytes(cardholderTitle.getBytes());

                }

                if(incomingPayment.getCardNo() != null && !incomingPayment.getCardNo().isEmpty()){
                    String cardNoTitle = context.getResources().getString(R.string.text_receipt_cardno) + ": ";
                    tempWidth = 48 - cardNoTitle.length();
                    // Keeps at most the first four characters and masks the rest with a fixed
                    // suffix: "4111111111111111" prints as "4111-xxxx-xxxx-xxxx" and "41" as
                    // "41-xxxx-xxxx-xxxx"; the length check keeps substring in range.
                    int end = 4;
                    if (incomingPayment.getCardNo().length() < 4) {

                        end = incomingPayment.getCardNo().length();

                    }
                    String cardNo = incomingPayment.getCardNo().substring(0, end) + "-xxxx-xxxx-xxxx";
                    spaces = repeat(" ", tempWidth - cardNo.length());
                    cardNoTitle = cardNoTitle + spaces + cardNo ;
                    printer.printBytes(cardNoTitle.getBytes());
                }

                if(incomingPayment.getApproval() !=null && !incomingPayment.getApproval().isEmpty()){

                    String approvalTitle  = context.getResources().getString(R.string.text_receipt_approval) + ": ";
                    tempWidth = 48 - approvalTitle.length();
                    String approval = incomingPayment.getApproval();
                    spaces = repeat(" ", tempWidth - approval.length());
                    approvalTitle = approvalTitle + spaces + approval;
                    printer.printBytes(approvalTitle.getBytes());
                }


                // Two blank lines feed paper past the last row before finishPrint.
                printer.printText("");
                printer.printText("");
                printer.finishPrint();
            }
            catch (Exception e)
            {
                // String.valueOf turns a null message into "null" so logging cannot throw; the
                // exception is then passed to the caller after finally closes the printer.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
                throw e;
            }
            finally
            {
                //dont forget to close printer after done printing receipt
                printer.close();
                printer = null;
            }
        }
        else
        {
            Log.e(this.getClass().getName(),"cannot connect to printer");
        }

    }

    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }


    /**
     * Returns text repeated loops times, for example repeat(" ", 3) gives three spaces; zero or a
     * negative count returns an empty string, which the padding relies on for overlong rows.
     */
    public String repeat(String text, int loops){

        StringBuffer repeaterBuffer = new StringBuffer();
        for (int i = 1; i <= loops; i++) {
            repeaterBuffer.append(text);
        }

        return repeaterBuffer.toString();
    }
}
