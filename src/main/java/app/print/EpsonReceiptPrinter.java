/*
 * Renders an incoming-payment receipt as Epson ePOS2 printer commands, repeating the whole layout
 * once for each requested copy. The constructor reads the printer model string to pick per-model
 * settings, and builds the amount formatter from the company's configured decimal count. For each
 * copy, printReceipt then queues an optional logo image, the company header, the dates and payment
 * number, an optional customer block, one row per payment line, and the payment and card details.
 * A copy ends with a feed, followed by a cut on models that take one. Right-aligned columns are
 * padded with repeat.
 */
package app.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.rallalin.ireap_fin.model.IncomingPayment;
import com.rallalin.ireap_fin.model.IncomingPaymentLine;
import com.rallalin.ireap_fin.model.Partner;
import com.rallalin.ireap_fin.model.PrintIncomingPayment;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import sterling.ireap.invoice.payment.faktur.timesheet.R;

public class EpsonReceiptPrinter {

    private Printer printer;
    private Context context;
    private PrintIncomingPayment printData;
    private IncomingPayment incomingPayment;
    private boolean cancelled;
    private int lineWidth;
    private int fontType;
    /**
     * When false, a copy ends with a four-line feed and no cut; when true, it ends with a two-line
     * feed, then addCut and addFeedUnit.
     */
    private boolean fullFeed;
    /**
     * One formatter serves every amount on the receipt and is installed once by the constructor
     * through setAmountFormat. With two fraction digits in an English locale, 150 prints as 150.00
     * and 1234.5 as 1,234.50.
     */
    private DecimalFormat amountFormat;
    /**
     * Each instance holds its own SimpleDateFormat objects, which are not thread-safe, so one
     * instance should be used from one thread at a time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Defaults are a 40-character width, the default font and a full feed. The model string then
     * overrides them by exact, case-sensitive match, so a name with other spacing or case keeps
     * the defaults. Only the P20 string changes all three settings.
     */
    public EpsonReceiptPrinter(Printer printer, PrintIncomingPayment data, Context context) {
        cancelled = false;
        lineWidth = 40;
        // -1 keeps the printer's default font
        fontType = -1;
        fullFeed = true;
        this.printer = printer;
        this.printData = data;
        this.incomingPayment = data.getIncomingPayment();
        this.context = context;
        if ("EPSON P20 Bluetooth".equals(data.getPrinterModel())) {
            lineWidth = 42;
            fontType = 1;
            fullFeed = false;
        }

        if ("TM-T82X".equals(data.getPrinterModel()) || "EPSON TM-T82X".equals(data.getPrinterModel())) {
            lineWidth = 46;
        }

        if ("TM-U220 Type D".equals(data.getPrinterModel()) || "EPSON TM-U220 Type D".equals(data.getPrinterModel())) {
            fullFeed = false;
        }

        // Starts at 0, so a failed conversion below leaves amounts with no fraction digits;
        // 1234.56 then prints as 1,235 under DecimalFormat's default half-even rounding.
        Long amountDecimalNum = 0L;
        try {
            amountDecimalNum = Long.valueOf(data.getCompany().getConfiguration().getAmountDecimalNum());
        } catch (ClassCastException ex1 ) {
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException ex2) {
            Log.e(getClass().getName(), "parse error");
        }

        // Setting the maximum and minimum to the same count fixes the number of fraction digits:
        // with 2, 7 becomes 7.00 and 7.456 becomes 7.46.
        DecimalFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(amountDecimalNum.intValue());
        formatter.setMinimumFractionDigits(amountDecimalNum.intValue());
        setAmountFormat(formatter);
    }

    /**
     * Passes a single newline to printer.addText. Every text row below is followed by one of
     * these.
     */
    public void feedLine() throws Epos2Exception {
        printer.addText("\n");
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }


    /**
     * Queues qty complete copies one after another; a qty of zero or less adds nothing and returns
     * true. An Epos2Exception while building a copy is logged and returns false at once, and
     * nothing here removes commands already added for earlier copies or for the start of this one.
     */
    public boolean printReceipt(int qty) {

        for( int i = 0; i < qty; i++ ) {
            try {
                // Applied at the start of each copy, before the image and text, so every copy uses
                // the model's font.
                if( fontType != -1 )
                    printer.addTextFont(fontType);

                if (printData.getPathImage() != null && !printData.getPathImage().isEmpty()) {
                    try {
                        printer.addTextAlign(1);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // ARGB_4444 stores two bytes per pixel instead of the four of the default
                        // ARGB_8888, halving the decoded bitmap's memory.
                        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        File file = new File(printData.getPathImage());
                        // printer.addTextAlign(0) is reached only when the file exists and decoding
                        // does not throw.
                        if (file.exists()) {
                            Bitmap bitmap;
                            try (FileInputStream fileStream = new FileInputStream(file)) {
                                // decodeStream returns null for a file that is not a decodable
                                // image; the null check below then skips addImage. The
                                // try-with-resources closes the stream either way.
                                bitmap = BitmapFactory.decodeStream(fileStream, null, options);
                            }
                            if (bitmap != null) {
                                printer.addImage(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), Printer.PARAM_DEFAULT,
                                        Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT);
                                // The bitmap is recycled as soon as printer.addImage returns. It
                                // cannot be reused for the next copy, so each copy decodes the
                                // file again.
                                if (!bitmap.isRecycled())
                                    bitmap.recycle();
                            }

                            printer.addTextAlign(0);
                        }
                    } catch(Exception ex3){
                        // Any image failure stops here and the copy continues with text only; it
                        // does not make printReceipt return false.
                        Log.e( "error print image ", String.valueOf(ex3.getMessage()) );
                    }
                }

                // Two empty rows come before the company name on every copy, with or without an
                // image.
                feedLine();
                feedLine();
                printer.addText(printData.getCompany().getName());
                feedLine();
                // Joins the non-empty address parts with ", ": address A, empty city, state S and
                // country N give "A, S, N". When all four parts are empty the row is still sent,
                // as a blank line.
                StringBuilder lineBuilder =  new StringBuilder();
                if (printData.getCompany().getAddress() != null && !printData.getCompany().getAddress().isEmpty())
                    lineBuilder.append(printData.getCompany().getAddress());
                if(printData.getCompany().getCity() != null && !printData.getCompany().getCity().isEmpty())
                    lineBuilder.append(", " + printData.getCompany().getCity());
                if(printData.getCompany().getState() != null && !printData.getCompany().getState().isEmpty())
                    lineBuilder.append(", " + printData.getCompany().getState());
                if(printData.getCompany().getCountry() != null && !printData.getCompany().getCountry().isEmpty())
                    lineBuilder.append(", " + printData.getCompany().getCountry());
                printer.addText(lineBuilder.toString());
                feedLine();
                // Phone and email rows are left out entirely when empty, unlike the address row
                // above.
                if(printData.getCompany().getPhone() != null && !printData.getCompany().getPhone().isEmpty())
                {
                    printer.addText(printData.getCompany().getPhone());
                    feedLine();
                }
                if(printData.getCompany().getEmail() != null && !printData.getCompany().getEmail().isEmpty())
                {
                    printer.addText(printData.getCompany().getEmail());
                    feedLine();
                }
                printer.addText("================================");
                feedLine();

                // The document date comes from the payment, while the transaction time below is
                // read from the device clock as each copy is built, so two copies can show
                // different times.
                printer.addText(context.getResources().getString(R.string.text_receipt_date) + ": " + dateFormat.format(incomingPayment.getDocDate()));
                feedLine();
                printer.addText(context.getResources().getString(R.string.text_receipt_transaction) + ": " + dateTimeFormat.format(new Date()));
                feedLine();

                printer.addText(context.getResources().getString(R.string.text_receipt_paymentno) + ": " + incomingPayment.getPaymentNo());
                feedLine();
                printer.addText("================================");
                feedLine();

                // The customer block appears only when a customer is set; its address row also
                // adds the postal code, which the company header leaves out.
                if (incomingPayment.getCustomer() != null) {
                    Partner partner = incomingPayment.getCustomer();
                    printer.addText(context.getResources().getString(R.string.text_receipt_customer) + ": " + partner.getName());
                    feedLine();
                    lineBuilder =  new StringBuilder();
                    if (partner.getAddress() != null && !partner.getAddress().isEmpty())
                        lineBuilder.append(partner.getAddress());
                    if(partner.getCity() != null && !partner.getCity().isEmpty())
                        lineBuilder.append(", " + partner.getCity());
                    if(partner.getState() != null && !partner.getState().isEmpty())
                        lineBuilder.append(", " + partner.getState());
                    if(partner.getCountry() != null && !partner.getCountry().isEmpty())
                        lineBuilder.append(", " + partner.getCountry());
                    if(partner.getPostal() != null && !partner.getPostal().isEmpty())
                        lineBuilder.append(", " + partner.getPostal());
                    printer.addText(lineBuilder.toString());
                    feedLine();
                }
                printer.addText("================================");
                feedLine();
                String text;
                // Numbers the lines from 1 in the order getLines returns them.
                int count = 1;
                for (IncomingPaymentLine line : incomingPayment.getLines()) {
                    if (line.getStore() != null) {
                        printer.addText(line.getStore().getName());
                        feedLine();
                    }
                    text = count + ". " + line.getInvNo();
                    // Pads between the numbered invoice and the amount so the row is 24
                    // characters: "1. INV-7" (8) and "150.00" (6) get 24 - 8 - 6 = 10 spaces. When
                    // both parts together exceed 24, repeat gets a negative count, adds nothing,
                    // and the row runs longer.
                    int printLen = 24;
                    int spaceLen1 = printLen - text.length();
                    String amountStr = getAmountFormat().format(line.getAmount());
                    text += repeat(" ", spaceLen1 - amountStr.length());
                    text+= amountStr;

                    printer.addText(text);

                    feedLine();
                    ++count;
                }
                printer.addText("================================");
                feedLine();

                // The summary rows below use the same 24-character layout: the label plus ": ",
                // then padding, then the value at the right edge.
                int printLen = 24;
                text = context.getResources().getString(R.string.payinfo_text_paymethod) + ": ";
                int spaceLen1 = printLen - text.length();
                // getMethod must not be null here; a NullPointerException from length() is not an
                // Epos2Exception, so it propagates out of printReceipt.
                spaceLen1 -= incomingPayment.getMethod().length();
                text += repeat(" ", spaceLen1);
                text += incomingPayment.getMethod();
                printer.addText(text);
                feedLine();

                text = context.getResources().getString(R.string.text_receipt_payment) + ": ";
                spaceLen1 = printLen - text.length();
                // The currency and the formatted amount are measured together. A 9-character label
                // with "USD 1,000.00" (12) gets 24 - 9 - 12 = 3 spaces.
                String paymentAmount = printData.getCompany().getConfiguration().getCurrency() + " " + getAmountFormat().format(incomingPayment.getAmount());
                spaceLen1 -= paymentAmount.length();
                text += repeat(" ", spaceLen1);
                text += paymentAmount;
                printer.addText(text);
                feedLine();

                if (incomingPayment.getCardName() != null && !incomingPayment.getCardName().isEmpty()) {
                    text = context.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                    spaceLen1 = printLen - text.length();
                    spaceLen1 -= incomingPayment.getCardName().length();
                    text += repeat(" ", spaceLen1);
                    text += incomingPayment.getCardName();
                    printer.addText(text);
                    feedLine();
                }
                if (incomingPayment.getCardNo() != null && !incomingPayment.getCardNo().isEmpty()) {
                    text = context.getResources().getString(R.string.text_receipt_cardno) + ": ";
                    spaceLen1 = printLen - text.length();

                    // Keeps at most the first four characters and masks the rest with a fixed
                    // pattern: "1234567890123456" prints as "1234-xxxx-xxxx-xxxx" and "12" as
                    // "12-xxxx-xxxx-xxxx". Capping the index at the length keeps substring from
                    // throwing on short numbers.
                    int lastIndex = 4;
                    if (incomingPayment.getCardNo().length() < 4)
                        lastIndex = incomingPayment.getCardNo().length();

                    String cardNoStr = incomingPayment.getCardNo().substring( 0, lastIndex );
                    cardNoStr += "-xxxx-xxxx-xxxx";
                    spaceLen1 -= cardNoStr.length();
                    text += repeat(" ", spaceLen1);
                    text += cardNoStr;
                    printer.addText(text);
                    feedLine();
                }
                if (incomingPayment.getApproval() != null && !incomingPayment.getApproval().isEmpty()) {
                    text = context.getResources().getString(R.string.text_receipt_approval) + ": ";
                    spaceLen1 = printLen - text.length();
                    spaceLen1 -= incomingPayment.getApproval().length();
                    text += repeat(" ", spaceLen1);
                    text += incomingPayment.getApproval();
                    printer.addText(text);
                    feedLine();
                }
                // printer.addFeedLine receives 4 for these models and 2 for all others.
                if( !fullFeed ) {
                    printer.addFeedLine(4);
                    // no paper cut on these printers
                    continue;
                }
                printer.addFeedLine(2);
            }
            catch( Epos2Exception ex ) {
                // Only Epos2Exception is caught here, and returning from inside the loop also
                // drops all remaining copies.
                Log.d( getClass().getName(), "failed preparing receipt", ex );
                return false;
            }
            try {
                // Reached only on full-feed models, after the two-line feed. Its own catch means a
                // failed cut is only logged, the next copy is still built, and the method can
                // still return true.
                printer.addCut(1);
                printer.addFeedUnit(3);
            }
            catch( Exception ex ) {
                Log.d( "error cutting : ", String.valueOf(ex.getMessage()) );
            }
        }
        return true;
    }

    /**
     * Replaces the formatter for every amount printed afterwards.
     */
    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }

    /**
     * Appends string the given number of times, so repeat(" ", 3) gives three spaces. A count of
     * zero or less returns an empty string, which the padding code relies on when a row is already
     * too long.
     */
    public String repeat(String string, int times)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i=1; i<=times; i++)
            buffer.append(string);
        return buffer.toString();

    }

}
