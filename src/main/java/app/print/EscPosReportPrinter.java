/*
 * Lays out an incoming-payment report as text for an ESC/POS printer reached through an injected
 * Printer2, 48 columns wide. print() connects, calls printReport() and closes the connection in a
 * finally block. It returns 1 when connect does not return 0, and 0 otherwise. printReport()
 * writes the company header, report period, print time, one block per payment line and a
 * right-aligned grand total, with feed(4) after each text. Exceptions from printReport() are not
 * caught; they reach print()'s caller after the connection is closed.
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireap_fin.model.IncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import printing.Printer2;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class EscPosReportPrinter {
    private Printer2 printer;
    private Context context;
    private PrintReportIncomingPayment report;
    private DecimalFormat amountFormat;

    /**
     * ESC/POS "ESC a n" justification command: n = 0 is left, 1 is centre, 2 is right.
     */
    byte[] alignLeft = { 0x1B, 'a', 0x00 };
    byte[] alignCenter = { 0x1B, 'a', 0x01 };
    byte[] alignRight = { 0x1B, 'a', 0x02 };

    private boolean ready = false;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private DecimalFormat numberFormat = new DecimalFormat("##.##");

    public EscPosReportPrinter(Printer2 printer,Context context, PrintReportIncomingPayment report) {
        this.printer = printer;
        this.context = context;
        this.report = report;

        // Falls back to 0 fraction digits when the configured count is not a valid number; the
        // error is only logged.
        Long decimalNum = 0L;
        try {
            decimalNum = Long.valueOf(report.getCompany().getConfiguration().getAmountDecimalNum());
        } catch (ClassCastException e) {
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException ex) {
            Log.e(getClass().getName(), "parse error");
        }
        // Equal minimum and maximum fraction digits fix the decimals shown. With 0, 1234.6 prints
        // as 1,235 in an English locale.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(decimalNum.intValue());
        df.setMinimumFractionDigits(decimalNum.intValue());
        this.setAmountFormat(df);
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    /**
     * Returns 0 after printing when connect() returns 0. Otherwise it returns 1 without printing
     * anything. The printer is closed also when the report throws.
     */
    public int print() {
        if (printer.connect() == 0) {
            try {
                printReport();
            } finally {
                printer.close();
            }
            return 0;
        }

        return 1;
    }

    /**
     * Expects an already connected printer, which print() provides. It also assumes a non-null
     * company and configuration and a period string of at least 23 characters; otherwise it
     * throws.
     */
    public void printReport() {
        printer.feed(4);
        printer.setFont(10, 1);
        // Left alignment is sent once, before any text, and stays in effect for every line that
        // follows.
        printer.write(this.alignLeft);
        if (report.getPathImage() != null) {
            if (!report.getPathImage().isEmpty()) {
                // the logo is not printed on this printer
            }
        }


        printer.printText(this.report.getCompany().getName());
        printer.feed(4);
        StringBuilder address = new StringBuilder();

        if (this.report.getCompany().getAddress() != null) {
            if (!this.report.getCompany().getAddress().isEmpty()) {
                address.append(this.report.getCompany().getAddress());
            }
        }
        if (this.report.getCompany().getCity() != null) {
            if (!this.report.getCompany().getCity().isEmpty()) {
                address.append(", ");
                address.append(this.report.getCompany().getCity());
            }
        }
        if (this.report.getCompany().getState() != null) {
            if (!this.report.getCompany().getState().isEmpty()) {
                address.append(", ");
                address.append(this.report.getCompany().getState());
            }
        }
        if (this.report.getCompany().getCountry() != null) {
            if (!this.report.getCompany().getCountry().isEmpty()) {
                address.append(", ");
                address.append(this.report.getCompany().getCountry());
            }
        }
        printer.printText(address.toString());
        printer.feed(4);

        if (this.report.getCompany().getPhone() != null) {
            if (!this.report.getCompany().getPhone().isEmpty()) {
                printer.printText(this.report.getCompany().getPhone());
                printer.feed(4);
            }
        }

        if (this.report.getCompany().getEmail() != null) {
            if (!this.report.getCompany().getEmail().isEmpty()) {
                printer.printText(this.report.getCompany().getEmail());
                printer.feed(4);
            }
        }


        printer.printText("================================================");
        printer.feed(4);
        // The start is characters 0–9 and the end characters 12–22 of the period string. Shorter
        // strings throw StringIndexOutOfBoundsException out of print().
        String datePeriodStart = this.report.getDatePeriod().substring(0,10);
        String datePeriodEnd = this.report.getDatePeriod().substring(12,23);
        printer.printText(this.context.getResources().getString(R.string.text_report_date_start) + ": " + datePeriodStart);
        printer.feed(4);
        printer.printText(this.context.getResources().getString(R.string.text_report_date_end) + ": " + datePeriodEnd);
        printer.feed(4);
        printer.printText(this.context.getResources().getString(R.string.text_receipt_transaction) + ": " + this.timeFormat.format(new Date()));
        printer.feed(4);
        printer.printText("================================================");
        printer.feed(4);

        // A double sum of all line amounts, formatted later with the same fraction digits as each
        // line.
        double total = 0;
        // Line
        for (IncomingPayment line : this.report.getLines()) {
            printer.printText(line.getPaymentNo());
            printer.feed(4);
            // A line without a customer gets no customer line.
            if (line.getCustomer() != null) {
                printer.printText(line.getCustomer().getName());
                printer.feed(4);
            }
            String format = this.report.getCompany().getConfiguration().getCurrency() + " " + this.getAmountFormat().format(line.getAmount());
            // Right-aligns to column 48: "USD 250.00" (10 chars) gets 38 leading spaces. Text over
            // 48 characters gets none, since repeat returns an empty string for a negative count.
            String spaceString = repeat(" ", 48 - format.length()); // 48 char per line
            format = spaceString + format;
            printer.printText(format);
            printer.feed(4);
            total += line.getAmount();
        }

        printer.printText("================================================");
        printer.feed(4);

        String format = this.report.getCompany().getConfiguration().getCurrency() + " " + this.getAmountFormat().format(total);
        // Label on the left, amount on the right, spaces between. A 5-character label with "USD
        // 1,500.00" (12 chars) gives 48 - 12 - 5 = 31 spaces.
        String spaceString = repeat(" ", 48 - format.length() - this.context.getResources().getString(R.string.text_report_total).length()); // 48 char per line
        format = this.context.getResources().getString(R.string.text_report_total) + spaceString + format;

        printer.printText(format);
        printer.feed(4);
        // Blank lines end the report; print() then closes the connection in its finally block.
        printer.printText(" ");
        printer.feed(4);
        printer.printText(" ");
        printer.feed(4);
        printer.printText(" ");
        printer.feed(4);
        printer.printText(" ");
        printer.feed(4);
        printer.printText(" ");
    }

    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }

    /**
     * Builds ch repeated jumlah times. A count of zero or less yields an empty string, so overlong
     * text is printed without padding.
     */
    public String repeat(String ch,int jumlah) {
        StringBuffer b = new StringBuffer();
        for (int i = 1; i <= jumlah; i++) {
            b.append(ch);
        }
        return b.toString();
    }
}
