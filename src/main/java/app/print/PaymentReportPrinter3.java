/*
 * Prints a summary report of several incoming payments on the text-based Bluetooth printer. The
 * constructor connects right away and builds the amount format from the company's decimal-place
 * setting. printReport writes the company header, the period cut from the report's date-period
 * string, the print time, and one block per payment with its amount right-aligned to 32 columns. A
 * grand total follows, and then the printer is closed and the connected flag cleared.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.rallalin.ireap_fin.model.IncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import btprinter.BluetoothPrinter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class PaymentReportPrinter3 {
    private Context context;
    private DecimalFormat amountFormat;

    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private PrintReportIncomingPayment report;
    private BluetoothDevice device ;
    /**
     * Set by connect() in the constructor and cleared after printReport, so only the first call
     * prints.
     */
    private boolean  connected;
    public BluetoothPrinter printer;
    public PaymentReportPrinter3(Context context, BluetoothDevice device, PrintReportIncomingPayment report) {
        // Runs before the other fields are set and uses only the device; the constructor returns
        // once the connection attempt is done.
        connect(device);
        this.device = device;
        this.context = context;
        this.report = report;
        // Stays 0 when the setting can't be converted, so amounts print without decimals.
        Long amountDecimal = 0L;
        try {
            amountDecimal = Long.valueOf(report.getCompany().getConfiguration().getAmountDecimalNum());
        } catch (ClassCastException e) {
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException e) {
            Log.e(getClass().getName(), "parse error");
        }
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(amountDecimal.intValue());
        // Equal minimum and maximum fraction digits give every amount, including the total,
        // exactly the configured number of decimals.
        format.setMinimumFractionDigits(amountDecimal.intValue());
        setAmountFormat(format);
    }

    public void connect(BluetoothDevice device ){
        printer = BluetoothPrinter.create(device,null);
            Log.d("STEMLOG","Mulai Connect" + new Date().toString());
        connected =printer.connect();
        Log.d("STEMLOG","Sudah Connect" + new Date().toString());
        printer.init();
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    /**
     * Each instance prints once, because the printer is closed and set to null afterwards; a
     * second call finds it not connected. An exception in the body skips the rest of the report
     * and is only logged. close() still runs.
     */
    public void printReport() {
        // A failed connection is only logged, and the method returns normally.
        if(connected){
            try {
                Log.d("STEMLOG","Dalam Print" + new Date().toString());
                if (this.report.getPathImage() != null) {
                    if (!this.report.getPathImage().isEmpty()) {
                        // the image is not printed on this printer
                    }
                }
                printer.printText(report.getCompany().getName());
                printer.printText("\n");

                // Parts are joined with ", " only when present, e.g. "12 Main St" and state "West"
                // give "12 Main St, West".
                StringBuilder addr = new StringBuilder();
                if (report.getCompany().getAddress() != null && !report.getCompany().getAddress().isEmpty()) {
                    addr.append(report.getCompany().getAddress());
                }

                if (report.getCompany().getCity() != null && !report.getCompany().getCity().isEmpty()) {
                    addr.append(", ").append(report.getCompany().getCity());
                }

                if (report.getCompany().getState() != null && !report.getCompany().getState().isEmpty()) {
                    addr.append(", ").append(report.getCompany().getState());
                }

                if (report.getCompany().getCountry() != null && !report.getCompany().getCountry().isEmpty()) {
                    addr.append(", ").append(report.getCompany().getCountry());
                }
                printer.printText( addr.toString());
                printer.printText("\n");
                if (report.getCompany().getPhone() != null && !report.getCompany().getPhone().isEmpty()) {
                    printer.printText( report.getCompany().getPhone());
                    printer.printText("\n");
                }

                if (report.getCompany().getEmail() != null && !report.getCompany().getEmail().isEmpty()) {
                    printer.printText( report.getCompany().getEmail());
                    printer.printText("\n");
                }

                printer.printText("================================");
                printer.printText("\n");

                // Cut by fixed position: start is characters 0 to 9, end is characters 12 to 22
                // (11 characters); a period string shorter than 23 characters throws
                // StringIndexOutOfBoundsException, logged below, and the report stops after the
                // header.
                String startDate = this.report.getDatePeriod().substring(0, 10);
                String endDate = this.report.getDatePeriod().substring(12, 23);
                printer.printText ( context.getResources().getString(R.string.text_report_date_start) + ": " +  startDate.toString());
                printer.printText("\n");
                printer.printText(context.getResources().getString(R.string.text_report_date_end) + ": " +  endDate.toString());
                printer.printText("\n");
                // The transaction line shows the device's current time at printing.
                printer.printText(context.getResources().getString(R.string.text_receipt_transaction) + ": " + timestampFormat.format(new Date()));
                printer.printText("\n");
                printer.printText("================================");
                printer.printText("\n");

                // Raw amounts are summed, and only the final total is formatted, so per-row
                // rounding never accumulates.
                Double total = 0D;
                for (IncomingPayment payment : report.getLines()) {
                    printer.printText(payment.getPaymentNo());
                    printer.printText("\n");
                    if (payment.getCustomer() != null) {
                        printer.printText(payment.getCustomer().getName());
                        printer.printText("\n");
                    }
                    // Currency code, a space, then the formatted amount, e.g. "IDR 150,000.00" for
                    // 150000 with 2 decimals.
                    String amount =  report.getCompany().getConfiguration().getCurrency()+ " " +  getAmountFormat().format(payment.getAmount());

                    // Right-aligns the amount: 32 minus 14 characters gives 18 leading spaces; a
                    // value longer than 32 gives a negative pad, so no spaces are added.
                    int pad = 32 - amount.length();
                    String amountWithPad = "";
                    for (int i = 0; i < pad; i++) {
                        amountWithPad = " ".concat(amountWithPad);
                    }

                    amountWithPad = amountWithPad.concat(amount);
                    printer.printText(amountWithPad);
                   printer.printText("\n");
                    total = total + payment.getAmount();


                }
                printer.printText("================================");
                printer.printText("\n");
                String amount = report.getCompany().getConfiguration().getCurrency() + " "+  getAmountFormat().format(total);
               String total_report = context.getResources().getString(R.string.text_report_total);
                // The total label has no colon and sits at the left, with the amount ending at
                // column 32: label "Total" (5) and "IDR 1,250,000.00" (16) leave 11 spaces.
                int pad = 32 - amount.length() - total_report.length();
                String amountWithPad = "";
                for (int i = 0; i < pad; i++) {
                    amountWithPad = amountWithPad+" ";
                }

                amountWithPad = total_report+amountWithPad.concat(amount);
                printer.printText(amountWithPad );
                printer.printText("\n");

                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");

            }catch (Exception e){
                // Unlike the receipt printers, the exception is only logged, never rethrown, so
                // the caller always sees a normal return.
                Log.e(getClass().getName(),String.valueOf(e.getMessage()));
            }
            // Placed after the catch, so it runs whether or not an Exception was caught.
            printer.close();
            printer  = null;
            connected = false;
        }
        else {
            Log.e(getClass().getName(),"cannot connect to printer");
        }
    }

    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }

    public String repeatString(String pattern, int length) {
        StringBuffer buf = new StringBuffer();
        for (int i = 1; i <= length; i++) {
            buf.append(pattern);
        }
        return buf.toString();
    }
}
