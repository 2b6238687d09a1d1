/*
 * Prints a period report of incoming payments to a Bluetooth printer in 32-character rows. The
 * report holds an optional logo, the company header, the period start and end cut from fixed
 * positions of a string, the print time, one three-row entry per payment and a right-aligned grand
 * total. The constructor fixes the amount decimals from the company configuration, and printReport
 * connects, writes, flushes and closes. Exceptions while printing are caught and logged rather
 * than rethrown, so a caller such as a retry task sees a normal return even when the report stops
 * part way.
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

public class SimplePaymentReportPrinter {

    private BluetoothPrinter printer;
    private Context context;
    private DecimalFormat format;

    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private BluetoothDevice device;
    private PrintReportIncomingPayment report;

    public SimplePaymentReportPrinter(Context context, BluetoothDevice device, PrintReportIncomingPayment report) {

        this.device = device;
        this.context = context;
        this.report = report;
        this.printer = new BluetoothPrinter();

        // The configured decimal count falls back to 0 when Long.valueOf throws
        // NumberFormatException or a ClassCastException occurs; either is only logged.
        Long decimal = 0L;
        try{
            decimal = Long.valueOf(report.getCompany().getConfiguration().getAmountDecimalNum());
        }catch (ClassCastException e){
            Log.e(this.getClass().getName(),"casting error");
        }catch (NumberFormatException e){
            Log.e(this.getClass().getName(),"parse error");
        }

        // Min and max use the same digits, so every amount shows exactly that many decimals: 2
        // turns 1500 into 1,500.00 under an English default locale. setFormat is needed because
        // this local shadows the field.
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(decimal.intValue());
        format.setMinimumFractionDigits(decimal.intValue());

        setFormat(format);
    }

    public DecimalFormat getFormat() {
        return format;
    }

    public void printReport(){
        // When connect returns false, nothing is printed and only a log entry records it.
        if(printer.connect(this.device)){
            try {
                printer.init();
                printer.printLine("");
                if(report.getPathImage() != null && !(report.getPathImage().isEmpty())){
                    printer.printCommand(PrinterCommands.BEFORE_IMAGE);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    File file = new File(report.getPathImage());
                    // A path to a missing file throws FileNotFoundException here. The outer catch
                    // logs it, and nothing after the first blank line is printed.
                    FileInputStream fileInputStream = new FileInputStream(file);
                    Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
                    printer.printCommand(PrinterCommands.BEFORE_IMAGE);
                    printer.printImage(bitmap);
                    // The null check covers decodeStream returning null for data it cannot decode.
                    if(bitmap!=null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    printer.printCommand(PrinterCommands.AFTER_IMAGE);
                    printer.printCommand(PrinterCommands.RESUME_TEXT);
                }
                printer.printLine(report.getCompany().getName());

                StringBuilder address = new StringBuilder();

                if(report.getCompany().getAddress() != null && !(report.getCompany().getAddress().isEmpty()))
                    address.append(report.getCompany().getAddress());

                // Null or empty parts are skipped, so address "A" plus city "B" gives "A, B". With
                // no address, the line starts with ", ".
                if(report.getCompany().getCity() != null && !(report.getCompany().getCity().isEmpty()))
                    address.append(", ").append(report.getCompany().getCity());

                if(report.getCompany().getState() != null && !(report.getCompany().getState().isEmpty()))
                    address.append(", ").append(report.getCompany().getState());

                if(report.getCompany().getCountry() != null && !(report.getCompany().getCountry().isEmpty()))
                    address.append(", ").append(report.getCompany().getCountry());

                printer.printLine(address.toString());

                if(report.getCompany().getPhone() != null && !(report.getCompany().getPhone().isEmpty())){
                    printer.printLine(report.getCompany().getPhone());
                }

                if(report.getCompany().getEmail() != null && !(report.getCompany().getEmail().isEmpty())){
                    printer.printLine(report.getCompany().getEmail());
                }

                printer.printLine("================================");

                // Characters 0–9 become the start and 12–22 the end, so getDatePeriod must be at
                // least 23 characters long. A shorter string throws
                // StringIndexOutOfBoundsException, which is logged, and the report ends after the
                // first separator.
                String from_date = report.getDatePeriod().substring(0,10);
                String to_date = report.getDatePeriod().substring(12, 23);

                printer.printLine(this.context.getResources().getString(R.string.text_report_date_start)+": "+from_date);
                printer.printLine(this.context.getResources().getString(R.string.text_report_date_end)+": "+to_date);
                printer.printLine(this.context.getResources().getString(R.string.text_receipt_transaction)+": " + dateTimeFormat.format(new Date()));

                printer.printLine("================================");

                double total = 0.0;

                // Every payment needs a customer, since getCustomer().getName() is called without
                // a check. A null customer throws, which ends the report at that entry.
                for(IncomingPayment payment: report.getLines()){
                    printer.printLine(payment.getPaymentNo());
                    printer.printLine(payment.getCustomer().getName());
                    String amount_doc = report.getCompany().getConfiguration().getCurrency()+" "+getFormat().format(payment.getAmount());
                    // Right-aligns the amount in 32 columns: "USD 1,500.00" (12 characters) gets
                    // 20 leading spaces, and text of 32 or more gets none.
                    String spaceStr = repeat(" ", 32-amount_doc.length()) ;
                    printer.printLine(spaceStr+amount_doc);
                    total += payment.getAmount();


                }
                printer.printLine("================================");

                String totalStr = report.getCompany().getConfiguration().getCurrency()+" "+getFormat().format(total);
                // Label, padding and total add up to 32 characters. For example, a 5-character
                // label with "USD 3,000.00" (12 characters) gets 15 spaces.
                String totalSpaceStr = repeat(" ", 32 - totalStr.length() - this.context.getResources().getString(R.string.text_report_total).length());
                String text = this.context.getResources().getString(R.string.text_report_total) + totalSpaceStr+totalStr;
                printer.printLine(text);

                // Three single-space lines advance the paper past the total before flush.
                printer.printLine(" ");
                printer.printLine(" ");
                printer.printLine(" ");
                printer.flush();

            }catch (Exception e){
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }
            printer.close();
            // Nulling after close makes the instance single-use: calling printReport again throws
            // NullPointerException at the connect check, outside the try.
            printer = null;
        }else{
            Log.e(this.getClass().getName(),"cannot connect to printer");
        }
    }


    public void setFormat(DecimalFormat format) {
        this.format = format;
    }

    /**
     * Builds input repeated kali times. Zero or a negative count gives an empty string, so an
     * overlong amount row simply gets no padding.
     */
    public String repeat(String input, int kali) {
        StringBuffer a = new StringBuffer();
        for (int i = 1; i <= kali; i++)
            a.append(input);

        return a.toString();
    }
}
