/*
 * Builds the same period payment report as plain text, with newline-terminated lines padded to 32
 * columns. It hands that text to a ReceiptPreview when the shared PrinterConnection reports a
 * connection. buildReceiptText() does all the layout and only returns a String, so it can be used
 * without a printer. No logo is produced and no exception is caught, so bad report data surfaces
 * to the caller.
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireap_fin.model.IncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import textprint.PrinterConnection;
import textprint.ReceiptPreview;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class PaymentReceiptBuilder {

    /*
     * print data
     */
    private PrintReportIncomingPayment report;

    /*
     * date time formater
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /*
     * decimal formatter
     */
    private DecimalFormat format;

    /*
     * string res
     */
    private Context context;

    /**
     * Only the context for string resources and the report are kept; no device is involved, since
     * the connection is looked up through PrinterConnection in print().
     */
    public PaymentReceiptBuilder(Context context, PrintReportIncomingPayment report) {

        this.context = context;
        this.report = report;

        Long longDecimal = 0L;
        try {

            longDecimal = Long.valueOf(report.getCompany().getConfiguration().getAmountDecimalNum());
        }
        catch(ClassCastException e) {

            Log.e(getClass().getName(), "casting error");
        }
        catch (NumberFormatException e2) {

            Log.e(getClass().getName(), "parse error");
        }

        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(longDecimal.intValue());
        decimalFormat.setMinimumFractionDigits(longDecimal.intValue());
        setFormat(decimalFormat);

    }

    /**
     * All lines go into one StringBuffer separated by "\n"; the text begins with an empty line and
     * ends with an extra one after the total.
     */
    public String buildReceiptText() {

        // output buffer
        StringBuffer buf = new StringBuffer();
        buf.append("\n");

        // company logo
        if (report.getPathImage() != null && !report.getPathImage().isEmpty()) {
            // the text output has no logo
        }

        // header
        buf.append(report.getCompany().getName());
        buf.append("\n");
        StringBuilder addr = new StringBuilder();
        if (report.getCompany().getAddress() != null && !report.getCompany().getAddress().isEmpty()) {
            addr.append(report.getCompany().getAddress());
        }
        if (report.getCompany().getCity() != null && !report.getCompany().getCity().isEmpty()) {
            addr.append(", ");
            addr.append(report.getCompany().getCity());
        }
        if (report.getCompany().getState() != null && !report.getCompany().getState().isEmpty()) {
            addr.append(", ");
            addr.append(report.getCompany().getState());
        }
        if (report.getCompany().getCountry() != null && !report.getCompany().getCountry().isEmpty()) {
            addr.append(", ");
            addr.append(report.getCompany().getCountry());
        }
        buf.append(addr.toString());
        buf.append("\n");
        if (report.getCompany().getPhone() != null && !report.getCompany().getPhone().isEmpty()) {
            buf.append(report.getCompany().getPhone());
            buf.append("\n");
        }
        if (report.getCompany().getEmail() != null && !report.getCompany().getEmail().isEmpty()) {
            buf.append(report.getCompany().getEmail());
            buf.append("\n");
        }
        buf.append("===============================");
        buf.append("\n");

        // doc header
        String startDate = report.getDatePeriod().substring(0, 10);
        String endDate = report.getDatePeriod().substring(12, 23);
        buf.append(context.getResources().getString(R.string.text_report_date_start)).append(": ").append(startDate).append("\n");
        buf.append(context.getResources().getString(R.string.text_report_date_end)).append(": ").append(endDate).append("\n");
        buf.append(context.getResources().getString(R.string.text_receipt_transaction)).append(": ").append(dateTimeFormat.format(new Date())).append("\n");
        buf.append("===============================");
        buf.append("\n");

        //total balance definition
        double total = 0;

        // doc details
        for (IncomingPayment line : report.getLines()) {

            buf.append(line.getPaymentNo()).append("\n");
            buf.append(line.getCustomer().getName()).append("\n");
            String amountStr = report.getCompany().getConfiguration().getCurrency() + " "  + getFormat().format(line.getAmount());
            // Right-aligns each amount to 32 columns: "USD 1,250.00" (12 characters) gets 20
            // leading spaces, and an amount longer than 32 gets none.
            String space = repeat(" ", 32 - amountStr.length());
            buf.append(space).append(amountStr).append("\n");
            total += line.getAmount();
        }
        buf.append("===============================").append("\n");

        // total balance part
        String balance = report.getCompany().getConfiguration().getCurrency() + " " + getFormat().format(total);
        // Label on the left, balance on the right within 32 columns; a 5-character label and a
        // 12-character balance leave 15 spaces.
        String space = repeat(" ", 32 - balance.length() - context.getResources().getString(R.string.text_report_total).length());
        String totalStr = context.getResources().getString(R.string.text_report_total) + space + balance;
        buf.append(totalStr).append("\n");
        buf.append("\n");

        return buf.toString();
    }

    public DecimalFormat getFormat() {
        return format;
    }

    /**
     * Does nothing when PrinterConnection reports no connection; the text is built only after that
     * check passes.
     */
    public void print() {

        if (PrinterConnection.getInstance().isConnected()) {

            ReceiptPreview receipt = new ReceiptPreview();
            receipt.printText(buildReceiptText());
        }
    }

    public void setFormat(DecimalFormat format) {
        this.format = format;
    }

    /**
     * Returns s repeated n times, or an empty string when n is zero or negative.
     */
    public String repeat(String s, int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }
}
