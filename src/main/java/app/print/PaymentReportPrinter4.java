/*
 * Prints a period report of incoming payments to a Bluetooth printer in 32-character rows. The
 * output holds an optional logo from an image file, the company header, start and end dates cut
 * from the report's period string, one entry per payment and a grand total. The constructor builds
 * the amount formatter from the company's configured decimal count. printReport then connects,
 * writes everything and closes the connection. Errors during printing are logged and not rethrown,
 * and the printer field is nulled afterwards, so each instance prints at most once.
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

public class PaymentReportPrinter4 {
    private BluetoothPrinter printer;
    private Context context;
    /**
     * Set once by the constructor through setFormat; the printing code reads it back through
     * getFormat.
     */
    private DecimalFormat format;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final BluetoothDevice device;
    private PrintReportIncomingPayment report;

    /**
     * Reads the decimal count from the company configuration. If Long.valueOf throws
     * NumberFormatException or a ClassCastException is raised, decimal stays 0 and amounts print
     * with no fraction digits. Any other failure, such as a null company, propagates out of the
     * constructor.
     */
    public PaymentReportPrinter4(Context context, BluetoothDevice device, PrintReportIncomingPayment report) {

        this.device = device;
        this.context = context;
        this.report = report;
        this.printer = new BluetoothPrinter();

        Long decimal = 0L;
        try{
            decimal = Long.valueOf(report.getCompany().getConfiguration().getAmountDecimalNum());
        }catch (ClassCastException e){
            Log.e(this.getClass().getName(),"casting error");
        }catch (NumberFormatException e){
            Log.e(this.getClass().getName(),"parse error");
        }

        // Min and max fraction digits are equal, so every amount shows exactly that many decimals:
        // with 2, an amount of 1500 becomes 1,500.00 under an English default locale. This local
        // shadows the field, which is why setFormat is what stores it.
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(decimal.intValue());
        format.setMinimumFractionDigits(decimal.intValue());

        setFormat(format);
    }

    public DecimalFormat getFormat() {
        return format;
    }

    /**
     * When connect fails, this only logs. Inside the connection, any exception stops output at
     * that point and is logged with its message, and close still runs.
     */
    public void printReport(){
        if(this.printer.connect(device)){
            try {
                printer.init();
                printer.printLine("");
                // The logo is only attempted when a non-empty path is set. The file is decoded
                // with ARGB_4444, 16 bits per pixel, before printImage sends it.
                if(this.report.getPathImage() != null && !(this.report.getPathImage().isEmpty())){
                    this.printer.printCommand(PrinterCommands.BEFORE_IMAGE);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    File file = new File(this.report.getPathImage());
                    Bitmap bitmap;
                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                        bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
                    }
                    printer.printCommand(PrinterCommands.BEFORE_IMAGE);
                    printer.printImage(bitmap);
                    if(!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    printer.printCommand(PrinterCommands.AFTER_IMAGE);
                    printer.printCommand(PrinterCommands.RESUME_TEXT);
                }
                printer.printLine(this.report.getCompany().getName());

                // Joins the non-empty address parts with ", " and skips null or empty ones, so
                // address "A" and country "C" give "A, C". If the address itself is empty, the
                // line starts with the separator.
                StringBuilder address = new StringBuilder();

                if(this.report.getCompany().getAddress() != null && !(this.report.getCompany().getAddress().isEmpty()))
                    address.append(this.report.getCompany().getAddress());

                if(this.report.getCompany().getCity() != null && !(this.report.getCompany().getCity().isEmpty()))
                    address.append(", "+this.report.getCompany().getCity());

                if(this.report.getCompany().getState() != null && !(this.report.getCompany().getState().isEmpty()))
                    address.append(", "+this.report.getCompany().getState());

                if(this.report.getCompany().getCountry() != null && !(this.report.getCompany().getCountry().isEmpty()))
                    address.append(", "+this.report.getCompany().getCountry());

                printer.printLine(address.toString());

                if(this.report.getCompany().getPhone() != null && !(this.report.getCompany().getPhone().isEmpty())){
                    printer.printLine(this.report.getCompany().getPhone());
                }

                if(this.report.getCompany().getEmail() != null && !(this.report.getCompany().getEmail().isEmpty())){
                    printer.printLine(this.report.getCompany().getEmail());
                }

                printer.printLine("================================");

                // Takes characters 0–9 as the start and 12–22 as the end of the period string, so
                // it must be at least 23 characters long. A shorter one throws
                // StringIndexOutOfBoundsException, which the outer catch logs, and the report
                // stops after the separator.
                String from_date = this.report.getDatePeriod().substring(0,10);
                String to_date = this.report.getDatePeriod().substring(12, 23);

                printer.printLine(this.context.getResources().getString(R.string.text_report_date_start)+": "+from_date);
                printer.printLine(this.context.getResources().getString(R.string.text_report_date_end)+": "+to_date);
                // The transaction line shows the moment of printing, not a stored date.
                printer.printLine(this.context.getResources().getString(R.string.text_receipt_transaction)+": "+dateTimeFormat.format(new Date()));

                printer.printLine("================================");
                
                double total = 0.0;
                
                // Each payment prints its number, its customer name when there is one, and its
                // right-aligned amount. The amounts are summed as a double for the total.
                for(IncomingPayment payment: this.report.getLines()){
                    this.printer.printLine(payment.getPaymentNo());
                    if(payment.getCustomer() != null){
                        this.printer.printLine(payment.getCustomer().getName());
                    }
                    String amount_doc = this.report.getCompany().getConfiguration().getCurrency()+" "+getFormat().format(payment.getAmount());
                    // Left padding fills the row to 32 characters: "USD 1,500.00" is 12 long, so
                    // 20 spaces precede it. When the text is 32 or longer, repeat gets a count of
                    // zero or less and adds nothing.
                    String spaceStr = repeat(" ", 32-amount_doc.length()) ;
                    this.printer.printLine(spaceStr+amount_doc);
                    total += payment.getAmount();


                }
                this.printer.printLine("================================");

                String totalStr = this.report.getCompany().getConfiguration().getCurrency()+" "+getFormat().format(total);
                // The label, the padding and the amount together fill 32 characters. For example,
                // a 5-character label and "USD 3,000.00" (12 characters) leave 15 spaces.
                String totalSpaceStr = repeat(" ", 32 - totalStr.length() - this.context.getResources().getString(R.string.text_report_total).length());
                String text = this.context.getResources().getString(R.string.text_report_total) + totalSpaceStr+totalStr;

                this.printer.printLine(text);

                // Five blank lines advance the paper after the total before flush.
                this.printer.printLine("");
                this.printer.printLine("");
                this.printer.printLine("");
                this.printer.printLine("");
                this.printer.printLine("");
                this.printer.flush();

            }catch (Exception e){
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }
            this.printer.close();
            // Nulled after close, so a second printReport on the same instance throws
            // NullPointerException at the connect check, which sits outside the try.
            this.printer = null;
        }else{
            Log.e(this.getClass().getName(),"cannot connect to printer");
        }
    }


    public void setFormat(DecimalFormat format) {
        this.format = format;
    }

    /**
     * Concatenates input kali times. A count of zero or below returns an empty string, which the
     * padding code relies on when a text is too wide.
     */
    public String repeat(String input, int kali) {
        StringBuffer a = new StringBuffer();
        for (int i = 1; i <= kali; i++)
            a.append(input);

        return a.toString();
    }
}
