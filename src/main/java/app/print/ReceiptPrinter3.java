/*
 * Prints a single incoming-payment receipt on a 32-column Bluetooth line printer through the
 * static LinePrinter API. The constructor unwraps the payment record and fixes the amount format
 * from the company's decimal setting. print() resets any earlier connection and connects by the
 * device's address. It then writes the header, dates, payment number, optional customer block,
 * numbered invoice lines, method and amount, and optional card holder, masked card number and
 * approval code. Errors while writing close the connection and are rethrown, while a failed
 * connect returns silently.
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

import lineprinter.LinePrinter;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class ReceiptPrinter3 {
    private BluetoothDevice device;
    private Context context;
    private PrintIncomingPayment receipt;
    /**
     * The payment record inside receipt. Company header and currency come from receipt, document
     * fields from this.
     */
    private IncomingPayment payment;

    private DecimalFormat amountFormat;
    /**
     * Both formats use the default locale and time zone. dateFormat is for the document date and
     * dateTimeFormat for the current time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public ReceiptPrinter3(Context context, BluetoothDevice device, PrintIncomingPayment payment) {
        this.device = device;
        this.context = context;
        this.receipt = payment;

        // Unwrapped once here; a null inner payment only fails later, when print() reads its
        // fields.
        this.payment = payment.getIncomingPayment();
        // Kept at 0 if the configured count is not a valid number, so amounts then show no
        // decimals.
        Long decimalNum = 0L;
        try {
            decimalNum = Long.valueOf(payment.getCompany().getConfiguration().getAmountDecimalNum());
        } catch (ClassCastException e) {
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException ex) {
            Log.e(getClass().getName(), "parse error");
        }
        // Fraction digits are pinned: with 2, 99.5 prints as 99.50; with 0 it prints as 100, since
        // DecimalFormat rounds half-even.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(decimalNum.intValue());
        df.setMinimumFractionDigits(decimalNum.intValue());
        this.setAmountFormat(df);
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    public void print() {

        // Closes first so a connection left from an earlier print does not stand in the way of the
        // new connect.
        LinePrinter.close();

        // On a failed connect the method returns without an exception, so callers cannot tell this
        // from a successful print.
        if (!LinePrinter.connect(device.getAddress())) {
            LinePrinter.close();
            return;
        }

        // Text is written only when the printer reports no error after connecting; otherwise only
        // a log line is written.
        if (!LinePrinter.hasError()) {
            try {
                LinePrinter.reset();
                LinePrinter.initialize();
                if (this.receipt.getPathImage() != null) {
                    if (!this.receipt.getPathImage().isEmpty()) {
                        // the logo is not printed on this printer
                    }
                }

                LinePrinter.printLine(this.receipt.getCompany().getName());

                // Company address parts are joined with ", " and null or empty parts are skipped.
                // Unlike the customer block, no postal code is added.
                StringBuilder address = new StringBuilder();
                if (this.receipt.getCompany().getAddress() != null) {
                    if (!this.receipt.getCompany().getAddress().isEmpty()) {
                        address.append(this.receipt.getCompany().getAddress());
                    }
                }
                if (this.receipt.getCompany().getCity() != null) {
                    if (!this.receipt.getCompany().getCity().isEmpty()) {
                        address.append(", " + this.receipt.getCompany().getCity());
                    }
                }
                if (this.receipt.getCompany().getState() != null) {
                    if (!this.receipt.getCompany().getState().isEmpty()) {
                        address.append(", " + this.receipt.getCompany().getState());
                    }
                }
                if (this.receipt.getCompany().getCountry() != null) {
                    if (!this.receipt.getCompany().getCountry().isEmpty()) {
                        address.append(", " + this.receipt.getCompany().getCountry());
                    }
                }

                LinePrinter.printLine(address.toString());

                if (this.receipt.getCompany().getPhone() != null) {
                    if (!this.receipt.getCompany().getPhone().isEmpty()) {
                        LinePrinter.printLine(this.receipt.getCompany().getPhone());
                    }
                }

                if (this.receipt.getCompany().getEmail() != null) {
                    if (!this.receipt.getCompany().getEmail().isEmpty()) {
                        LinePrinter.printLine(this.receipt.getCompany().getEmail());
                    }

                }

                LinePrinter.printLine("================================");

                // The payment's document date, date only; the next line shows when the receipt was
                // actually printed.
                String docDate = this.dateFormat.format(this.payment.getDocDate());
                String receiptDate = this.context.getResources().getString(R.string.text_receipt_date) + ": " + docDate;
                LinePrinter.printLine(receiptDate);

                String actualTransTime = this.dateTimeFormat.format(new Date());
                LinePrinter.printLine(this.context.getResources().getString(R.string.text_receipt_transaction) + ": " + actualTransTime);

                String paymentNo = this.context.getResources().getString(R.string.text_receipt_paymentno) + ": " + this.payment.getPaymentNo();
                LinePrinter.printLine(paymentNo);

                LinePrinter.printLine("================================");

                // The customer name and address lines are printed only when a customer is set.
                if (this.payment.getCustomer() != null) {
                    Partner customer = this.payment.getCustomer();
                    String customerName = this.context.getResources().getString(R.string.text_receipt_customer) + ": " + customer.getName();
                    LinePrinter.printLine(customerName);

                    StringBuilder addressCustomer = new StringBuilder();
                    if (customer.getAddress() != null) {
                        if (!customer.getAddress().isEmpty()) {
                            addressCustomer.append(customer.getAddress());
                        }
                    }
                    if (customer.getCity() != null) {
                        if (!customer.getCity().isEmpty()) {
                            addressCustomer.append(", " + customer.getCity());
                        }
                    }
                    if (customer.getState() != null) {
                        if (!customer.getState().isEmpty()) {
                            addressCustomer.append(", " + customer.getState());
                        }
                    }
                    if (customer.getCountry() != null) {
                        if (!customer.getCountry().isEmpty()) {
                            addressCustomer.append(", " + customer.getCountry());
                        }
                    }
                    // The customer address also ends with the postal code when one is present.
                    if (customer.getPostal() != null) {
                        if (!customer.getPostal().isEmpty()) {
                            addressCustomer.append(", "+ customer.getPostal());
                        }
                    }

                    LinePrinter.printLine(addressCustomer.toString());
                }

                LinePrinter.printLine("================================");

                // Invoice lines are numbered from 1 in list order.
                int i = 1;
                String invoiceName;
                String nominalFormat;
                for (IncomingPaymentLine line : this.payment.getLines()) {
                    // A line's store name, when present, gets its own line above the invoice.
                    if (line.getStore() != null) {
                        String storeName = line.getStore().getName();
                        LinePrinter.printLine(storeName);
                    }
                    invoiceName = i + ". " + line.getInvNo();
                    // Right-aligns the amount to column 32: "1. INV-7" (8 chars) leaves t = 24,
                    // and "250.00" (6 chars) gets 18 spaces before it. Invoice amounts carry no
                    // currency, unlike the payment amount below.
                    int t = 32 - invoiceName.length();
                    nominalFormat = this.getAmountFormat().format(line.getAmount());
                    LinePrinter.printLine(invoiceName + repeat(" ", t - nominalFormat.length()) + nominalFormat);
                    i++;
                }

                LinePrinter.printLine("================================");

                String methodName = this.context.getResources().getString(R.string.payinfo_text_paymethod) + ": ";
                // The method is right-aligned. A null method throws NullPointerException, which
                // closes the connection and reaches the caller.
                LinePrinter.printLine(methodName + repeat(" ",32 - methodName.length() - payment.getMethod().length()) + this.payment.getMethod());

                String nominalName = this.context.getResources().getString(R.string.text_receipt_payment) + ": ";
                int f = 32 - nominalName.length();
                // Uses the record's own amount, not a sum of the invoice lines, prefixed with the
                // company currency.
                nominalFormat = this.receipt.getCompany().getConfiguration().getCurrency() + " " + this.getAmountFormat().format(this.payment.getAmount());
                LinePrinter.printLine(nominalName + repeat(" ", f - nominalFormat.length()) + nominalFormat);

                if (this.payment.getCardName() != null) {
                    if (!this.payment.getCardName().isEmpty()) {
                        String name = this.context.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                        int g = 32 - name.length();
                        String pamentName = this.payment.getCardName();
                        LinePrinter.printLine(name + repeat(" ", g - pamentName.length()) + pamentName);
                    }
                }

                if (this.payment.getCardNo() != null) {
                    if (!this.payment.getCardNo().isEmpty()) {
                        String cardno = this.context.getResources().getString(R.string.text_receipt_cardno) + ": ";
                        int h = 32 - cardno.length();
                        // Shows at most the first 4 characters of the card number, followed by a
                        // fixed mask. "12345678" prints as "1234-xxxx-xxxx-xxxx", and "12" as
                        // "12-xxxx-xxxx-xxxx".
                        int cardDigits = 4;
                        if (this.payment.getCardNo().length() < 4) {
                            cardDigits = this.payment.getCardNo().length();
                        }
                        String cardnoFormat = this.payment.getCardNo().substring(0, cardDigits);
                        // The 15 added to the visible digits is the length of the mask, so the
                        // whole masked number ends at column 32.
                        cardno = cardno + repeat(" ", h - (cardnoFormat.length() + 15)) + cardnoFormat + "-xxxx-xxxx-xxxx";
                        LinePrinter.printLine(cardno);
                    }
                }

                if (this.payment.getApproval() != null) {
                    if (!this.payment.getApproval().isEmpty()) {
                        String approvalTitle = this.context.getResources().getString(R.string.text_receipt_approval) + ": ";
                        int h = 32 - approvalTitle.length();
                        String approval = this.payment.getApproval();
                        // Same right-alignment as the card holder line: label, padding, then the
                        // approval code ending at column 32.
                        LinePrinter.printLine(approvalTitle + repeat(" ", h - approval.length()) + approval);
                    }
                }

                // Three full-width blank lines feed paper after the last field, before finish()
                // and close().
                LinePrinter.printLine(repeat(" ",32));
                LinePrinter.printLine(repeat(" ",32));
                LinePrinter.printLine(repeat(" ",32));
                LinePrinter.finish();
                LinePrinter.close();
            } catch (Exception ex) {
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
                // The connection is closed here too, and the caller gets the error.
                LinePrinter.close();
                throw ex;
            }
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }

    /**
     * Returns ch repeated jumlah times. Zero or negative counts return an empty string, so text
     * wider than 32 columns is printed without padding.
     */
    public String repeat(String ch,int jumlah) {
        StringBuffer b = new StringBuffer();
        for (int i = 1; i <= jumlah; i++) {
            b.append(ch);
        }
        return b.toString();
    }
}
