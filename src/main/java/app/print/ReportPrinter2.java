/*
 * Prints a payment report to a Bluetooth printer as plain text. The report holds an optional image
 * read from a file path, the company name, address and contacts, the report period and print time,
 * one block per payment with its amount right-aligned, and a total line. The constructor fixes the
 * amount format from the company's configured decimal count. print() then connects, writes
 * everything and disconnects. Printing errors are only logged, and a failed connection prints
 * nothing.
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

/**
 * Printer report
 */
public class ReportPrinter2 {

    /**
     * Created in the constructor and cleared at the end of a connected print(), so an instance
     * serves a single print.
     */
    private BluetoothPrinter printer;
    private BluetoothDevice device;
    private PrintReportIncomingPayment reportPayment;
    private Context context;
    /**
     * Formats every line amount and the total.
     */
    private DecimalFormat amountFormat;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public ReportPrinter2(Context pContext, BluetoothDevice pDevice, PrintReportIncomingPayment pReport){
        device = pDevice;
        context = pContext;
        reportPayment = pReport;
        printer = new BluetoothPrinter();

        // Stays 0 when the configured value fails conversion with either caught exception, so
        // amounts then print with no fraction digits.
        Long decimal = 0L;
        try {
            decimal = Long.valueOf(pReport.getCompany().getConfiguration().getAmountDecimalNum());
        }catch (ClassCastException e){
            Log.e(getClass().getName(), "casting error");
        }catch (NumberFormatException ex) {
            Log.e(getClass().getName(), "parse error");
        }

        DecimalFormat df = new DecimalFormat();
        // Equal minimum and maximum force exactly that many fraction digits. With 2, in a locale
        // using a dot, 7 prints as 7.00 and 7.5 as 7.50.
        df.setMaximumFractionDigits(decimal.intValue());
        df.setMinimumFractionDigits(decimal.intValue());
        setAmountFormat(df);
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    public void print(){
        // On failure nothing is printed, and only a log line records it.
        boolean printerConnected=printer.connect(device);
        if (printerConnected){
            try{
                printer.initialize();
                printer.printText("");

                // The image block runs only for a non-empty path. A missing file throws from
                // FileInputStream, and the catch below then skips the rest of the report.
                if (reportPayment.getPathImage()!=null && !reportPayment.getPathImage().isEmpty()) {
                    printer.printCommand(PrinterCommands.IMAGE_SETUP);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_4444 uses two bytes per pixel instead of four, halving the bitmap's
                    // memory.
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    File file = new File(reportPayment.getPathImage());
                    FileInputStream fs = new FileInputStream(file);
                    Bitmap bitmapImage = BitmapFactory.decodeStream(fs, null, options);
                    printer.printCommand(PrinterCommands.IMAGE_SETUP);
                    printer.printImage(bitmapImage);
                    // decodeStream returns null for an unreadable image, hence the check;
                    // recycling frees the pixels after printImage has used them.
                    if (bitmapImage != null && !bitmapImage.isRecycled()) {
                        bitmapImage.recycle();
                    }
                    printer.printCommand(PrinterCommands.IMAGE_RESET);
                    printer.printCommand(PrinterCommands.IMAGE_FEED);
                }
                printer.printText(reportPayment.getCompany().getName());
                // Address parts are joined with ", " and null or empty ones are skipped. For
                // example, address A with city B and no state or country prints as "A, B".
                StringBuilder address = new StringBuilder();
                if ((reportPayment.getCompany().getAddress()!=null)&&(!reportPayment.getCompany().getAddress().isEmpty())) {
                    address.append(reportPayment.getCompany().getAddress());
                }
                if ((reportPayment.getCompany().getCity()!=null)&&(!reportPayment.getCompany().getCity().isEmpty())) {
                    address.append(", ").append(reportPayment.getCompany().getCity());
                }
                if ((reportPayment.getCompany().getState()!=null)&&(!reportPayment.getCompany().getState().isEmpty())) {
                    address.append(", ").append(reportPayment.getCompany().getState());
                }
                if ((reportPayment.getCompany().getCountry()!=null)&&(!reportPayment.getCompany().getCountry().isEmpty())) {
                    address.append(", ").append(reportPayment.getCompany().getCountry());
                }
                printer.printText(address.toString());
                if ((reportPayment.getCompany().getPhone()!=null)&&(!reportPayment.getCompany().getPhone().isEmpty())) {
                    printer.printText(reportPayment.getCompany().getPhone());
                }
                if ((reportPayment.getCompany().getEmail()!=null)&&(!reportPayment.getCompany().getEmail().isEmpty())) {
                    printer.printText(reportPayment.getCompany().getEmail());
                }
                printer.printText("================================");
                // Takes characters 0 to 9 of the period as the start and 12 to 22 as the end, so
                // the string needs at least 23 characters. A shorter one throws, and the catch
                // below logs it and skips the rest.
                String start = reportPayment.getDatePeriod().substring(0,10);
                String end = reportPayment.getDatePeriod().substring(12,23);
                printer.printText(context.getResources().getString(R.string.text_report_date_start)+": "+start);
                printer.printText(context.getResources().getString(R.string.text_report_date_end)+": "+end);
                printer.printText(context.getResources().getString(R.string.text_receipt_transaction)+": "+dateTimeFormat.format(new Date()));

                printer.printText("================================");
                // Accumulates the raw amounts, so the total is formatted once instead of being
                // summed from rounded text.
                double sum=0;
                for(IncomingPayment value : reportPayment.getLines()) {
                    printer.printText(value.getPaymentNo());
                    printer.printText(value.getCustomer().getName());
                    String amount = reportPayment.getCompany().getConfiguration().getCurrency()+" "+getAmountFormat().format(value.getAmount());
                    String finalAmount;
                    // Pads to 48 columns so the amount ends at the right edge: an amount text of
                    // 12 characters gets 36 spaces. Text longer than 48 gets none, since repeat
                    // returns an empty string for a negative count.
                    int space=48-(amount).length();
                    finalAmount= repeat(" ", space)+amount;
                    printer.printText(finalAmount);
                    sum+=value.getAmount();
                }

                printer.printText("================================");
                String total = reportPayment.getCompany().getConfiguration().getCurrency()+" "+getAmountFormat().format(sum);
                // Spaces fill the gap between label and total so the line is 48 wide; a
                // 5-character label and a 10-character total leave 33 spaces.
                String space = repeat(" ", 48-total.length()-(context.getResources().getString(R.string.text_report_total)).length());
                String totFinal =context.getResources().getString(R.string.text_report_total)+space+total;
                printer.printText(totFinal);
                printer.printText(" ");
                printer.printText(" ");
                printer.finish();
            }catch (Exception e){
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

            // Runs both after a successful print and after a logged error.
            printer.disconnect();
            printer = null;

        }else{
            Log.e(getClass().getName(), "cannot connect to printer");

        }

    }

    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }

    /**
     * Appends text count times; zero or a negative count gives an empty string.
     */
    public String repeat(String text, int count) {
        // For example, repeat("ab", 3) gives "ababab".
        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i <= count; i++) {
            buffer.append(text);
        }
        return buffer.toString();
    }

}
