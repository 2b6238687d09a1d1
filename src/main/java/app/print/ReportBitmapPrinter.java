/*
 * Prints a payment report on a Bluetooth printer one line at a time: an optional logo decoded from
 * a file, the company header, the report period and print time, a block per payment with its
 * amount right-aligned in 32 columns, and a grand total. The constructor fixes the decimal places
 * of every amount from the company configuration. print() then connects, sends each line through
 * BluetoothPrinter and disconnects. Exceptions inside the print sequence are logged, not rethrown.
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

public class ReportBitmapPrinter {
    private final BluetoothDevice device;
    private BluetoothPrinter printer;
    private Context context;
    private PrintReportIncomingPayment report;
    private DecimalFormat amountFormat;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Formats the print time stamped on the report header.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public ReportBitmapPrinter(Context context, BluetoothDevice device, PrintReportIncomingPayment report) {
        this.device = device;
        this.context = context;
        this.report = report;
        printer = new BluetoothPrinter();
        // Stays 0 when the configured value cannot be read, so amounts then print without
        // decimals.
        Long amountDecimalNum = 0L;
        try {
            amountDecimalNum = (long) report.getCompany().getConfiguration().getAmountDecimalNum();
        }catch (ClassCastException e){
            Log.e(ReportBitmapPrinter.this.getClass().getName(), "casting error");
        }
        catch (NumberFormatException e){
            Log.e(ReportBitmapPrinter.this.getClass().getName(), "parse error");
        }

        // Minimum and maximum fraction digits are equal so each amount shows a fixed number of
        // decimals; with 2, 1234.5 prints as 1,234.50 in an English locale.
        DecimalFormat formater = new DecimalFormat();
        formater.setMaximumFractionDigits(amountDecimalNum.intValue());
        formater.setMinimumFractionDigits(amountDecimalNum.intValue());
        this.setAmountFormat(formater);
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    public void print(){
        // On a failed connect only an error is logged and nothing is printed.
        boolean connect = printer.connect(device);
        if(connect){
            try{
                printer.initPrinter();
                printer.printText("");
                if(report.getPathImage() != null && !report.getPathImage().isEmpty()){
                    printer.printCommand(PrinterCommands.IMAGE_START);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    File file = new File(report.getPathImage());
                    Bitmap logo;
                    // The stream closes once decoding ends; the bitmap no longer needs it.
                    try (FileInputStream inputStream = new FileInputStream(file)) {
                        logo = BitmapFactory.decodeStream(inputStream, null, options);
                    }
                    // Cetak gambar logo
                    printer.printCommand(PrinterCommands.IMAGE_START);
                    printer.printImage(logo);
                    // Recycled only after printImage has used it, freeing the pixel memory.
                    if(!logo.isRecycled()){
                        logo.recycle();
                    }
                    printer.printCommand(PrinterCommands.IMAGE_END);
                    printer.printCommand(PrinterCommands.TEXT_START);
                }

                printer.printText(report.getCompany().getName());
                // Address, city, state and country go on one line joined with ", ", skipping null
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
                printer.printText(stringBuilder.toString());
                if(report.getCompany().getPhone() != null && !report.getCompany().getPhone().isEmpty()){
                    printer.printText(report.getCompany().getPhone());
                }
                if(report.getCompany().getEmail() != null && !report.getCompany().getEmail().isEmpty()){
                    printer.printText(report.getCompany().getEmail());
                }
                printer.printText("================================");

                // The period string must be at least 23 characters: the start date is its first 10
                // and the end date characters 12 to 22; a shorter string throws and ends printing
                // in the catch below.
                String startDate = report.getDatePeriod().substring(0, 10);
                String endDate = report.getDatePeriod().substring(12,23);
                printer.printText(context.getResources().getString(R.string.text_report_date_start) + ": " + startDate);
                printer.printText(context.getResources().getString(R.string.text_report_date_end) + ": " + endDate);
                printer.printText(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()));

                printer.printText("================================");

                double total = 0;

                // Raw amounts are summed unformatted, so rounding to the configured decimals
                // happens once, on the total.
                for (IncomingPayment payment : report.getLines()) {
                    String totalAmountPerItem = report.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(payment.getAmount());
                    printer.printText(payment.getPaymentNo());
                    if(payment.getCustomer() != null){
                        printer.printText(payment.getCustomer().getName());
                    }
                    // Left padding right-aligns the amount in 32 columns: "USD 1,250.00" is 12
                    // characters and gets 20 spaces; text of 32 or more gets none.
                    printer.printText(repeat(" ", 32 - totalAmountPerItem.length()) + totalAmountPerItem);
                    total += payment.getAmount();
                }

                printer.printText("================================");

                String totalAmount = report.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(total);
                // Padding spans label to amount across 32 columns; a 5-character label and a
                // 12-character amount get 15 spaces.
                String emptyTotal = repeat(" ", 32 - totalAmount.length() - context.getResources().getString(R.string.text_report_total).length());
                printer.printText(context.getResources().getString(R.string.text_report_total) + emptyTotal + totalAmount);
                printer.printText("");
                printer.printText("");
                printer.flush();
            }
            catch (Exception e){
                Log.e(ReportBitmapPrinter.this.getClass().getName(), String.valueOf(e.getMessage()));
            }
            // The connection is closed even after an exception, and the printer is dropped, so an
            // instance prints once; a second print() fails at printer.connect.
            printer.disconnect();
            printer = null;
        }else{
            Log.e(ReportBitmapPrinter.this.getClass().getName(), "cannot connect to printer");
        }
    }

    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }
    /**
     * Returns car repeated n times; n of zero or less yields an empty string, which the padding
     * relies on.
     */
    public String repeat(String car,int n){
        StringBuffer buff = new StringBuffer();
        for(int i=1;i<=n;i++)
            buff.append(car);
        return(buff.toString());
    }
}
