/*
 * Prints a 32-column summary of several incoming payments over a period through a
 * BluetoothPrinter. The constructor stores the device and report and builds the amount format from
 * the company's decimal count. print() connects, initializes, optionally prints a logo decoded
 * from a file, and writes the company header, the start and end dates taken from the report's
 * period text, and the print time. It then prints each payment with its right-aligned amount and a
 * total summed along the way. An exception during printing is logged and not passed on. The
 * printer is then disconnected and cleared, so each instance prints once.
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

public class PaymentReportPrinter {
    
	/**
	 * Created in the constructor and set to null after print(), so a second print() on the same
	 * instance has no printer.
	 */
	private BluetoothPrinter printer;
    private BluetoothDevice device;
    private PrintReportIncomingPayment report;
    private Context context;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Minimum and maximum fraction digits are set to the same value, so each amount and the total
     * share one decimal count.
     */
    private DecimalFormat amountFormat;

    public PaymentReportPrinter(Context context, BluetoothDevice device, PrintReportIncomingPayment report) {
		super();
        this.device = device;
        this.context = context;
        this.report = report;

        printer = new BluetoothPrinter();

        // Stays 0 when the configured value cannot be cast or parsed, giving amounts without
        // decimals.
        Long numScale = 0L;

        try{
            numScale = Long.valueOf( report.getCompany().getConfiguration().getAmountDecimalNum() );
        }catch (ClassCastException e){
            Log.e(getClass().getName(), "casting error");
        }catch (NumberFormatException nfe){
            Log.e(getClass().getName(), "parse error");
        }

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(numScale.intValue());
        df.setMinimumFractionDigits(numScale.intValue());

        setAmountFormat( df );
    }
    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }
    public void print(){

        // connect returns false when the link cannot be opened, and nothing is printed in that
        // case.
        if( printer.connect(device) ){
            try {

                printer.initialize();
                printer.printLine( "" );

                if(report.getPathImage() != null && !report.getPathImage().isEmpty() ) {
                    BluetoothPrinter p = printer;
                    p.write(PrinterCommands.INIT_PRINTER);

                    // ARGB_4444 uses two bytes per pixel instead of the four of ARGB_8888, which
                    // lowers the memory a large logo needs.
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    o.inPurgeable = true;
                    o.inInputShareable = true;
                    File file = new File( report.getPathImage() );
                    Bitmap bitmap;
                    // try-with-resources closes the file stream as soon as decoding ends, before
                    // anything is sent to the printer.
                    try (FileInputStream fileStream = new FileInputStream(file)) {
                        bitmap = BitmapFactory.decodeStream(fileStream,null,o);
                    }

                    p.write(PrinterCommands.INIT_PRINTER);
                    p.printBitmap(bitmap);

                    // The bitmap is recycled once printed to free its pixel memory; the isRecycled
                    // check avoids recycling it twice.
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    p.write(PrinterCommands.ALIGN_CENTER);
                    p.write(PrinterCommands.ALIGN_LEFT);

                }
                
                printer.printLine( report.getCompany().getName() );

                StringBuilder sb = new StringBuilder();
                if(report.getCompany().getAddress() != null && !report.getCompany().getAddress().isEmpty() )
                    sb.append(report.getCompany().getAddress());
                if(report.getCompany().getCity() != null && !report.getCompany().getCity().isEmpty() )
                    sb.append(", " + report.getCompany().getCity());
                if(report.getCompany().getState() != null && !report.getCompany().getState().isEmpty() )
                    sb.append(", " + report.getCompany().getState());
                if(report.getCompany().getCountry() != null && !report.getCompany().getCountry().isEmpty() )
                    sb.append(", " + report.getCompany().getCountry());
                printer.printLine( sb.toString() );

                if(report.getCompany().getPhone() != null && !report.getCompany().getPhone().isEmpty() )
                    printer.printLine( report.getCompany().getPhone() );
                if(report.getCompany().getEmail() != null && !report.getCompany().getEmail().isEmpty() )
                    printer.printLine( report.getCompany().getEmail() );
                
                printer.printLine( "================================" );

                // The dates are read at fixed positions in getDatePeriod(): characters 0 to 9 and
                // 12 to 22. The text must have at least 23 characters, or substring throws and the
                // catch below ends the print.
                String dateStart = report.getDatePeriod().substring(0, 10);
                String dateEnd = report.getDatePeriod().substring(12, 23);

                printer.printLine(context.getResources().getString(R.string.text_report_date_start) + ": " + dateStart );
                printer.printLine(context.getResources().getString(R.string.text_report_date_end) + ": " +  dateEnd );
                printer.printLine(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()) );
                printer.printLine("================================");

                // Summed as a double from each payment's getAmount and formatted only once, for
                // the total line.
                double totalPayment = 0;
                // Each payment prints as number, customer name (when it has a customer), then its
                // amount right-aligned. The amounts are added into the total as they go.
                for (IncomingPayment line : report.getLines()) {
                    printer.printLine( line.getPaymentNo() );
                    if (line.getCustomer() != null) {
                        printer.printLine( line.getCustomer().getName() );
                    }

                    sb = new StringBuilder();
                    sb.append(report.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(line.getAmount()) );
                    // "USD 1,500.00" is 12 characters, so 20 spaces are placed before it to fill
                    // 32 columns.
                    String strAmount = repeat(" ", 32 - sb.toString().length() ) + sb.toString();
                    printer.printLine( strAmount );

                    totalPayment = totalPayment + line.getAmount();

                }

                printer.printLine("================================");

                sb = new StringBuilder();
                sb.append(report.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(totalPayment) );
                String strTotal = sb.toString();
                // The label stays on the left and the total on the right. With a 5-character label
                // and "USD 1,250.50" (12 characters), 15 spaces go between them.
                String space = repeat(" ", 32 - strTotal.length() - context.getResources().getString(R.string.text_report_total).length());
                sb = new StringBuilder();
                sb.append(context.getResources().getString(R.string.text_report_total) + space + strTotal );
                printer.printLine(sb.toString() );

                printer.printLine( " " );
                printer.printLine( " " );
                printer.printLine( " " );
                // Blank lines and a feed leave paper below the total.
                printer.feed();

            } catch (Exception e) {
                // The exception is not rethrown, so print() returns normally, and the disconnect
                // below runs after both a success and a failure.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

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
     * Appends text count times. A count of zero or less returns an empty string, so an overlong
     * amount line is printed unpadded.
     */
    public String repeat(String text, int count) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i <= count; i++) {
            buffer.append(text);
        }
        return buffer.toString();
    }

}
