/*
 * Runs Epson receipt and report printing as an Android service. Each start request is queued on a
 * single worker thread. That thread reads the print settings and a JSON-encoded payment or report
 * from the intent extras, and takes the printer model, name and address from the object being
 * printed. For the P20 Bluetooth model it first finds the matching paired device; every other
 * model is reached over TCP. The job then creates the Printer with initPrinter, builds the output
 * through printReceipt, and connects, checks status and sends through printJob, in that order.
 * Every failure stops the service, and a failure after the printer exists also releases it through
 * disconnectPrinter; success leaves the service running.
 */
package app.print;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.rallalin.ireap_fin.model.PrintIncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callback.PrinterCallback;
import sterling.ireap.invoice.payment.faktur.timesheet.R;

/**
 * Epson print service
 */
public class EpsonPrintService extends Service implements PrinterCallback {

    private static final String TAG = EpsonPrintService.class.getSimpleName();

    // a binder for service binding
    private LocalBinder binder = new LocalBinder();

    /**
     * Epos2 printer for the current job, null until initPrinter succeeds and again after
     * disconnectPrinter; each method that uses it returns early or false while it is null.
     */
    private Printer printer;
    private BluetoothAdapter bluetoothAdapter = null;
    private Context context;
    private boolean isCopy;

    /**
     * Both are decoded on every job; objectType decides which one is printed and which one
     * supplies the printer settings.
     */
    private PrintIncomingPayment printPayment;
    private PrintReportIncomingPayment reportPayment;
    private Gson gson;
    /**
     * 0 selects the payment receipt and 1 the report. printReceipt returns false for any other
     * value, while onStartCommand takes the printer settings from the payment for anything but 1.
     */
    private int objectType=0;
    /**
     * Number of copies handed to the receipt or report printer; it is 1 when the extra is absent.
     */
    private int copyCount=1;
    // model, name and address of the printer, from the document held
    private String printerModel;
    private String printerName;
    private String printerAddress;

    /**
     * Paired device chosen in onStartCommand by name and, if one is given, by address; it is reset
     * to null before each search.
     */
    private BluetoothDevice bluetoothDevice = null;
    // Jobs run one at a time, as each reads its intent into the fields above.
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();

    /**
     * connect to the printer
     *
     * @return success flag
     */
    private boolean connectPrinter() {
        // Requires initPrinter first. A true result means both the connect and beginTransaction
        // succeeded; any other outcome returns false.
        if (printer == null) {
            return false;
        }
        try {
            String connectString;
            // The P20 model connects over Bluetooth with the address of bluetoothDevice, which
            // must already be resolved; every other model uses the configured address over TCP.
            if ("EPSON P20 Bluetooth".equals(printerModel)){
                connectString = "BT:"+bluetoothDevice.getAddress();
            }else{
                connectString = "TCP:"+printerAddress;
            }

            Log.d(TAG,"connect string: "+ connectString);
            printer.connect(
                    connectString,
                    Printer.PARAM_DEFAULT
            );
        } catch (Exception e) {
            logMessage(PrinterErrorMessages.exceptionText(e, "connect", this));
            Log.d(TAG, "error connecting to printer", e);
            return false;
        }

        boolean successCreateTransaction = false;

        try {
            printer.beginTransaction();
            successCreateTransaction = true;
        } catch (Exception e) {
            logMessage(PrinterErrorMessages.exceptionText(e, "beginTransaction", this));
            Log.d(TAG, "error create transaction", e);
        }

        // A connection without a transaction is closed again, and the result is false whether or
        // not that disconnect succeeds.
        if (!successCreateTransaction) {
            try {
                printer.disconnect();
            } catch (Epos2Exception e1) {
                return false;
            }
            return false;
        }

        return true;
    }

    /**
     * prepare the receipt or report data
     *
     * @return success flag
     */
    private boolean printReceipt() {
        Log.d(TAG, "prepare receipt");
        if (printer == null) {
            return false;
        }

        // Runs before printJob in onStartCommand, so whatever the receipt or report printer adds
        // to printer comes before the connect and send; both printers receive copyCount.
        if (objectType==0) {
            EpsonReceiptPrinter receiptPrinter = new EpsonReceiptPrinter(printer, printPayment, context);
            return receiptPrinter.printReceipt(copyCount);
        } else if (objectType==1) {
            EpsonReportPrinter reportPrinter = new EpsonReportPrinter(printer, reportPayment, context);
            return reportPrinter.printReceipt(copyCount);
        } else {
            return false;
        }
    }

    /**
     * release the printer
     *
     */
    private void disconnectPrinter() {
        if (printer == null) {
            return;
        }

        // Drops any queued commands and detaches this service as listener before the reference is
        // cleared, so no later event reaches this service through the old object.
        printer.clearCommandBuffer();

        printer.setReceiveEventListener(null);

        printer = null;
    }

    /**
     * Maps each supported model name, with and without the EPSON prefix, to its Epos2 series code.
     * Several variants share one code; for example TM-T82, TM-T82II, TM-T82III and TM-T82X all map
     * to TM_T82. A new map is built on every call.
     */
    private static final HashMap<String, Integer> buildModelCodes() {

        HashMap<String, Integer> map = new HashMap<String, Integer>();

        map.put("EPSON TM-T88V", Printer.TM_T88);
        map.put("EPSON TM-T70", Printer.TM_T70);
        map.put("EPSON TM-T70II", Printer.TM_T70);
        map.put("EPSON TM-U220", Printer.TM_U220);
        map.put("EPSON TM-U220 Type D", Printer.TM_U220);
        map.put("EPSON TM-T20", Printer.TM_T20);
        map.put("EPSON TM-T20II", Printer.TM_T20);
        map.put("EPSON TM-T81II", Printer.TM_T81);
        map.put("EPSON TM-T82", Printer.TM_T82);
        map.put("EPSON TM-T82II", Printer.TM_T82);
        map.put("EPSON TM-T82III", Printer.TM_T82);
        map.put("EPSON TM-T82X", Printer.TM_T82);
        map.put("EPSON TM-T90II", Printer.TM_T90);
        map.put("TM-T88V", Printer.TM_T88);
        map.put("TM-T70", Printer.TM_T70);
        map.put("TM-T70II", Printer.TM_T70);
        map.put("TM-U220", Printer.TM_U220);
        map.put("TM-U220 Type D", Printer.TM_U220);
        map.put("TM-T20", Printer.TM_T20);
        map.put("TM-T20II", Printer.TM_T20);
        map.put("TM-T81II", Printer.TM_T81);
        map.put("TM-T82", Printer.TM_T82);
        map.put("TM-T82II", Printer.TM_T82);
        map.put("TM-T82III", Printer.TM_T82);
        map.put("TM-T82X", Printer.TM_T82);
        map.put("TM-T90II", Printer.TM_T90);
        map.put("EPSON P20 Bluetooth", Printer.TM_P20);

        return map;
    }

    /**
     * create the printer object for the configured model
     *
     * @return success flag
     */
    private boolean initPrinter() {

        try {
            // printerModel must match a key exactly, case included, or the lookup gives null.
            Integer modelCode = buildModelCodes().get(printerModel);

            this.printer = new Printer(
                 modelCode,
                 Printer.MODEL_ANK,
                 this
            );

        } catch (Exception e) {
            logMessage(PrinterErrorMessages.exceptionText(e, "initializeObject", this));
            Log.d(TAG, "failed initialize object", e);
            return false;
        }

        // Registers this service, which implements PrinterCallback, for the printer's receive
        // events; disconnectPrinter removes it again.
        this.printer.setReceiveEventListener(this);
        return true;
    }

    /**
     * check the printer status
     *
     * @param status printer status
     * @return whether the printer is connected and online
     */
    private boolean checkStatus(PrinterStatusInfo status) {
        // Printing goes ahead only when both flags hold. A connected but offline printer is
        // rejected, and printJob then disconnects it.
        return status.isConnected() && status.isOnline();
    }

    /**
     * connect and send the prepared data to the printer
     *
     * @return success flag
     */
    private boolean printJob(){
        if (printer == null) {
            return false;
        }

        if (!connectPrinter()) {
            return false;
        }

        // Status is read after connecting and logged before the check, so the log shows it even
        // when the job is refused.
        PrinterStatusInfo status = printer.getStatus();
        logMessage(PrinterErrorMessages.statusText(status, this));
        if (!checkStatus(status)) {
            logMessage(PrinterErrorMessages.errorText(status, this));
            try {
                printer.disconnect();
            } catch (Exception e1) {
                // do nothing
            }
            return false;
        }

        try {
            // Sends the built commands. On success the connection is left open and the method
            // returns true.
            printer.sendData(Printer.PARAM_DEFAULT);
        } catch (Exception e) {
            logMessage(PrinterErrorMessages.exceptionText(e, "sendData", this));
            try {
                printer.disconnect();
            } catch (Exception e1) {
                // do nothing
            }
            return false;
        }
        return true;
    }

    /**
     * log a service message
     *
     * @param message the message
     */
    private void logMessage(final String message) {
        Log.d(TAG, "sending: " + message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets a job that is already queued or running finish, but accepts no new ones.
        jobs.shutdown();
        Log.d(TAG, "service destroyed");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "p20 print service started");

        // Context handed to the receipt and report printers.
        context = this;

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Only fields marked with Gson's Expose annotation are read from or written to JSON.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        // Dates are parsed from strings in the pattern below, which has no zone, so the device's
        // default time zone applies. A non-string value or an unparseable string raises
        // JsonParseException, which fails the fromJson call.
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(final JsonElement json,
                          final Type typeOfT, final JsonDeserializationContext context) {
                String format = "yyyy-MM-dd'T'HH:mm:ss";
                DateFormat dateTimeFormatter = new SimpleDateFormat(format);
                if (!(json instanceof JsonPrimitive)) {
                    throw new JsonParseException("The date should be a string value");
                }
                try {
                    return dateTimeFormatter.parse(json.getAsString());
                } catch (ParseException e) {
                    throw new JsonParseException(e);
                }

            }
        });
        // Writes dates back in the same pattern, and a null date as null.
        gsonBuilder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
            @Override
            public JsonElement serialize(final Date src,
                                                    final Type typeOfSrc, final JsonSerializationContext context) {
                String format = "yyyy-MM-dd'T'HH:mm:ss";
                DateFormat dateTimeFormatter = new SimpleDateFormat(format);
                if (src == null) {
                    return null;
                }
                return new JsonPrimitive(dateTimeFormatter.format(src.getTime()));
            }
        });
        // Rebuilt on each start command, always with the same configuration, before the job is
        // queued.
        gson = gsonBuilder.create();

        // The work leaves the main thread here; onStartCommand returns straight after queuing it.
        jobs.execute(new Runnable() {
            @Override
            public void run() {
                Bundle extras;
                // With no intent or no extras, the fields keep the values from the previous job,
                // or their initial values on the first job.
                if (intent !=null){
                    extras = intent.getExtras();
                    if(extras!=null)
                    {
                        isCopy = extras.getBoolean("PrintServiceIsCopy", false);
                        // Missing extras default to a receipt (type 0) and one copy.
                        objectType = extras.getInt("PrintServiceObjType", 0);
                        copyCount = extras.getInt("PrintServiceNumCopy", 1);
                        // A missing key passes null to fromJson, which returns null for that
                        // object.
                        printPayment = gson.fromJson(extras.getString("PrintIncPayment"), PrintIncomingPayment.class);
                        reportPayment = gson.fromJson(extras.getString("PrintReportIncPayment"), PrintReportIncomingPayment.class);
                        // Printer model, name and address come from the object being printed: the
                        // report for type 1 and the payment otherwise.
                        if (objectType == 1) {
                            printerModel = reportPayment.getPrinterModel();
                            printerName = reportPayment.getPrinterName();
                            printerAddress = reportPayment.getPrinterAddress();
                        } else {
                            printerModel = printPayment.getPrinterModel();
                            printerName = printPayment.getPrinterName();
                            printerAddress = printPayment.getPrinterAddress();
                        }
                    }
                }

                if ("EPSON P20 Bluetooth".equals(printerModel)){
                    Log.d(TAG, "printing epson bluetooth printers");
                    // A device without Bluetooth has no default adapter, which ends the job.
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if(bluetoothAdapter == null) {
                        logMessage(getString(R.string.error_bluetooth_na));
                        stopSelf();
                        return;
                    }

                    // Only bonded devices are searched, so the printer must be paired beforehand.
                    // A device matches when its name equals printerName, ignoring case, and, if
                    // printerAddress is non-empty, its address matches too. The first match wins;
                    // for example, with two paired devices of that name and no address, the first
                    // one iterated is used.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    bluetoothDevice = null;
                    for (BluetoothDevice pairedDevice: pairedDevices) {
                        if (printerName.equalsIgnoreCase(pairedDevice.getName())) {
                            if (printerAddress!=null && !printerAddress.isEmpty()) {
                                if (printerAddress.equalsIgnoreCase(pairedDevice.getAddress())) {
                                    bluetoothDevice = pairedDevice;
                                    break;
                                }
                            }else{
                                bluetoothDevice = pairedDevice;
                                break;
                            }
                        }
                    }

                    if(bluetoothDevice == null) {
                        logMessage(getString(R.string.error_epson_printer_na));
                        stopSelf();
                        return;
                    }


                    // initPrinter reads the printerModel set above.
                    if(!initPrinter()) {
                        stopSelf();
                        return;
                    }


                    // on success the service keeps running
                    if (printReceipt() && printJob()) {
                        return;
                    }
                    // Reached when building or sending failed; the printer is released before the
                    // service stops.
                    disconnectPrinter();

                }
                else{
                    Log.d(TAG, "printing epson LAN printers");
                    if(!initPrinter()) {
                        stopSelf();
                        return;
                    }


                    if (printReceipt() && printJob()) {
                        return;
                    }
                    disconnectPrinter();
                }

                // Every failure on either branch that did not return earlier ends here.
                stopSelf();
            }
        });

        // Android does not recreate the service after killing it unless start requests are still
        // pending.
        return START_NOT_STICKY;
    }


    /**
     * local binder class
     */
    public class LocalBinder extends Binder {
    }
}
