/*
 * Prints a payment report to a Bluetooth device using line-by-line printer calls: an optional
 * centered logo, the company header, the report period and print time, one block per payment, and
 * a right-aligned grand total. The constructor fixes the number of fraction digits from the
 * company configuration. print() then connects, writes everything and disconnects in one pass.
 * Output is laid out for a 32-character line: separators are 32 '=' characters and amounts are
 * padded to end at column 32. Failures inside print() are logged, not thrown.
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

public class BluetoothReportPrinter3 {
    private PrintReportIncomingPayment printReport;
    private BluetoothPrinter port;
    private BluetoothDevice device;
    private DecimalFormat amountFormat;
    private Context context;
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public BluetoothReportPrinter3(Context context, BluetoothDevice device, PrintReportIncomingPayment printReport) {
        this.device = device;
        this.context = context;
        this.port = new BluetoothPrinter();
        this.printReport = printReport;
        // Falls back to 0 fraction digits when the configured value cannot be parsed or cast;
        // other exceptions, such as a null company or configuration, leave the constructor.
        Long amountDecimal = 0L;
        try {
            amountDecimal = Long.valueOf(printReport.getCompany().getConfiguration().getAmountDecimalNum());
        } catch (ClassCastException e) {
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException e) {
            Log.e(getClass().getName(), "parse error");
        }
        DecimalFormat format = new DecimalFormat();
        // Minimum and maximum are set equal, so every amount shows exactly that many decimals:
        // with 2, 12.5 prints as 12.50 and 3 prints as 3.00.
        format.setMaximumFractionDigits(amountDecimal.intValue());
        format.setMinimumFractionDigits(amountDecimal.intValue());
        setAmountFormat(format);
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    public void print() {
        // If the connection fails, only a log line is written and the method returns normally, so
        // callers see no error.
        if (port.connect(device)) {
            try {
                port.initialize();
                port.printLine("");
                if (printReport.getPathImage() != null && !printReport.getPathImage().isEmpty()) {
                    byte[] alignCenter = PrinterCommands.ALIGN_CENTER;
                    port.sendBytes(alignCenter);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_4444 uses two bytes per pixel, which keeps the decoded logo small in
                    // memory.
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    options.inPurgeable = true;
                    options.inInputShareable = true;

                    File imgFile = new File(printReport.getPathImage());
                    Bitmap image;
                    try (FileInputStream imgStream = new FileInputStream(imgFile)) {
                        image = BitmapFactory.decodeStream(imgStream, null, options);
                    }
                    port.sendBytes(alignCenter);
                    port.printImage(image);
                    // decodeStream returns null for a file it cannot decode, hence the check;
                    // recycling frees the bitmap's pixels once the image has been sent.
                    if (image != null && !image.isRecycled()) {
                        image.recycle();
                    }
                    // Switches back to left alignment so the text that follows is not centered.
                    port.sendBytes(PrinterCommands.ALIGN_LEFT);
                    port.sendBytes(PrinterCommands.LINE_FEED);
                }
                port.printLine(printReport.getCompany().getName());
                StringBuilder address = new StringBuilder();
                // City, state and country each get a ", " in front, and a null or empty part is
                // skipped; the address line is printed even if it ends up empty.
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
                port.printLine(address.toString());

                if (printReport.getCompany().getPhone() != null && !printReport.getCompany().getPhone().isEmpty()) {
                    port.printLine(printReport.getCompany().getPhone());
                }

                if (printReport.getCompany().getEmail() != null && !printReport.getCompany().getEmail().isEmpty()) {
                    port.printLine(printReport.getCompany().getEmail());
                }

                port.printLine("================================");
                // The period string is cut by position: characters 0 to 9 become the start, and
                // the 11 characters from index 12 become the end. A string shorter than 23
                // characters throws here, and the catch below logs it after the header has already
                // printed.
                String dateStart = printReport.getDatePeriod().substring(0, 10);
                String dateEnd = printReport.getDatePeriod().substring(12, 23);
                port.printLine(context.getResources().getString(R.string.text_report_date_start) + ": " + dateStart);
                port.printLine(context.getResources().getString(R.string.text_report_date_end) + ": " + dateEnd);
                port.printLine(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()));
                port.printLine("================================");
                double reportAmount = 0;
                // A payment without a customer gets no customer line. The running total is a
                // double.
                for (IncomingPayment incomingPayment : printReport.getLines()) {
                    port.printLine(incomingPayment.getPaymentNo());
                    if (incomingPayment.getCustomer() != null) {
                        port.printLine(incomingPayment.getCustomer().getName());
                    }
                    String amount = printReport.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(incomingPayment.getAmount());
                    // Right-aligns the amount to column 32: "USD 12.50" is 9 characters, so 23
                    // spaces go before it. An amount longer than 32 characters gets no padding,
                    // since repeat returns an empty string for a size of zero or less.
                    amount = repeat(" ", 32 - amount.length()) + amount;
                    port.printLine(amount);
                    // The total is summed from the raw amounts, not the rounded printed ones, and
                    // is formatted only at the end.
                    reportAmount = reportAmount + incomingPayment.getAmount();
                }
                port.printLine("================================");
                String rptAmount = printReport.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(reportAmount);
                // Spaces left between label and amount: a 5-character label with "USD 100.00" (10
                // characters) leaves 32 - 10 - 5 = 17 spaces.
                int totalSpace = 32 - rptAmount.length() - context.getResources().getString(R.string.text_report_total).length();
                String amount = context.getResources().getString(R.string.text_report_total) + repeat(" ", totalSpace) + rptAmount;
                port.printLine(amount);
                port.printLine(" ");
                port.printLine(" ");
                port.printLine(" ");
                port.flush();
            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // Runs after both success and a caught exception; the port is then cleared, so an
            // instance prints once.
            port.disconnect();
            port = null;

        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }

    /**
     * Concatenates val size times; a size of zero or less yields an empty string.
     */
    public String repeat(String val, int size) {
        StringBuffer result = new StringBuffer();
        for (int i = 1; i <= size; i++) {
            result.append(val);
        }
        return result.toString();
    }
}
