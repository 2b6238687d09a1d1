/*
 * Prints a payment report through the static BluetoothPrinter connection. An optional logo is
 * converted to printer command bytes and sent first. The company header, report period, print
 * time, per-payment lines and total are then assembled into one string and written, paper is fed,
 * and the connection closed. The constructor fixes the decimal places of every amount from the
 * company configuration. Any exception is logged with its stack trace and also closes the
 * connection.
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
 * Builds the whole report as plain text for a 32-column printer and sends it through BluetoothPrinter
 * in a single write, after an optional logo.
 */
public class ReportTextPrinter {
    private Context context;
    private PrintReportIncomingPayment report;
    private DecimalFormat amountFormat;
    /**
     * Formats the print time stamped on the report header.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public ReportTextPrinter(Context context, PrintReportIncomingPayment report) {
        this.context = context;
        this.report = report;
        // Stays 0 if the configured value cannot be read, so amounts then print without decimals.
        Long amountDecimalNum = 0L;
        try {
            amountDecimalNum = (long) report.getCompany().getConfiguration().getAmountDecimalNum();
        }catch (ClassCastException e){
            Log.e(ReportTextPrinter.this.getClass().getName(), "casting error");
        }
        catch (NumberFormatException e){
            Log.e(ReportTextPrinter.this.getClass().getName(), "parse error");
        }

        // Equal minimum and maximum fraction digits give every amount a fixed number of decimals;
        // with 2, 1234.5 prints as 1,234.50 in an English locale.
        DecimalFormat formater = new DecimalFormat();
        formater.setMaximumFractionDigits(amountDecimalNum.intValue());
        formater.setMinimumFractionDigits(amountDecimalNum.intValue());
        this.setAmountFormat(formater);
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    public void print() {
        try{
            // When connect returns false the method ends without printing, logging or
            // disconnecting.
            if(BluetoothPrinter.connect(context, report)){
                if(report.getPathImage() != null && !report.getPathImage().isEmpty()){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 decodes the logo at two bytes per pixel with no alpha channel.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inPurgeable = true;
                    options.inInputShareable = true;

                    File file = new File(report.getPathImage());
                    Bitmap logo;
                    try (FileInputStream inputStream = new FileInputStream(file)) {
                        logo = BitmapFactory.decodeStream(inputStream, null, options);
                    }
                    // Cetak gambar logo
                    BluetoothPrinter.write(PrinterCommands.beginImage());
                    // decodeBitmap turns the logo's pixels into printer bytes, sent between the
                    // begin and end image commands.
                    byte[] command = PrinterCommands.decodeBitmap(logo);
                    BluetoothPrinter.write(command);
                    BluetoothPrinter.write(PrinterCommands.endImage());
                    // Recycle only after decodeBitmap has used the pixels. decodeStream returns
                    // null for a file it cannot decode, hence the null check.
                    if(logo != null && !logo.isRecycled()){
                        logo.recycle();
                    }
                    BluetoothPrinter.write(PrinterCommands.feedLines(2));
                }

                // All text collects here and reaches the printer in one write; if building throws,
                // no text is sent, though a logo may already have printed.
                StringBuilder builder = new StringBuilder();
                builder.append(report.getCompany().getName()).append("\n");
                // Address, city, state and country share one line joined with ", ", skipping null
                // or empty parts.
                StringBuilder stringBuilder = new StringBuilder();

                if(report.getCompany().getAddress() != null && !report.getCompany().getAddress().isEmpty()){
                    stringBuilder.append(report.getCompany().getAddress());
                }
                if(report.getCompany().getCity() != null && !report.getCompany().getCity().isEmpty()){
                    stringBuilder.append(", ").append(report.getCompany().getCity());
                }
                if(report.getCompany().getState() != null && !report.getCompany().getState().isEmpty()){
                    stringBuilder.append(", ").append(report.getCompany().getState());
                }
                if(report.getCompany().getCountry() != null && !report.getCompany().getCountry().isEmpty()){
                    stringBuilder.append(", ").append(report.getCompany().getCountry());
                }
                builder.append(stringBuilder.toString()).append("\n");
                if(report.getCompany().getPhone() != null && !report.getCompany().getPhone().isEmpty()){
                    builder.append(report.getCompany().getPhone()).append("\n");
                }
                if(report.getCompany().getEmail() != null && !report.getCompany().getEmail().isEmpty()){
                    builder.append(report.getCompany().getEmail()).append("\n");
                }
                builder.append("================================").append("\n");

                // The period string must be at least 23 characters: start is its first 10 and end
                // characters 12 to 22; a shorter string throws into the catch.
                String startDate = report.getDatePeriod().substring(0, 10);
                String endDate = report.getDatePeriod().substring(12,23);

                builder
                        .append(context.getResources().getString(R.string.text_report_date_start)).append(": ").append(startDate).append("\n")
                        .append(context.getResources().getString(R.string.text_report_date_end)).append(": ").append(endDate).append("\n")
                        .append(context.getResources().getString(R.string.text_receipt_transaction)).append(": ").append(dateFormat.format(new Date())).append("\n");

                builder.append("================================").append("\n");

                double total = 0;
                for (IncomingPayment payment : report.getLines()) {
                    // Left padding right-aligns each amount in 32 columns; "USD 1,250.00" is 12
                    // characters and gets 20 spaces.
                    String totalAmountPerItem = report.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(payment.getAmount());
                    builder
                            .append(payment.getPaymentNo()).append("\n")
                            .append(payment.getCustomer() != null ? payment.getCustomer().getName() + "\n" : "")
                            .append(repeat(" ", 32 - totalAmountPerItem.length()) + totalAmountPerItem).append("\n");
                    // Raw amounts are summed, so rounding to the configured decimals happens once,
                    // on the total.
                    total += payment.getAmount();
                }

                builder.append("================================").append("\n");

                String totalAmount = report.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(total);
                // Fills the gap between label and amount so the line spans 32 columns; a
                // 5-character label and 12-character amount get 15 spaces.
                String emptyTotal = repeat(" ", 32 - totalAmount.length() - context.getResources().getString(R.string.text_report_total).length());
                // getBytes() without a charset uses the platform default, UTF-8 on Android, so a
                // non-ASCII character becomes several bytes.
                BluetoothPrinter.write(builder
                                .append(context.getResources().getString(R.string.text_report_total) + emptyTotal + totalAmount).append("\n")
                                .append("\n")
                                .toString().getBytes()
                );
                BluetoothPrinter.write(PrinterCommands.feedLines(4));
                // Closes the connection after a successful print; the catch below closes it on
                // failure.
                BluetoothPrinter.disconnect(context);
            }
        }
        catch (Exception e){
            // Passing e logs the full stack trace along with the message.
            Log.e(ReportTextPrinter.this.getClass().getName(), String.valueOf(e.getMessage()), e);
            BluetoothPrinter.disconnect(context);
        }
    }

    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }
    /**
     * Returns car repeated n times; zero or negative n gives an empty string, so text longer than
     * 32 columns gets no padding.
     */
    public String repeat(String car,int n){
        StringBuffer buff = new StringBuffer();
        for(int i=1;i<=n;i++)
            buff.append(car);
        return(buff.toString());
    }
}
