/*
 * Prints an incoming-payment report to a Bluetooth device through BluetoothPrinter, using a
 * 32-column layout. The output is an optional logo read from a file path, then the company header,
 * the report period and print time, one block per payment line, and a right-aligned grand total.
 * The constructor fixes the amount format from the company configuration, and print() uses it for
 * every amount. Exceptions raised while writing are logged, not thrown, so a caller cannot tell a
 * failed print from a good one.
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

import bluetoothprinter.BluetoothPrinter;
import bluetoothprinter.PrinterCommands;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class BitmapReportPrinter {
    private BluetoothDevice device;
    private Context context;
    private PrintReportIncomingPayment report;
    private DecimalFormat amountFormat;

    /**
     * Created in the constructor and set to null at the end of print(). A second print() on the
     * same instance therefore throws NullPointerException at connect.
     */
    private BluetoothPrinter printer;

    /**
     * Stamps the moment of printing, not a report date. It uses the device's default locale and
     * time zone.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public BitmapReportPrinter(Context context, BluetoothDevice device, PrintReportIncomingPayment report) {
        this.device = device;
        this.context = context;
        this.report = report;
        this.printer = new BluetoothPrinter();
        // Stays 0 when the configured value cannot be read as a number, so amounts then print with
        // no fraction digits.
        Long decimalNum = 0L;
        try {
            decimalNum = Long.valueOf(report.getCompany().getConfiguration().getAmountDecimalNum());
        } catch (ClassCastException e) {
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException ex) {
            Log.e(getClass().getName(), "parse error");
        }
        // Minimum and maximum fraction digits are set equal, so every amount shows exactly that
        // many decimals. With 2, 1234.5 prints as 1,234.50 in an English locale, since grouping
        // follows the default locale.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(decimalNum.intValue());
        df.setMinimumFractionDigits(decimalNum.intValue());
        this.setAmountFormat(df);
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    /**
     * Writes nothing unless connect succeeds; otherwise it only logs. An exception while writing
     * is logged and swallowed, and close() still runs afterwards.
     */
    public void print() {
        if (this.printer.connect(this.device)) {
            try {
                this.printer.initialize();
                this.printer.printText("");
                // The logo is printed only when a non-empty image path is set. A missing file
                // makes FileInputStream throw FileNotFoundException, which skips the rest of the
                // report through the catch below.
                if (this.report.getPathImage() != null) {
                    if (!this.report.getPathImage().isEmpty()) {
                        this.printer.write(PrinterCommands.IMAGE_START);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // ARGB_4444 stores two bytes per pixel instead of four, halving the
                        // decoded bitmap's memory. The two purgeable flags only have an effect on
                        // older Android versions.
                        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        File file = new File(this.report.getPathImage());
                        FileInputStream fs = new FileInputStream(file);
                        Bitmap bitmap = BitmapFactory.decodeStream(fs,null,options);
                        this.printer.write(PrinterCommands.IMAGE_START);
                        this.printer.printImage(bitmap);
                        // decodeStream returns null when the file is not a decodable image.
                        // Otherwise the bitmap is recycled right after it is sent, which frees its
                        // pixel memory at once.
                        if (bitmap!= null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        this.printer.write(PrinterCommands.IMAGE_END);
                        this.printer.write(PrinterCommands.IMAGE_FEED);
                    }
                }

                // Assumes getCompany() is non-null; a null company throws and ends the print
                // through the catch.
                this.printer.printText(this.report.getCompany().getName());

                // Joins address, city, state and country with ", ", skipping any part that is null
                // or empty.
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
                this.printer.printText(address.toString());
                if (this.report.getCompany().getPhone() != null) {
                    if (!this.report.getCompany().getPhone().isEmpty()) {
                        this.printer.printText(this.report.getCompany().getPhone());
                    }
                }

                if (this.report.getCompany().getEmail() != null) {
                    if (!this.report.getCompany().getEmail().isEmpty()) {
                        this.printer.printText(this.report.getCompany().getEmail());
                    }
                }

                this.printer.printText("================================");
                // Takes characters 0–9 as the start and 12–22 as the end of the period string. A
                // string shorter than 23 characters throws StringIndexOutOfBoundsException and
                // stops the print.
                String datePeriodStart = this.report.getDatePeriod().substring(0,10);
                String datePeriodEnd = this.report.getDatePeriod().substring(12,23);
                this.printer.printText(this.context.getResources().getString(R.string.text_report_date_start) + ": " + datePeriodStart);
                this.printer.printText(this.context.getResources().getString(R.string.text_report_date_end) + ": " + datePeriodEnd);
                this.printer.printText(this.context.getResources().getString(R.string.text_receipt_transaction) + ": " + this.timeFormat.format(new Date()));
                this.printer.printText("================================");

                // Summed as a double straight from each line's amount, then formatted with the
                // same fraction digits as the lines.
                double total = 0;
                // Line
                for (IncomingPayment line : this.report.getLines()) {
                    this.printer.printText(line.getPaymentNo());
                    // Each line must have a customer; a null customer throws here and ends the
                    // print through the catch.
                    this.printer.printText(line.getCustomer().getName());
                    String format = this.report.getCompany().getConfiguration().getCurrency() + " " + this.getAmountFormat().format(line.getAmount());
                    // Pads on the left so the amount ends at column 32: "USD 1,000.00" (12 chars)
                    // gets 20 spaces. Text longer than 32 gets no padding, because repeat returns
                    // an empty string for a negative count.
                    String spaceString = repeat(" ", 32 - format.length()); // 32 char per line
                    format = spaceString + format;
                    this.printer.printText(format);
                    total += line.getAmount();
                }

                this.printer.printText("================================");
                String format = this.report.getCompany().getConfiguration().getCurrency() + " " + this.getAmountFormat().format(total);
                // Leaves room for the total label on the left. With a 5-character label and "USD
                // 1,500.00" (12 chars), 32 - 12 - 5 = 15 spaces sit between them.
                String spaceString = repeat(" ", 32 - format.length() - this.context.getResources().getString(R.string.text_report_total).length()); // 32 char per line
                format = this.context.getResources().getString(R.string.text_report_total) + spaceString + format;

                this.printer.printText(format);
                // Trailing blank lines feed paper below the total before finish().
                this.printer.printText(" ");
                this.printer.printText(" ");
                this.printer.printText("");
                this.printer.printText("");
                this.printer.finish();

            } catch (Exception ex) {
                // String.valueOf turns a null exception message into the text "null", so the log
                // always gets a string.
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }
            // Runs after both success and a caught exception. Nulling the field makes the instance
            // single-use.
            this.printer.close();
            this.printer = null;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }

    /**
     * Returns ch repeated jumlah times. Zero or a negative count gives an empty string, which the
     * padding code relies on when text exceeds the line width.
     */
    public String repeat(String ch,int jumlah) {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= jumlah; i++) {
            b.append(ch);
        }
        return b.toString();
    }
}
