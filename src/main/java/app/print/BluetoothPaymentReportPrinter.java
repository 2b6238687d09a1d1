/*
 * Prints a payment report to a Bluetooth printer 32 characters wide. The output is an optional
 * logo, the company header, a period start and end cut from a period string, and the print time.
 * It then prints each payment's number, customer and right-aligned amount, followed by a total
 * row. The constructor sets up the amount format from the company's decimal setting, and print()
 * adds up the amounts as doubles while printing them. Any exception during printing is logged and
 * swallowed, after which the printer is disconnected and dropped.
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

import bluetooth.BluetoothPrinter;
import bluetooth.PrinterCommands;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class BluetoothPaymentReportPrinter {

    private BluetoothDevice device;
    /**
     * Created in the constructor; print() disconnects it and sets it to null after one run, so
     * each instance prints once.
     */
    private BluetoothPrinter printer;
    private Context context;
    private PrintReportIncomingPayment printReport;
    private DecimalFormat format;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public BluetoothPaymentReportPrinter(Context context, BluetoothDevice device, PrintReportIncomingPayment printReport) {
        this.device = device;
        this.context = context;
        this.printReport = printReport;
        this.printer = new BluetoothPrinter();

        // Stays 0 if the configured decimal count cannot be converted, which is only logged and
        // gives amounts no fraction digits.
        Long digit = 0L;
        try {
            digit = Long.valueOf(printReport.getCompany().getConfiguration().getAmountDecimalNum());
        } catch (ClassCastException e) {
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException e) {
            Log.e(getClass().getName(), "parse error");
        }

        // Equal minimum and maximum fraction digits make every amount, in rows and in the total,
        // show exactly that count of decimals.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(digit.intValue());
        df.setMinimumFractionDigits(digit.intValue());
        this.setFormat(df);

    }

    public DecimalFormat getFormat() {
        return format;
    }

    public void print() {
        boolean connect = false;
        // On a false result nothing is sent, and only a log entry marks the failure.
        connect = printer.connect(device);
        if (connect == true) {
            try {
                this.printer.initialize();
                this.printer.printLine("");
                /*logo*/
                if (printReport.getPathImage() != null && !printReport.getPathImage().isEmpty()) {
                    this.printer.sendCommand(PrinterCommands.IMAGE_MODE);

                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    options.inPurgeable = true;
                    options.inInputShareable = true;

                    final File file = new File(printReport.getPathImage());
                    final Bitmap photo;
                    // A missing file throws FileNotFoundException here, which the catch below
                    // logs, ending the report before the company header.
                    try (FileInputStream fileStream = new FileInputStream(file)) {
                        photo = BitmapFactory.decodeStream(fileStream, null, options);
                    }
                    this.printer.sendCommand(PrinterCommands.IMAGE_MODE);
                    this.printer.printImage(photo);
                    // Pixel memory is released right after printing, since the bitmap is not used
                    // again.
                    if (photo != null && !photo.isRecycled()) {
                        photo.recycle();
                    }

                    this.printer.sendCommand(PrinterCommands.FEED_AFTER_IMAGE);
                    this.printer.sendCommand(PrinterCommands.TEXT_MODE);
                }
                /*end of logo*/
                this.printer.printLine(printReport.getCompany().getName());
                // Parts are joined with ', ', skipping null or empty ones; with no street the line
                // starts with the separator.
                StringBuilder address = new StringBuilder();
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
                this.printer.printLine(address.toString());
                if (printReport.getCompany().getPhone() != null && !printReport.getCompany().getPhone().isEmpty()) {
                    this.printer.printLine(printReport.getCompany().getPhone());
                }
                if (printReport.getCompany().getEmail() != null && !printReport.getCompany().getEmail().isEmpty()) {
                    this.printer.printLine(printReport.getCompany().getEmail());
                }
                this.printer.printLine("================================");

                // getDatePeriod() must be at least 23 characters: characters 0 to 9 give the start
                // and 12 to 22 give the end. A shorter string throws
                // StringIndexOutOfBoundsException, which the catch below logs, stopping the report
                // after its header.
                String dateStart = printReport.getDatePeriod().substring(0, 10);
                String dateEnd = printReport.getDatePeriod().substring(12, 23);
                this.printer.printLine(context.getResources().getString(R.string.text_report_date_start) + ": " + dateStart);
                this.printer.printLine(context.getResources().getString(R.string.text_report_date_end) + ": " + dateEnd);
                this.printer.printLine(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateFormat.format(new Date()));
                this.printer.printLine("================================");

                // Sums the unrounded amounts and formats only the result, so the total can differ
                // from adding the printed rows: with 2 decimals, 0.125 and 0.125 each print as
                // 0.12 under DecimalFormat's default half-even rounding, while the total prints as
                // 0.25.
                double total = 0;
                for (IncomingPayment pay : printReport.getLines()) {
                    this.printer.printLine(pay.getPaymentNo());
                    if (pay.getCustomer() != null) {
                        this.printer.printLine(pay.getCustomer().getName());
                    }

                    StringBuilder line = new StringBuilder();
                    line.append(printReport.getCompany().getConfiguration().getCurrency() + " ");
                    line.append(getFormat().format(pay.getAmount()));
                    // The amount text is built only to measure its length, then rebuilt after that
                    // many leading spaces so it ends at column 32; 'USD 250.00' (10 chars) gets 22
                    // spaces.
                    int len = line.length();
                    line = new StringBuilder();
                    line.append(repeat(" ", 32 - len));
                    line.append(printReport.getCompany().getConfiguration().getCurrency() + " " + getFormat().format(pay.getAmount()));

                    total += pay.getAmount();

                    this.printer.printLine(line.toString());
                }

                this.printer.printLine("================================");

                StringBuilder line = new StringBuilder();
                line.append(printReport.getCompany().getConfiguration().getCurrency() + " ");
                line.append(getFormat().format(total));

                StringBuilder space = new StringBuilder();
                // The gap is 32 minus the lengths of the amount text and the label: a 5-character
                // label with 'USD 1,250.00' (12 chars) gets 15 spaces, and the row is rebuilt
                // below from label, gap and amount.
                space.append(repeat(" ", 32 - line.length() - context.getResources().getString(R.string.text_report_total).length()));

                line = new StringBuilder();
                line.append(context.getResources().getString(R.string.text_report_total) + space.toString());
                line.append(printReport.getCompany().getConfiguration().getCurrency() + " ");
                line.append(getFormat().format(total));

                this.printer.printLine(line.toString());

                this.printer.printLine(" ");
                this.printer.printLine(" ");
                this.printer.printLine(" ");
                this.printer.finish();
            } catch (Exception e) {
                // Every exception is logged and swallowed here, so print() never throws one and
                // its caller gets no failure signal.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // Runs after both success and a caught exception, then the printer reference is
            // dropped.
            this.printer.disconnect();
            this.printer = null;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    public void setFormat(DecimalFormat format) {
        this.format = format;
    }

    /**
     * Returns s repeated count times, or an empty string for a count of zero or less, in which
     * case rows longer than 32 stay unpadded.
     */
    public String repeat(String s, int count) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i <= count; i++) {
            buffer.append(s);
        }
        return buffer.toString();
    }

}
