/*
 * Prints a summary of incoming payments on a Bluetooth printer through the printer.service driver,
 * laid out to 32 columns. printReport connects and writes an optional logo, the company header,
 * the report period and print time, one block per payment with its amount right-aligned, and a
 * grand total. It then sends a paper cut, finishes and disconnects. Amount decimals are fixed in
 * the constructor from the company configuration. Failures while printing are logged and not
 * passed on, and the printer reference is cleared afterwards, so each instance prints one report.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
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

import printer.service.BluetoothPrinter;
import printer.service.PrinterCommands;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class ReportPrinter {

    private Context context;
    private PrintReportIncomingPayment report;
    private final BluetoothDevice device;
    private BluetoothPrinter printer;
    private DecimalFormat amountFormat;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * report, its company and the company configuration must be non-null, because only cast and
     * parse errors are caught here.
     */
    public ReportPrinter(Context context, BluetoothDevice device, PrintReportIncomingPayment report) {
        super();
        this.device = device;
        this.context = context;
        this.report = report;
        printer = new BluetoothPrinter();
        // Stays 0 when the configured value fails to cast or parse, so amounts then print with no
        // fraction digits.
        Long amountDecimal = 0L;
        try {
            amountDecimal = (long) report.getCompany().getConfiguration().getAmountDecimalNum();
        } catch (ClassCastException e) {
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException e) {
            Log.e(getClass().getName(), "parse error");
        }
        // Equal minimum and maximum fraction digits give a fixed number of decimals. For example,
        // 2 turns 7 into "7.00".
        DecimalFormat amountFormat = new DecimalFormat();
        amountFormat.setMaximumFractionDigits(amountDecimal.intValue());
        amountFormat.setMinimumFractionDigits(amountDecimal.intValue());
        setAmountFormat(amountFormat);
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    public void printReport(){
        // When the connection fails, this method only logs, so the caller sees a normal return.
        if (printer.connect(device)){
            try {
                printer.initPrinter();
                printer.printLine("");
                if (report.getPathImage() != null) {
                    if (!report.getPathImage().isEmpty()) {
                        printer.sendCommand(PrinterCommands.BEFORE_IMAGE);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // ARGB_4444 stores two bytes per pixel instead of four, which lowers the
                        // memory the decoded logo takes.
                        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        File file = new File(report.getPathImage());
                        Bitmap bitmap;
                        // A missing or unreadable file throws here. The outer catch logs it, and
                        // the rest of the report is skipped.
                        try (FileInputStream fileStream = new FileInputStream(file)) {
                            bitmap = BitmapFactory.decodeStream(fileStream, null, options);
                        }

                        printer.sendCommand(PrinterCommands.BEFORE_IMAGE);
                        printer.printImage(bitmap);
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        printer.sendCommand(PrinterCommands.AFTER_IMAGE);
                        printer.sendCommand(PrinterCommands.AFTER_IMAGE_RESET);
                    }

                }

                printer.printLine(report.getCompany().getName());

                // Joins the non-empty company address parts with ", ". The street part has no
                // leading separator, so a missing street with a city gives a line that starts with
                // ", ".
                StringBuilder addressBuilder = new StringBuilder();
                if (report.getCompany().getAddress() != null) {
                    if (!report.getCompany().getAddress().isEmpty()) {
                        addressBuilder.append(report.getCompany().getAddress());
                    }
                }
                if (report.getCompany().getCity() != null) {
                    if (!report.getCompany().getCity().isEmpty()) {
                        addressBuilder.append(", " + report.getCompany().getCity());
                    }
                }
                if (report.getCompany().getState() != null) {
                    if (!report.getCompany().getState().isEmpty()) {
                        addressBuilder.append(", " + report.getCompany().getState());
                    }
                }
                if (report.getCompany().getCountry() != null) {
                    if (!report.getCompany().getCountry().isEmpty()) {
                        addressBuilder.append(", " + report.getCompany().getCountry());
                    }
                }
                printer.printLine(addressBuilder.toString());

                if (report.getCompany().getPhone() != null) {
                    if (!report.getCompany().getPhone().isEmpty()) {
                        printer.printLine(report.getCompany().getPhone());
                    }
                }
                if (report.getCompany().getEmail() != null) {
                    if (!report.getCompany().getEmail().isEmpty()) {
                        printer.printLine(report.getCompany().getEmail());
                    }
                }

                printer.printLine("================================");
                // the period text holds the start date and the end date
                String dateStart = report.getDatePeriod().substring(0, 10);
                // If the period text is shorter than 23 characters, substring throws. The outer
                // catch logs it, and nothing after the header is printed.
                String dateEnd = report.getDatePeriod().substring(12, 23);


                printer.printLine(context.getResources().getString(R.string.text_report_date_start) + ": " + dateStart);
                printer.printLine(context.getResources().getString(R.string.text_report_date_end) + ": " + dateEnd);
                // The transaction time is the moment of printing, not a value stored in the
                // report.
                printer.printLine(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()));
                printer.printLine("================================");
                // This is a running sum of the line amounts as a double, used only for the total
                // line.
                double total = 0;
                for (IncomingPayment payment : report.getLines()){
                    printer.printLine(payment.getPaymentNo());
                    // A line without a customer gets no customer line.
                    if (payment.getCustomer() != null) {
                        printer.printLine(payment.getCustomer().getName());
                    }
                    String amountText = report.getCompany().getConfiguration().getCurrency() + " " + this.getAmountFormat().format(payment.getAmount());

                    // Left-pads the amount to end at column 32. For example, "USD 50.00" is 9
                    // characters and gets 23 spaces. Text longer than 32 characters gets no
                    // padding.
                    amountText = repeat(" ", 32 - amountText.length()) + amountText;
                    printer.printLine(amountText);
                    total = total + payment.getAmount();
                }
                printer.printLine("================================");
                String amountText = report.getCompany().getConfiguration().getCurrency() + " " + this.getAmountFormat().format(total);
                String descText = context.getResources().getString(R.string.text_report_total);
                // The label goes at the left and the total at the right. For example, a
                // 5-character label with "USD 90.00" gives a fill of 18. A negative fill adds no
                // spaces.
                Integer fill = 32 - amountText.length() - descText.length();
                amountText = descText + repeat(" ", fill) + amountText;
                printer.printLine(amountText);
                printer.printLine("");
                // paper cut command
                try {
                    byte[] cutcommand = {0x1D, 0x56, 0x42 , 0x00};
                    printer.sendCommand(cutcommand);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
                printer.finish();

            }
            catch(Exception ex){
                // Errors are logged and not rethrown, so PrintTask2 treats a failed report as a
                // success.
                Log.e(getClass().getName(),String.valueOf(ex.getMessage()) );
            }

            // Runs after the catch on success or on a caught failure. Clearing printer makes the
            // instance unable to print a second report.
            printer.disconnect();
            printer = null;
        }
        else{
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }

    /**
     * Returns chara repeated the given number of times. Zero or a negative count returns an empty
     * string, so overlong text is printed unpadded.
     */
    public String repeat(String chara, int times){
        final StringBuffer buff = new StringBuffer();

        for(int i=1; i <= times; i++)
            buff.append(chara);

        return buff.toString();
    }


}
