/*
 * Turns one incoming payment into a StarPRNT command buffer and writes it to an already opened
 * Bluetooth port. buildReceipt assembles, in order, the company header; the document date, print
 * time and payment number; the optional customer block; one line per paid invoice; and the payment
 * method, amount and optional card and approval details, ending with a partial cut. print() calls
 * buildReceipt, writes the bytes in one call and closes the port. Lines are padded for a
 * 32-character width, and the amount format comes from the company configuration read in the
 * constructor.
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireap_fin.model.IncomingPayment;
import com.rallalin.ireap_fin.model.IncomingPaymentLine;
import com.rallalin.ireap_fin.model.Partner;
import com.rallalin.ireap_fin.model.PrintIncomingPayment;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import command.StarCommandBuilder;
import command.StarCommandBuilder.CutMode;
import command.StarCommandFactory;
import command.StarCommandFactory.StarPrinterModel;
import port.BluetoothPort;
import port.PortException;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class StarReceiptPrinter {
    private PrintIncomingPayment printPayment;
    /**
     * Taken from the payload once at construction; buildReceipt reads all payment details from
     * here.
     */
    private IncomingPayment incomingPayment;
    private BluetoothPort port;
    private DecimalFormat amountFormat;
    private Context context;
    /**
     * dateFormat shows the payment's document date; dateTimeFormat, declared next, shows the
     * moment of printing.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public StarReceiptPrinter(Context context, PrintIncomingPayment printPayment, BluetoothPort port) {
        this.context = context;
        this.printPayment = printPayment;
        this.incomingPayment = printPayment.getIncomingPayment();
        this.port = port;
        // Stays 0, giving whole-number amounts, when the configured value fails to parse or cast;
        // a missing company or configuration throws instead.
        Long amountDecimal = 0L;
        try {
            amountDecimal = Long.valueOf(printPayment.getCompany().getConfiguration().getAmountDecimalNum());
        } catch (ClassCastException e) {
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException e) {
            Log.e(getClass().getName(), "parse error");
        }

        DecimalFormat format = new DecimalFormat();
        // Equal minimum and maximum make every amount carry exactly that many decimals, so with 2,
        // 7 prints as 7.00.
        format.setMaximumFractionDigits(amountDecimal.intValue());
        format.setMinimumFractionDigits(amountDecimal.intValue());
        setAmountFormat(format);
    }

    public byte[] buildReceipt() {
        // Commands are generated for the StarPRNT model; nothing reaches the printer until print()
        // writes the built array.
        StarCommandBuilder builder = StarCommandFactory.create(StarPrinterModel.StarPRNT);
        builder.initialize();
        // Text is encoded as US-ASCII. Characters outside ASCII come out as '?'.
        Charset ascii = Charset.forName("US-ASCII");
        Log.d(getClass().getName(), "building receipt");
        builder.alignCenter();
        if (printPayment.getPathImage() != null && !printPayment.getPathImage().isEmpty()) {
        }
        builder.appendText(printPayment.getCompany().getName().getBytes(ascii));
        StringBuilder companyAddressBuilder = new StringBuilder();
        // City, state and country are each prefixed with ", " and skipped when null or empty; the
        // resulting line is appended even when empty.
        if (printPayment.getCompany().getAddress() != null && !printPayment.getCompany().getAddress().isEmpty()) {
            companyAddressBuilder.append(printPayment.getCompany().getAddress());
        }
        if (printPayment.getCompany().getCity() != null && !printPayment.getCompany().getCity().isEmpty()) {
            companyAddressBuilder.append(", " + printPayment.getCompany().getCity());
        }
        if (printPayment.getCompany().getState() != null && !printPayment.getCompany().getState().isEmpty()) {
            companyAddressBuilder.append(", " + printPayment.getCompany().getState());
        }
        if (printPayment.getCompany().getCountry() != null && !printPayment.getCompany().getCountry().isEmpty()) {
            companyAddressBuilder.append(", " + printPayment.getCompany().getCountry());
        }
        builder.appendText(companyAddressBuilder.toString().getBytes(ascii));

        if (printPayment.getCompany().getPhone() != null && !printPayment.getCompany().getPhone().isEmpty()) {
            builder.appendText(printPayment.getCompany().getPhone().getBytes(ascii));
        }
        if (printPayment.getCompany().getEmail() != null && !printPayment.getCompany().getEmail().isEmpty()) {
            builder.appendText(printPayment.getCompany().getEmail().getBytes(ascii));
        }
        builder.appendText("================================".getBytes(ascii));
        // The document date comes from the payment, while the transaction line shows the current
        // time when the receipt is built.
        builder.appendText((context.getResources().getString(R.string.text_receipt_date) + ": " + dateFormat.format(incomingPayment.getDocDate())).getBytes(ascii));
        builder.appendText((context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date())).getBytes(ascii));
        builder.appendText((context.getResources().getString(R.string.text_receipt_paymentno) + ": " + incomingPayment.getPaymentNo()).getBytes(ascii));
        builder.appendText("================================".getBytes(ascii));
        // The customer block, including a postal code that the company header lacks, is printed
        // only when a customer is attached.
        if (incomingPayment.getCustomer() != null) {
            Partner customer = incomingPayment.getCustomer();
            builder.appendText((context.getResources().getString(R.string.text_receipt_customer) + ": " + customer.getName()).getBytes(ascii));
            StringBuilder customerAddressBuilder = new StringBuilder();
            if (customer.getAddress() != null && !customer.getAddress().isEmpty()) {
                customerAddressBuilder.append(customer.getAddress());
            }
            if (customer.getCity() != null && !customer.getCity().isEmpty()) {
                customerAddressBuilder.append(", " + customer.getCity());
            }
            if (customer.getState() != null && !customer.getState().isEmpty()) {
                customerAddressBuilder.append(", " + customer.getState());
            }
            if (customer.getCountry() != null && !customer.getCountry().isEmpty()) {
                customerAddressBuilder.append(", " + customer.getCountry());
            }
            if (customer.getPostal() != null && !customer.getPostal().isEmpty()) {
                customerAddressBuilder.append(", " + customer.getPostal());
            }
            builder.appendText(customerAddressBuilder.toString().getBytes(ascii));
        }

        builder.appendText("================================".getBytes(ascii));
        int line = 1;
        for (IncomingPaymentLine paymentLine : incomingPayment.getLines()) {
            // A store name, when present, gets its own line above the item.
            if (paymentLine.getStore() != null) {
                builder.appendText(paymentLine.getStore().getName().getBytes(ascii));
            }
            String docNo = line++ + ". " + paymentLine.getInvNo();
            int docNoSpaces = 32 - docNo.length();
            String amount = getAmountFormat().format(paymentLine.getAmount());
            // Spaces fill the gap so the amount ends at column 32: "1. INV-7" is 8 characters and
            // "250.00" is 6, leaving 32 - 8 - 6 = 18. Item amounts carry no currency prefix,
            // unlike the total, and a line over 32 characters gets no spaces.
            int amountSpaces = docNoSpaces - amount.length();
            builder.appendText((docNo + repeat(" ", amountSpaces) + amount).getBytes(ascii));
        }
        builder.appendText("================================".getBytes(ascii));
        String payMethod = context.getResources().getString(R.string.payinfo_text_paymethod) + ": ";
        int payMethodSpace = 32 - payMethod.length();
        // Same right-alignment as the items: the method text ends at column 32.
        payMethodSpace = payMethodSpace - incomingPayment.getMethod().length();
        builder.appendText((payMethod + repeat(" ", payMethodSpace) + incomingPayment.getMethod()).getBytes(ascii));
        String amountTitle = context.getResources().getString(R.string.text_receipt_payment) + ": ";
        int paymentAmountSpace = 32 - amountTitle.length();
        // The payment total is prefixed with the configured currency and a space before its width
        // is subtracted.
        String amount = printPayment.getCompany().getConfiguration().getCurrency()
                + " " + getAmountFormat().format(incomingPayment.getAmount());
        paymentAmountSpace = paymentAmountSpace - amount.length();
        builder.appendText((amountTitle + repeat(" ", paymentAmountSpace) + amount).getBytes(ascii));
        // Card holder, card number and approval each print only when the payment has a non-empty
        // value for them.
        if (incomingPayment.getCardName() != null && !incomingPayment.getCardName().isEmpty()) {
            String cardName = context.getResources().getString(R.string.text_receipt_cardholder) + ": ";
            int cardNameLength = 32 - cardName.length();
            String cardName2 = incomingPayment.getCardName();
            cardNameLength = cardNameLength - cardName2.length();
            builder.appendText((cardName + repeat(" ", cardNameLength) + cardName2).getBytes(ascii));
        }
        if (incomingPayment.getCardNo() != null && !incomingPayment.getCardNo().isEmpty()) {
            String cardNo = context.getResources().getString(R.string.text_receipt_cardno) + ": ";
            int cardNoSpace = 32 - cardNo.length();
            int truncatedLengh = 4;

            // Keeps at most the first four characters so substring cannot run past a shorter
            // number: "12345678" prints as "1234-xxxx-xxxx-xxxx", and "12" as "12-xxxx-xxxx-xxxx".
            if (incomingPayment.getCardNo().length() < 4) {
                truncatedLengh = incomingPayment.getCardNo().length();
            }

            String cardNo2 = incomingPayment.getCardNo().substring(0, truncatedLengh) + "-xxxx-xxxx-xxxx";
            cardNoSpace = cardNoSpace - cardNo2.length();
            builder.appendText((cardNo + repeat(" ", cardNoSpace) + cardNo2).getBytes(ascii));
        }
        if (incomingPayment.getApproval() != null && !incomingPayment.getApproval().isEmpty()) {
            String appno = context.getResources().getString(R.string.text_receipt_approval) + ": ";
            int appnoSpace = 32 - appno.length();
            String appno2 = incomingPayment.getApproval();
            appnoSpace = appnoSpace - appno2.length();
            builder.appendText((appno + repeat(" ", appnoSpace) + appno2).getBytes(ascii));
        }
        // The partial cut with feed ends the buffer, and build() then yields the complete command
        // array.
        builder.cut(CutMode.PartialCutWithFeed);
        return builder.build();
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    /**
     * Writes the whole receipt in one call. The port is closed in finally whether or not the write
     * succeeded, and the field is cleared, so an instance prints once. A PortException is printed
     * here and then, like any other exception, reaches the caller.
     */
    public void print() throws PortException {
        try {
            // The whole buffer is built before anything is sent, so an exception while building
            // writes nothing, and the port is still closed below.
            byte[] data = buildReceipt();
            port.write(data, 0, data.length);
        } catch (PortException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The null check covers an instance whose port was already released by an earlier
            // call.
            if (port != null) {
                try {
                    BluetoothPort.close(port);
                    port = null;
                    Log.d(getClass().getName(), "port released");
                } catch (PortException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }

    /**
     * Returns val repeated size times; zero or a negative size gives an empty string, which is why
     * overlong lines end up unpadded.
     */
    public String repeat(String val, int size) {
        StringBuffer result = new StringBuffer();
        for (int i = 1; i <= size; i++) {
            result.append(val);
        }
        return result.toString();
    }
}
