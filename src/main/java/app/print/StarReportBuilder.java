/*
 * Prints a payment report through static BluetoothPrinter calls that take the context and report
 * payload rather than a device. The constructor fixes the decimal places for amounts. buildReport
 * then connects, sends the optional logo as separate commands, and assembles all the text into one
 * string written as a single byte array: the company header, report period, print time, one block
 * per payment and a right-aligned total. Every path that succeeds in connecting or that throws
 * ends with a call to disconnect.
 */
package app.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rallalin.ireap_fin.model.IncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import printer.BluetoothPrinter;
import printer.PrinterCommands;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

/**
 * Builds a payment report as plain text and sends it through BluetoothPrinter, optionally preceded
 * by a logo image.
 */
public class StarReportBuilder {
    private PrintReportIncomingPayment printReport;
    private DecimalFormat amountFormat;
    private Context context;
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public StarReportBuilder(Context context, PrintReportIncomingPayment printReport) {
        this.context = context;
        this.printReport = printReport;
        // Left at 0 when the configured decimal count fails to cast or parse; other exceptions
        // leave the constructor.
        Long amountDecimal = 0L;
        try {
            amountDecimal = Long.valueOf(printReport.getCompany().getConfiguration().getAmountDecimalNum());
        } catch (ClassCastException e) {
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException e) {
            Log.e(getClass().getName(), "parse error");
        }
        DecimalFormat format = new DecimalFormat();
        // Setting both bounds to the same count pads and rounds every amount to it, so with one
        // decimal, 3 prints as 3.0.
        format.setMaximumFractionDigits(amountDecimal.intValue());
        format.setMinimumFractionDigits(amountDecimal.intValue());
        setAmountFormat(format);
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    public void buildReport() {
        try {
            // When the printer cannot be connected, nothing is printed and no disconnect
            // happens.
            if (BluetoothPrinter.connect(context, printReport)) {
                if (printReport.getPathImage() != null && !printReport.getPathImage().isEmpty()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 decodes the logo without alpha at two bytes per pixel.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inPurgeable = true;
                    options.inInputShareable = true;

                    File imgFile = new File(printReport.getPathImage());
                    Bitmap image;
                    try (FileInputStream imgStream = new FileInputStream(imgFile)) {
                        image = BitmapFactory.decodeStream(imgStream, null, options);
                    }
                    // The logo is centered, converted to printer bytes by decodeBitmap and sent,
                    // and then alignment returns to left for the text.
                    BluetoothPrinter.write(PrinterCommands.alignCenterCommand);
                    BluetoothPrinter.write(PrinterCommands.decodeBitmap(image));
                    BluetoothPrinter.write(PrinterCommands.alignLeftCommand);
                    // Recycling frees the pixels now that the printer bytes have been sent; the
                    // null check covers a file that decodeStream could not read.
                    if (image != null && !image.isRecycled()) {
                        image.recycle();
                    }
                    // Two line feeds separate the logo from the header text.
                    BluetoothPrinter.write(PrinterCommands.feedLines(2));
                }
                StringBuilder builder = new StringBuilder();
                builder.append(printReport.getCompany().getName());
                builder.append("\n");
                StringBuilder address = new StringBuilder();
                // City, state and country each get a ", " prefix and are dropped when null or
                // empty; the address line and its newline are added even when empty.
                if (printReport.getCompany().getAddress() != null && !printReport.getCompany().getAddress().isEmpty()) {
                    address.append(printReport.getCompany().getAddress());
                }
                if (printReport.getCompany().getCity() != null && !printReport.getCompany().getCity().isEmpty()) {
                    address.append(", ");
                    address.append(printReport.getCompany().getCity());
                }
                if (printReport.getCompany().getState() != null && !printReport.getCompany().getState().isEmpty()) {
                    address.append(", ");
                    address.append(printReport.getCompany().getState());
                }
                if (printReport.getCompany().getCountry() != null && !printReport.getCompany().getCountry().isEmpty()) {
                    address.append(", ");
                    address.append(printReport.getCompany().getCountry());
                }
                builder.append(address.toString());
                builder.append("\n");
                if (printReport.getCompany().getPhone() != null && !printReport.getCompany().getPhone().isEmpty()) {
                    builder.append(printReport.getCompany().getPhone());
                    builder.append("\n");
                }

                if (printReport.getCompany().getEmail() != null && !printReport.getCompany().getEmail().isEmpty()) {
                    builder.append(printReport.getCompany().getEmail());
                    builder.append("\n");
                }
                builder.append("================================");
                builder.append("\n");
                // Position-based split of the period: indexes 0 to 9 give the start and 12 to 22
                // the end. Anything shorter than 23 characters throws here, and the catch logs it
                // and disconnects before any text is sent.
                String dateStart = printReport.getDatePeriod().substring(0, 10);
                String dateEnd = printReport.getDatePeriod().substring(12, 23);
                builder.append(context.getResources().getString(R.string.text_report_date_start));
                builder.append(": ");
                builder.append(dateStart);
                builder.append("\n");

                builder.append(context.getResources().getString(R.string.text_report_date_end));
                builder.append(": ");
                builder.append(dateEnd);
                builder.append("\n");

                builder.append(context.getResources().getString(R.string.text_receipt_transaction));
                builder.append(": ");
                builder.append(dateTimeFormat.format(new Date()));
                builder.append("\n");
                builder.append("================================");
                builder.append("\n");
                // Summed from unrounded amounts; only the printed total is rounded by the format.
                double reportAmount = 0;
                // A payment without a customer gets no customer line. Amounts are summed as doubles
                // for the total.
                for (IncomingPayment incomingPayment : printReport.getLines()) {
                    builder.append(incomingPayment.getPaymentNo());
                    builder.append("\n");
                    if (incomingPayment.getCustomer() != null) {
                        builder.append(incomingPayment.getCustomer().getName());
                        builder.append("\n");
                    }
                    String amount = printReport.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(incomingPayment.getAmount());
                    // Pads to column 32: "USD 12.50" (9 characters) gets 23 leading spaces, and
                    // amounts longer than 32 characters get none.
                    builder.append(repeat(" ", 32 - amount.length()) + amount);
                    builder.append("\n");
                    reportAmount = reportAmount + incomingPayment.getAmount();
                }
                builder.append("================================").append("\n");
                String rptAmount = printReport.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(reportAmount);
                // Gap between the total label and amount: a 5-character label with "USD 100.00"
                // leaves 32 - 5 - 10 = 17 spaces.
                int totalSpace = 32 - rptAmount.length() - context.getResources().getString(R.string.text_report_total).length();
                String amount = context.getResources().getString(R.string.text_report_total) + repeat(" ", totalSpace) + rptAmount;
                builder.append(amount).append("\n").append("\n");
                String reportData = builder.toString();
                // getBytes() uses the platform default charset; the whole report goes out in one
                // write, followed by four line feeds.
                BluetoothPrinter.write(reportData.getBytes());
                BluetoothPrinter.write(PrinterCommands.feedLines(4));
                BluetoothPrinter.disconnect(context);
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
            // Also reached when connect itself throws, so disconnect can run without a completed
            // connection.
            BluetoothPrinter.disconnect(context);
        }

    }

    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }

    /**
     * Builds val repeated size times; a size of zero or less gives an empty string.
     */
    public String repeat(String val, int size) {
        StringBuffer result = new StringBuffer();
        for (int i = 1; i <= size; i++) {
            result.append(val);
        }
        return result.toString();
    }
}
