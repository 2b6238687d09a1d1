/*
 * Prints a summary of incoming payments on a Bluetooth printer through the printer.legacy driver,
 * laid out to 32 columns. The constructor connects at once and fixes the number of decimals for
 * amounts from the company configuration. printReport then writes the company header, the report
 * period and print time, one block per payment and a grand total, and closes the connection. Each
 * text piece is sent with its own separate newline. The printer reference is cleared at the end of
 * printReport, so an instance prints one report.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.rallalin.ireap_fin.model.IncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import printer.legacy.BluetoothPrinter;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class LegacyReportPrinter {

    private Context context;

    private BluetoothDevice device;

    /**
     * Set by connect and set to null at the end of printReport, so any code reading this field
     * from outside must expect null.
     */
    public BluetoothPrinter printer;

    private PrintReportIncomingPayment report;

    /**
     * Holds the result of the connect call made in the constructor. When it is false, printReport
     * only logs an error and prints nothing.
     */
    private boolean connected;

    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The constructor sets this once, with equal minimum and maximum fraction digits, so every
     * amount shows the same number of decimals. For example, with 2, the value 12.5 prints as
     * "12.50".
     */
    private DecimalFormat amountFormat;

    public LegacyReportPrinter(Context context, final BluetoothDevice device, PrintReportIncomingPayment report) {
        super();
        // connect runs before the fields below are assigned. It uses only its argument and the
        // printer and connected fields.
        connect(device);
        this.device = device;
        this.context = context;
        this.report = report;
        // Stays 0 when the configured value fails to cast or parse. The error is only logged, and
        // amounts then print with no fraction digits. A null company or configuration is not
        // caught here.
        Long amountDecimal = 0L;
        try {
            amountDecimal = (long) report.getCompany().getConfiguration().getAmountDecimalNum();
        } catch (ClassCastException e) {
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException e) {
            Log.e(getClass().getName(), "parse error");
        }
        DecimalFormat amountFormat = new DecimalFormat();
        amountFormat.setMaximumFractionDigits(amountDecimal.intValue());
        amountFormat.setMinimumFractionDigits(amountDecimal.intValue());
        setAmountFormat(amountFormat);
    }

    public void connect(BluetoothDevice device){
        // start is called whatever connect returned. The connected flag is what keeps printReport
        // from sending anything on a failed link.
        printer = BluetoothPrinter.create(device,null);
        Log.d("STEMLOG", "Mulai Connect" + new Date().toString());
        connected = printer.connect();
        Log.d("STEMLOG", "Sudah Connect" + new Date().toString());
        printer.start();
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    public void printReport(){
        if (connected) {
            try {
                Log.d("STEMLOG", "Dalam Print" + new Date().toString());
                try {
                    // Setting the style is best effort. Any failure is ignored, and the header is
                    // printed in whatever style the printer has.
                    printer.setStyle(true, true);
                }
                catch (Exception ex) {
                }

                if (report.getPathImage() != null) {
                    if (!report.getPathImage().isEmpty()) {

                    }
                }

                printer.print(report.getCompany().getName());
                printer.print("\n");
                // Joins the non-empty parts of the company address with ", ". The street part gets
                // no leading separator, so a null address with city "Springfield" prints as ",
                // Springfield".
                StringBuilder addressBuilder = new StringBuilder();
                if (report.getCompany().getAddress() != null) {
                    if (!report.getCompany().getAddress().isEmpty()) {
                        addressBuilder.append(report.getCompany().getAddress());
                    }
                }
                if (report.getCompany().getCity() != null) {
                    if (!report.getCompany().getCity().isEmpty()) {
                        addressBuilder.append(", " );
                        addressBuilder.append(report.getCompany().getCity());
                    }
                }
                if (report.getCompany().getState() != null) {
                    if (!report.getCompany().getState().isEmpty()) {
                        addressBuilder.append(", " );
                        addressBuilder.append(report.getCompany().getState());
                    }
                }
                if (report.getCompany().getCountry() != null) {
                    if (!report.getCompany().getCountry().isEmpty()) {
                        addressBuilder.append(", " );
                        addressBuilder.append(report.getCompany().getCountry());
                    }
                }
                printer.print(addressBuilder.toString());
                printer.print("\n");

                if (report.getCompany().getPhone() != null) {
                    if (!report.getCompany().getPhone().isEmpty()) {
                        printer.print(report.getCompany().getPhone());
                        printer.print("\n");
                    }
                }
                if (report.getCompany().getEmail() != null) {
                    if (!report.getCompany().getEmail().isEmpty()) {
                        printer.print(report.getCompany().getEmail());
                        printer.print("\n");
                    }
                }

                printer.print("================================");
                printer.print("\n");

                // the period text holds the start date and the end date
                String dateStart = report.getDatePeriod().substring(0, 10);
                // If the period text is shorter than 23 characters, substring throws. The outer
                // catch logs it, nothing after the header is printed, and the connection is still
                // closed.
                String dateEnd = report.getDatePeriod().substring(12, 23);

                printer.print(context.getResources().getString(R.string.text_report_date_start) + ": " + dateStart);
                printer.print("\n");

                printer.print(context.getResources().getString(R.string.text_report_date_end) + ": " + dateEnd);
                printer.print("\n");

                // The transaction time is the moment of printing, not a value taken from the
                // report.
                printer.print(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()));
                printer.print("\n");

                printer.print("================================");
                printer.print("\n");

                printer.print("================================");
                printer.print("\n");


                // This is a running sum of the line amounts as a double, used for the total line
                // after the loop.
                double total = 0;

                for (IncomingPayment payment : report.getLines()) {
                    printer.print(payment.getPaymentNo());
                    printer.print("\n");
                    // Every payment line needs a customer here. A null customer throws, and the
                    // outer catch ends the report at that line.
                    printer.print(payment.getCustomer().getName());
                    printer.print("\n");
                    String amountText = report.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(payment.getAmount());

                    // Left-pads the amount to end at column 32. For example, "USD 50.00" is 9
                    // characters and gets 23 spaces. Text longer than 32 characters gets no
                    // padding.
                    amountText = repeat(" ", 32 - amountText.length()) + amountText;
                    printer.print(amountText);
                    printer.print("\n");
                    total = total + payment.getAmount();
                }

                printer.print("================================");
                printer.print("\n");

                String amountText = report.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(total);
                String descText = context.getResources().getString(R.string.text_report_total);
                // The label sits at the left and the total at the right of the 32 columns. For
                // example, a 5-character label with "USD 90.00" gives a fill of 18. A negative
                // fill adds no spaces.
                Integer fill = 32 - amountText.length() - descText.length();
                amountText = descText + repeat(" ", fill) + amountText;
                printer.print(amountText);
                printer.print("\n");

                printer.print("\n");
                printer.print("\n");
                printer.print("\n");
                printer.print("\n");
                printer.print("\n");
                printer.print("\n");

            } catch (Exception ex) { // Catch any exception
                // Errors are logged and not rethrown, so a caller cannot tell a partial report
                // from a full one.
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }

            // Runs after the catch, so the link is dropped both on success and on a caught
            // failure.
            printer.disconnect();
            printer = null;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }

    /**
     * Returns chara repeated the given number of times. Zero or a negative count returns an empty
     * string, so the padding code above never fails on text that is too wide.
     */
    public String repeat(String chara, int times){
        final StringBuffer buff = new StringBuffer();

        for(int i=1; i <= times; i++)
            buff.append(chara);

        return buff.toString();
    }
}
