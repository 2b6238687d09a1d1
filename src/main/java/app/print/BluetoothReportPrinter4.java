/*
 * Prints a payment report for a date period over Bluetooth. The constructor builds the amount
 * format from the company's decimal setting. print() connects and sends the logo and company
 * header, then the period and print time, one block per payment with its amount right-aligned to
 * 48 columns, and a grand total. Any exception after connecting is logged and swallowed; the
 * printer is then disconnected and cleared, so each instance prints once.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.bluetooth.BluetoothPrinter;
import app.bluetooth.PrinterCommands;

import com.rallalin.ireap_fin.model.IncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class BluetoothReportPrinter4 {

    /*
     * printer interface object
     */
    private BluetoothPrinter printer;
    private final BluetoothDevice device;
    private Context context;

    /*
     * print data
     */
    private PrintReportIncomingPayment report;

    /*
     * date time formater
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /*
     * decimal formatter
     */
    private DecimalFormat format;

    /**
     * report must be non-null with a company and configuration, which are read here to size the
     * fraction digits; a failed conversion leaves 0 digits.
     */
    public BluetoothReportPrinter4(Context context, BluetoothDevice device, PrintReportIncomingPayment report) {

        this.device = device;
        this.context = context;
        this.report = report;
        this.printer = new BluetoothPrinter();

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

    public DecimalFormat getFormat() {
        return format;
    }

    /**
     * Unlike the receipt printer, this method declares no exceptions; failures are only logged, so
     * callers cannot tell a printed report from an aborted one.
     */
    public void print() {

        if (!printer.connect(device)) {  // connect to printer

            // cannot connect, abort
            Log.e(getClass().getName(), "cannot connect to printer");
            return;
        }

        try {

            printer.initPrinter();
            printer.printText("");

            // company logo
            if (report.getPathImage() != null && !report.getPathImage().isEmpty()) {

                printer.sendCommand(PrinterCommands.ALIGN_CENTER);
                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
                bmpFactoryOptions.inPurgeable = true;
                bmpFactoryOptions.inInputShareable = true;
                File imgFile = new File(report.getPathImage());
                Bitmap logo = BitmapFactory.decodeStream(new FileInputStream(imgFile), null, bmpFactoryOptions);
                printer.sendCommand(PrinterCommands.ALIGN_CENTER);
                printer.printImage(logo);
                if (!logo.isRecycled()) {
                    logo.recycle();
                }

                printer.sendCommand(PrinterCommands.ALIGN_LEFT);
                printer.sendCommand(PrinterCommands.FEED_LINE);
            }

            // header
            printer.printText(report.getCompany().getName());
            StringBuilder addr = new StringBuilder();
            if (report.getCompany().getAddress() != null && !report.getCompany().getAddress().isEmpty()) {
                addr.append(report.getCompany().getAddress());
            }
            if (report.getCompany().getCity() != null && !report.getCompany().getCity().isEmpty()) {
                addr.append(", " + report.getCompany().getCity());
            }
            if (report.getCompany().getState() != null && !report.getCompany().getState().isEmpty()) {
                addr.append(", " + report.getCompany().getState());
            }
            if (report.getCompany().getCountry() != null && !report.getCompany().getCountry().isEmpty()) {
                addr.append(", " + report.getCompany().getCountry());
            }
            printer.printText(addr.toString());
            if (report.getCompany().getPhone() != null && !report.getCompany().getPhone().isEmpty()) {
                printer.printText(report.getCompany().getPhone());
            }
            if (report.getCompany().getEmail() != null && !report.getCompany().getEmail().isEmpty()) {
                printer.printText(report.getCompany().getEmail());
            }
            printer.printText("================================");

            // doc header
            String startDate = report.getDatePeriod().substring(0, 10);
            String endDate = report.getDatePeriod().substring(12, 23);
            printer.printText(context.getResources().getString(R.string.text_report_date_start) + ": " + startDate);
            printer.printText(context.getResources().getString(R.string.text_report_date_end) + ": " + endDate);
            printer.printText(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()));
            printer.printText("================================");

            //total balance definition
            double total = 0;

            // doc details
            for (IncomingPayment line : report.getLines()) {

                printer.printText(line.getPaymentNo());
                printer.printText(line.getCustomer().getName());
                String amountStr = report.getCompany().getConfiguration().getCurrency() + " "  + getFormat().format(line.getAmount());
                // Pads the amount so it ends at column 48: "USD 1,250.00" is 12 characters, so 36
                // spaces go before it.
                String space = repeat(" ", 48 - amountStr.length());
                printer.printText(space + amountStr);
                // The running total is kept as a double and formatted once after the loop with the
                // same fraction digits as the rows.
                total += line.getAmount();
            }
            printer.printText("================================");

            // total balance part
            String balance = report.getCompany().getConfiguration().getCurrency() + " " + getFormat().format(total);
            // The label takes the left edge and the balance the right within 48 columns; a
            // 5-character label and "USD 3,000.00" (12) leave 31 spaces.
            String space = repeat(" ", 48 - balance.length() - context.getResources().getString(R.string.text_report_total).length());
            String totalStr = context.getResources().getString(R.string.text_report_total) + space + balance;
            printer.printText(totalStr);

            // footer
            printer.printText("");
            printer.printText("");
            printer.finishPrint();
        }
        catch(Exception e) {

            // After logging, execution falls through to the disconnect below instead of
            // rethrowing.
            Log.e(getClass().getName(), e.getMessage());
        }

        // These lines run after both the normal path and the catch, but only when connect
        // succeeded, since the early return skips them.
        printer.disconnect();
        printer = null;

    }

    public void setFormat(DecimalFormat format) {
        this.format = format;
    }

    /**
     * Returns n copies of s, or an empty string when n is zero or negative.
     */
    public String repeat(String s, int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

}
