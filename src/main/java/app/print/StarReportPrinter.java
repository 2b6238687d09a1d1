/*
 * Prints a summary report of incoming payments on a Star printer over a Bluetooth port that is
 * opened elsewhere and passed in. buildReport turns the company header, the report period, each
 * payment and the summed total into one StarPRNT command byte array, with text encoded as US-ASCII
 * and amounts formatted with the company's configured decimal count. close builds that array,
 * writes it to the port in one call and then releases the port, so this object owns the port until
 * close returns.
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireap_fin.model.IncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import command.StarCommandBuilder;
import command.StarCommandFactory;
import port.BluetoothPort;
import port.PortException;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class StarReportPrinter {

    /**
     * Set to null after the release in close, so an instance writes at most one report.
     */
    private BluetoothPort port;
    private Context context;
    private SimpleDateFormat dateTimeFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private PrintReportIncomingPayment reportData;
    private DecimalFormat numberFormat;


    public StarReportPrinter(Context context, PrintReportIncomingPayment reportData, BluetoothPort port) {
        this.context= context;
        this.reportData= reportData;
        // Left at 0 when the configured decimal count cannot be converted, which gives
        // whole-number amounts.
        Long amountDecimalNum=0l;
        try {
            amountDecimalNum = Long.valueOf(reportData.getCompany().getConfiguration().getAmountDecimalNum());
        }catch (ClassCastException e){

            Log.e(this.getClass().getName(), "casting error");
        }catch (NumberFormatException e){
            Log.e(this.getClass().getName(), "parse error");
        }

        DecimalFormat df= new DecimalFormat();
        df.setMaximumFractionDigits(amountDecimalNum.intValue());
        df.setMinimumFractionDigits(amountDecimalNum.intValue());
        this.setNumberFormat(df);
        this.port=port;
    }

    public DecimalFormat getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(DecimalFormat numberFormat) {
        this.numberFormat = numberFormat;
    }

    /**
     * Sends the report, then releases the port. The release runs in finally, so the port is freed
     * even when writing fails. A PortException is printed here and then, like any other
     * exception, propagates after the release.
     */
    public void close() throws PortException {
        try {
            try {
                byte[] commands = this.buildReport();
                port.write(commands, 0, commands.length);
            }catch (PortException e) {
                e.printStackTrace();
                throw e;
            }
        }finally {
            // A release failure is only printed, not thrown, so it never replaces an exception
            // already leaving the write block.
            try {
                if(port!= null) {
                    BluetoothPort.release(port);
                    port=null;
                    Log.d(this.getClass().getName(), "port released");
                }
            } catch (PortException e1) {
                e1.printStackTrace();
            }

        }

    }

    public byte[] buildReport() {
        // A fresh builder is created on each call, so calling buildReport again does not repeat
        // earlier commands.
        StarCommandBuilder builder = StarCommandFactory.createBuilder(StarCommandFactory.PrinterModel.StarPRNT);
        builder.initialize();
        // US-ASCII cannot encode other characters, and getBytes with this charset replaces them
        // with '?', so non-ASCII names or labels print as question marks.
        Charset cs = Charset.forName("US-ASCII");
        Log.d(this.getClass().getName(), "building receipt");
        builder.beginDocument();
        if(reportData.getPathImage()!= null && !reportData.getPathImage().isEmpty()){

        }
        builder.appendText(reportData.getCompany().getName().getBytes(cs));
        StringBuilder companyAddr= new StringBuilder();
        if (reportData.getCompany().getAddress()!= null && !reportData.getCompany().getAddress().isEmpty()){ companyAddr.append(reportData.getCompany().getAddress());}
        if (reportData.getCompany().getCity()!= null && !reportData.getCompany().getCity().isEmpty()){ companyAddr.append(", ");companyAddr.append(reportData.getCompany().getCity());}
        if (reportData.getCompany().getState()!= null && !reportData.getCompany().getState().isEmpty()){ companyAddr.append(", "); companyAddr.append(reportData.getCompany().getState());}
        if (reportData.getCompany().getCountry()!= null && !reportData.getCompany().getCountry().isEmpty()){ companyAddr.append(", "); companyAddr.append(reportData.getCompany().getCountry());}
        builder.appendText((companyAddr.toString()).getBytes(cs));
        if (reportData.getCompany().getPhone()!= null && !reportData.getCompany().getPhone().isEmpty()){ builder.appendText(reportData.getCompany().getPhone().getBytes(cs));}
        if (reportData.getCompany().getEmail()!= null && !reportData.getCompany().getEmail().isEmpty()){ builder.appendText(reportData.getCompany().getEmail().getBytes(cs));}
        builder.appendText("================================".getBytes(cs));
        // datePeriod must be at least 23 characters long, or substring throws
        // StringIndexOutOfBoundsException. The start is characters 0 to 9 and the end is
        // characters 12 to 22.
        String dateStart= reportData.getDatePeriod().substring(0, 10);
        String dateEnd= reportData.getDatePeriod().substring(12, 23);

        builder.appendText((context.getResources().getString(R.string.text_report_date_start) + ": "+dateStart).getBytes(cs));
        builder.appendText((context.getResources().getString(R.string.text_report_date_end) + ": "+dateEnd).getBytes(cs));
        builder.appendText((context.getResources().getString(R.string.text_receipt_transaction) + ": "+dateTimeFormat.format(new Date())).getBytes(cs));
        builder.appendText("================================".getBytes(cs));

        // The sum of every listed payment's amount, formatted below as the report total; with no
        // payments it stays 0.0.
        Double totalCash=0.0;
        for (IncomingPayment pymt : reportData.getLines()) {

            builder.appendText(pymt.getPaymentNo().getBytes(cs));
            // Each payment needs a payment number, because it is not null-checked here. A payment
            // without a customer gets no customer line.
            if (pymt.getCustomer() != null) {
                builder.appendText(pymt.getCustomer().getName().getBytes(cs));
            }
            int space=32;
            String amountLine;
            String pymtAmount = reportData.getCompany().getConfiguration().getCurrency() +" "+ getNumberFormat().format(pymt.getAmount());
            // Amounts are right-aligned in 32 columns: "USD 75.00" has 9 characters, so 23 spaces
            // come first. If the amount is longer than 32, the count goes negative and no spaces
            // are added.
            int spaceCount=space-pymtAmount.length();
            amountLine = repeat(" ",spaceCount)+pymtAmount;
            byte[] w = amountLine.getBytes(cs);
            builder.appendText(w);

            totalCash+=pymt.getAmount();
        }
        builder.appendText("================================".getBytes(cs));
        String totalAmount = reportData.getCompany().getConfiguration().getCurrency() +" "+ getNumberFormat().format(totalCash);
        int space=32;
        String totalLine;
        int spaceCount=space-(totalAmount).length();
        // The total label is used without a colon. With a 5-character label and "USD 250.00" (10
        // characters), 17 spaces remain between them.
        spaceCount-=context.getResources().getString(R.string.text_report_total).length();
        totalLine = context.getResources().getString(R.string.text_report_total) +repeat(" ",spaceCount)+totalAmount;
        builder.appendText(totalLine.getBytes(cs));
        // The partial cut with feed ends the document after the total line.
        builder.appendCut(StarCommandBuilder.CutMode.PartialCutWithFeed);
        return builder.getCommands();
    }

    /**
     * Builds the padding; a count of zero or less yields an empty string, so oversized amounts are
     * not padded.
     */
    public String repeat(String str, int times) {
        StringBuffer ret = new StringBuffer();
        for (int i= 1; i <= times; i++) {
            ret.append(str);
        }
        return ret.toString();
    }

}
