/*
 * Connects a Flutter front end to receipt printers for two kinds of payment document, each over
 * its own method channel. configureFlutterEngine first builds a Gson instance that handles only
 * @Expose fields and one date pattern. It then registers two handlers that share that instance and
 * the default Bluetooth adapter. Each handler turns the channel argument into a model object,
 * checks that Bluetooth is present and on, picks a paired device by name and optional address, and
 * switches on the model's printer string to start a matching task class or EpsonPrintService. Dart
 * gets true in most printer cases, and an UNAVAILABLE error when the data, Bluetooth or the model
 * is missing.
 */
package com.rallalin.ireap_fin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.rallalin.ireap_fin.model.PrintIncomingPayment;
import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.print.PrintRetryTask;
import app.print.PrintPaymentTask;
import app.print.BluetoothPrintTask;
import app.print.PrintTask;
import app.print.PrintRetryTaskAlt;
import app.print.PrintTask2;
import app.print.EpsonPrintTask;
import app.print.EpsonPrintService;
import app.print.PrinterPrintTask;
import app.print.PrintTask3;
import app.print.PrintTask4;
import app.print.PrintTask5;
import app.print.PaymentPrintRetryTask;
import app.print.PaymentPrintTask;
import app.print.PrintJobTask;
import app.print.BluetoothPrintTask3;
import app.print.StarPrintTask;
import app.print.PrintTask6;
import app.print.PaymentPrintTask2;
import app.print.PaymentPrintTaskAlt;
import app.print.ReceiptPrintTask;
import app.print.ReceiptPrintTaskAlt;
import app.print.BluetoothPrintTask4;
import app.print.DevicePrintTask;
import app.print.IncomingPaymentPrintTask;
import app.print.BluetoothPrintTask2;
import app.print.PrintRetryTask2;

import printer.BluetoothPrinter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Serves as the Flutter host activity; the only native printing entry points are the two channel
 * handlers installed in configureFlutterEngine.
 */
public class MainActivity extends FlutterActivity {
    /**
     * Channel name the Dart side must use for single payment documents; the handler on it reads
     * the argument key printIncomingPayment.
     */
    private static final String INCOMING_PAYMENT_CHANNEL = "com.rallalin.invoice/printing";
    /**
     * Channel name for the report document; its handler reads the argument key
     * printReportIncomingPayment and otherwise follows the first handler.
     */
    private static final String REPORT_INCOMING_PAYMENT_CHANNEL = "com.rallalin.invoice/report_inc_payment";


    /**
     * Built once in configureFlutterEngine before either handler is registered. Both handlers use
     * it to decode arguments and to encode the payload sent to the print service.
     */
    private Gson gson;
    /**
     * Resolved when the activity is constructed; getDefaultAdapter returns null on hardware
     * without Bluetooth, and each handler checks for that before use.
     */
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private final List<BluetoothDevice> bluetoothDevices = new ArrayList<>();

    /**
     * Runs when the engine is attached: keeps the superclass setup, then builds the shared Gson
     * and installs both channel handlers. The handlers read gson on every call, so it must be
     * assigned before the channels are created.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Call the superclass first so the default engine configuration, including
        // FlutterActivity's plugin registration, stays in place.
        super.configureFlutterEngine(flutterEngine);
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Only fields marked @Expose on the model classes are read from the Dart map or written to
        // the service payload; a field without it keeps its default after decoding.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        // The date adapter is registered as a deserializer here and as a serializer below. Gson
        // uses each for its own direction, so dates read from Dart and dates written for the
        // service follow the same pattern.
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                // A new formatter is made per call because SimpleDateFormat keeps mutable state
                // and is not thread-safe. The pattern carries no zone, so the text is read in the
                // device's default time zone.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // Dates must arrive as JSON strings; a number, object or array makes the whole
                // fromJson call fail with this exception instead of yielding a null date.
                if (!(json instanceof JsonPrimitive)) {
                    throw new JsonParseException("The date should be a string value");
                }
                try {
                    // parse(String) stops once the pattern is matched and ignores trailing text,
                    // so a value with fractional seconds or a zone suffix after the seconds still
                    // parses, with that suffix dropped. Parsing is lenient by default, so an
                    // out-of-range field such as a 13th month rolls into the next year instead of
                    // failing.
                    return dateFormat.parse(json.getAsString());
                } catch (ParseException e) {
                    // Wrapping keeps the ParseException as the cause, and the exception propagates
                    // out of the handler's fromJson call.
                    throw new JsonParseException(e);
                }
            }
        });
        gsonBuilder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
            @Override
            public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                // Uses the same pattern and zone handling as the deserializer, so a date written
                // here reads back to the same second; milliseconds are dropped.
                Format dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                if (src == null) {
                    return null;
                } else {
                    // getTime() gives epoch milliseconds as a long. SimpleDateFormat's
                    // format(Object) accepts a Number and treats it as milliseconds, so the output
                    // matches formatting src itself.
                    String dateFormatAsString = dateFormat.format(src.getTime());
                    return new JsonPrimitive(dateFormatAsString);
                }
            }
        });

        // Assigned before either channel is created; the lambdas below read this field each time
        // they run.
        gson = gsonBuilder.create();
        // Handler for single payment documents. Flutter runs method-channel handlers on the
        // platform main thread, so the device search and the switch run there before each task's
        // execute() call.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), INCOMING_PAYMENT_CHANNEL)
                .setMethodCallHandler(
                        (call, result) -> {
                            // Only the method name printing is handled; any other name gets
                            // notImplemented at the end of this lambda.
                            if (call.method.equals("printing")) {
                                // call.argument returns the decoded Dart value, normally a Map of
                                // maps, lists, strings and numbers. Converting it to a JsonElement
                                // lets Gson apply the @Expose filter and the date adapter when it
                                // builds the model. A missing key gives JsonNull, which fromJson
                                // turns into null.
                                JsonElement incPmtJson = gson.toJsonTree(call.argument("printIncomingPayment"));
                                PrintIncomingPayment printIncomingPayment = gson.fromJson(incPmtJson, PrintIncomingPayment.class);
                                // The data check comes before the Bluetooth checks, so a missing
                                // payload is reported even on a device without Bluetooth.
                                if (printIncomingPayment != null) {
                                    // Every printer model passes through these checks, including
                                    // those whose task takes no device.
                                    if (bluetoothAdapter != null) {
                                        if (bluetoothAdapter.isEnabled()) {
                                            // Only devices already paired with the phone are
                                            // considered; no discovery is started here.
                                            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                                            BluetoothDevice bluetoothDevice = null;
                                            String printerAddress = printIncomingPayment.getPrinterAddress();
                                            String printerName = printIncomingPayment.getPrinterName();
                                            // Pick the paired device with the printer's name and, when an address is given, that address
                                            Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
                                            while (iterator.hasNext()) {
                                                BluetoothDevice device = iterator.next();
                                                // equalsIgnoreCase returns false when getName() is
                                                // null, so unnamed devices are passed over. Name and
                                                // address are both compared without regard to case.
                                                if (printerName.equalsIgnoreCase(device.getName())) {
                                                    // With an address supplied, a same-named device with
                                                    // another address is skipped and the loop keeps
                                                    // looking. If none matches, bluetoothDevice stays
                                                    // null.
                                                    if (printerAddress != null && !printerAddress.isEmpty()) {
                                                        if (printerAddress.equalsIgnoreCase(device.getAddress())) {
                                                            bluetoothDevice = device;
                                                            break;
                                                        }
                                                    } else {
                                                        // Without an address, the first same-named device
                                                        // wins. Example: two paired printers with the
                                                        // payload's name and an empty address give whichever
                                                        // the set yields first, and a Set's iteration order
                                                        // is unspecified.
                                                        bluetoothDevice = device;
                                                        break;
                                                    }
                                                }
                                            }

                                            // The task is chosen by exact, case-sensitive
                                            // comparison of the model string, so the Dart side
                                            // must send one of these labels verbatim.
                                            // bluetoothDevice is passed as found and may be null
                                            // when no paired device matched; the reply below does
                                            // not depend on it.
                                            switch (printIncomingPayment.getPrinterModel()) {
                                                case "BellaV Z58 Bluetooth":
                                                    // result.success(true) is sent as soon as execute()
                                                    // returns and is a constant. It tells Dart the job
                                                    // was handed to the task, not that anything was
                                                    // printed.
                                                    new PaymentPrintTask2(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "BlueBamboo P25 Bluetooth":
                                                    // This task, like the others here built only from
                                                    // the context and payload, does not receive the
                                                    // device found above, so the name and address search
                                                    // has no effect on it.
                                                    new BluetoothPrintTask4(getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                // Two labels share one branch and the same task
                                                // class.
                                                case "Sunmi V1 / V1s":
                                                case "SmartPOS Z91":
                                                    try {
                                                        // The task is started only when
                                                        // BluetoothPrinter.canPrintIncomingPayment returns
                                                        // true for this payload. When it returns false
                                                        // nothing is started, but true is still sent below.
                                                        if (BluetoothPrinter.canPrintIncomingPayment(this.getApplicationContext(), printIncomingPayment)) {
                                                            new PrintJobTask(this.getApplicationContext(), printIncomingPayment).execute();
                                                        }
                                                    } catch (Exception e) {
                                                        // Any exception from the check or from starting the
                                                        // task is logged here, and the branch still replies
                                                        // true.
                                                        e.printStackTrace();
                                                    }
                                                    result.success(true);
                                                    break;
                                                case "Sunmi V2":
                                                    try {
                                                        // Same gate as above with a different task class;
                                                        // here an exception is caught without logging.
                                                        if (BluetoothPrinter.canPrintIncomingPayment(this.getApplicationContext(), printIncomingPayment)) {
                                                            new PrintTask6(this.getApplicationContext(), printIncomingPayment).execute();
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                    // Replies true whether or not the gate passed and
                                                    // whether or not the try block threw.
                                                    result.success(true);
                                                    break;
                                                case "SPRT T9 Bluetooth":
                                                    // No device parameter, like the other tasks that
                                                    // take only the context and payload.
                                                    new PrintTask5(this.getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "BellaV Z80 Bluetooth":
                                                    new DevicePrintTask(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Panda PRJ 58D Bluetooth":
                                                    new PrintTask(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Panda PRJ 58B Bluetooth":
                                                    new PrintRetryTask(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Panda PRJ-80AT-BT":
                                                    new PrintTask2(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Panda PRJ-R80B Bluetooth":
                                                    new PrinterPrintTask(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "BellaV ZCS05 Bluetooth":
                                                    new BluetoothPrintTask2(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "BellaV ZCS05_v2 Bluetooth":
                                                    new PaymentPrintRetryTask(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Enibit P 58-B Bluetooth":
                                                    new PrintRetryTaskAlt(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Gowel 745 Bluetooth":
                                                    new PrintTask4(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "BellaV EP-80AI Bluetooth":
                                                    new EpsonPrintTask(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "BellaV ZCS103 Bluetooth":
                                                    new BluetoothPrintTask3(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Other 80 mm Bluetooth":
                                                    new ReceiptPrintTask(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "BellaV SZZCS Bluetooth":
                                                    new IncomingPaymentPrintTask(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Star mPOP Bluetooth":
                                                    new StarPrintTask(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "BellaV EP-58A Bluetooth":
                                                    new PrintRetryTask2(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Enibit JZ-SPT12BT Bluetooth":
                                                    new BluetoothPrintTask(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "VSC MP-58X Bluetooth":
                                                    new ReceiptPrintTaskAlt(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Other 58 mm Bluetooth":
                                                    new PaymentPrintTaskAlt(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Gowel MP-228N Bluetooth":
                                                    new PaymentPrintTask(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "EPSON P20 Bluetooth":
                                                    // This branch hands the job to a Service instead of
                                                    // a task, passing the payload as a JSON string in
                                                    // the intent extras.
                                                    Intent epsonServiceIntent = new Intent(this, EpsonPrintService.class);
                                                    // This channel sends 0 and the report channel 1: the
                                                    // service tells the two documents apart by that number.
                                                    epsonServiceIntent.putExtra("PrintServiceObjType", 0);
                                                    // Serialised with the shared Gson, so the string
                                                    // holds only @Expose fields and dates in the pattern
                                                    // above; the service has to read it back with
                                                    // matching rules. The device found above is not put
                                                    // in the intent.
                                                    epsonServiceIntent.putExtra("PrintIncPayment", gson.toJson(printIncomingPayment));
                                                    startService(epsonServiceIntent);
                                                    // No reply is sent on result in this branch; the
                                                    // service is started and the switch ends.
                                                    break;
                                                case "Bixolon SPP-R200II Bluetooth":
                                                    new PrintTask3(bluetoothDevice, getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Bixolon SPP-R310 Bluetooth":
                                                    new PrintPaymentTask(this.getApplicationContext(), printIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                default:
                                                    // Reached when the model string matches no label.
                                                    // This error uses the same UNAVAILABLE code as the
                                                    // data and Bluetooth failures, so only the message
                                                    // tells them apart.
                                                    result.error("UNAVAILABLE", "Printer not available.", null);
                                                    break;
                                            }
                                        } else {
                                            // The adapter exists but is switched off; the handler
                                            // does not ask the user to enable it.
                                            result.error("UNAVAILABLE", "Bluetooth not available.", null);
                                        }
                                    } else {
                                        // No Bluetooth hardware, since getDefaultAdapter returned
                                        // null.
                                        result.error("UNAVAILABLE", "Bluetooth not available.", null);
                                    }
                                } else {
                                    // Reached when the argument was absent or JSON null, so
                                    // fromJson produced no object.
                                    result.error("UNAVAILABLE", "data not available.", null);
                                }
                            } else {
                                // Tells Dart this method is not handled on this channel, which the
                                // Flutter side raises as a MissingPluginException.
                                result.notImplemented();
                            }
                        }
                );

        // Handler for the report document. It repeats the first handler's order of checks, device
        // search and model table, with PrintReportIncomingPayment in place of
        // PrintIncomingPayment. A model added to one switch is not picked up by the other. Each
        // task class is built here with the report type, so each needs a constructor for both
        // payload types.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), REPORT_INCOMING_PAYMENT_CHANNEL)
                .setMethodCallHandler(
                        (call, result) -> {
                            if (call.method.equals("printing")) {
                                // Same conversion as the first channel but under its own argument
                                // key; a call that sends the other key yields null and the data
                                // error below.
                                JsonElement repIncPmtJson = gson.toJsonTree(call.argument("printReportIncomingPayment"));
                                PrintReportIncomingPayment printReportIncomingPayment = gson.fromJson(repIncPmtJson, PrintReportIncomingPayment.class);
                                if (printReportIncomingPayment != null) {
                                    if (bluetoothAdapter != null) {
                                        if (bluetoothAdapter.isEnabled()) {
                                            // Same paired-device search as the first handler, with
                                            // the same null and duplicate-name outcomes.
                                            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                                            BluetoothDevice bluetoothDevice = null;
                                            String printerAddress = printReportIncomingPayment.getPrinterAddress();
                                            String printerName = printReportIncomingPayment.getPrinterName();
                                            // Pick the paired device with the printer's name and, when an address is given, that address
                                            Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
                                            while (iterator.hasNext()) {
                                                BluetoothDevice device = iterator.next();
                                                if (printerName.equalsIgnoreCase(device.getName())) {
                                                    if (printerAddress != null && !printerAddress.isEmpty()) {
                                                        if (printerAddress.equalsIgnoreCase(device.getAddress())) {
                                                            bluetoothDevice = device;
                                                            break;
                                                        }
                                                    } else {
                                                        bluetoothDevice = device;
                                                        break;
                                                    }
                                                }
                                            }
                                            // Same labels and task classes as the first switch, in
                                            // a different order. The order has no effect, since
                                            // each label appears once.
                                            switch (printReportIncomingPayment.getPrinterModel()) {
                                                case "BellaV Z58 Bluetooth":
                                                    new PaymentPrintTask2(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Sunmi V1 / V1s":
                                                case "SmartPOS Z91":
                                                    try {
                                                        // Gated by canPrintReportIncomingPayment, the report
                                                        // counterpart of the first handler's check.
                                                        // Exceptions in this try are caught without logging.
                                                        if (BluetoothPrinter.canPrintReportIncomingPayment(this.getApplicationContext(), printReportIncomingPayment)) {
                                                            new PrintJobTask(this.getApplicationContext(), printReportIncomingPayment).execute();
                                                        }
                                                    } catch (Exception e) {

                                                    }
                                                    // True is sent even when the gate returned false or
                                                    // an exception was caught.
                                                    result.success(true);
                                                    break;
                                                case "Sunmi V2":
                                                    try {
                                                        if (BluetoothPrinter.canPrintReportIncomingPayment(this.getApplicationContext(), printReportIncomingPayment)) {
                                                            new PrintTask6(this.getApplicationContext(), printReportIncomingPayment).execute();
                                                        }
                                                    } catch (Exception e) {

                                                    }
                                                    // As in the branch above, the reply does not depend
                                                    // on the gate or on an exception.
                                                    result.success(true);
                                                    break;
                                                case "SPRT T9 Bluetooth":
                                                    new PrintTask5(this.getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "BellaV Z80 Bluetooth":
                                                    new DevicePrintTask(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Panda PRJ 58D Bluetooth":
                                                    new PrintTask(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Panda PRJ 58B Bluetooth":
                                                    new PrintRetryTask(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Panda PRJ-80AT-BT":
                                                    new PrintTask2(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Panda PRJ-R80B Bluetooth":
                                                    new PrinterPrintTask(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "BellaV ZCS05 Bluetooth":
                                                    new BluetoothPrintTask2(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "BellaV ZCS05_v2 Bluetooth":
                                                    new PaymentPrintRetryTask(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Enibit P 58-B Bluetooth":
                                                    new PrintRetryTaskAlt(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Gowel 745 Bluetooth":
                                                    new PrintTask4(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "BlueBamboo P25 Bluetooth":
                                                    // A task built only from the context and payload, so
                                                    // the device search is not used for this model.
                                                    new BluetoothPrintTask4(getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "BellaV EP-80AI Bluetooth":
                                                    new EpsonPrintTask(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "BellaV ZCS103 Bluetooth":
                                                    new BluetoothPrintTask3(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Other 80 mm Bluetooth":
                                                    new ReceiptPrintTask(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "BellaV SZZCS Bluetooth":
                                                    new IncomingPaymentPrintTask(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Star mPOP Bluetooth":
                                                    new StarPrintTask(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "BellaV EP-58A Bluetooth":
                                                    new PrintRetryTask2(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Enibit JZ-SPT12BT Bluetooth":
                                                    new BluetoothPrintTask(bluetoothDevice, getApplicationContext(),  printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "VSC MP-58X Bluetooth":
                                                    new ReceiptPrintTaskAlt(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Other 58 mm Bluetooth":
                                                    new PaymentPrintTaskAlt(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Gowel MP-228N Bluetooth":
                                                    new PaymentPrintTask(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "EPSON P20 Bluetooth":
                                                    Intent epsonServiceIntent = new Intent(this, EpsonPrintService.class);
                                                    // The payload key also differs from the first
                                                    // handler's, PrintReportIncPayment instead of
                                                    // PrintIncPayment, so the service must read the key
                                                    // that goes with the type number.
                                                    epsonServiceIntent.putExtra("PrintServiceObjType", 1);
                                                    epsonServiceIntent.putExtra("PrintReportIncPayment", gson.toJson(printReportIncomingPayment));
                                                    startService(epsonServiceIntent);
                                                    // As in the first handler, no reply is sent on
                                                    // result here.
                                                    break;
                                                case "Bixolon SPP-R200II Bluetooth":
                                                    new PrintTask3(bluetoothDevice, getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                case "Bixolon SPP-R310 Bluetooth":
                                                    new PrintPaymentTask(this.getApplicationContext(), printReportIncomingPayment).execute();
                                                    result.success(true);
                                                    break;
                                                default:
                                                    // Unknown model label; same error text as the first
                                                    // handler.
                                                    result.error("UNAVAILABLE", "Printer not available.", null);
                                                    break;
                                            }

                                        } else {
                                            // Both Bluetooth failures here use the same message as
                                            // in the first handler.
                                            result.error("UNAVAILABLE", "Bluetooth not available.", null);
                                        }
                                    } else {
                                        result.error("UNAVAILABLE", "Bluetooth not available.", null);
                                    }
                                } else {
                                    // Same condition as the first handler's data error, but this
                                    // message starts with a capital letter, so Dart code that
                                    // compares messages sees two spellings.
                                    result.error("UNAVAILABLE", "Data not available.", null);
                                }
                            } else {
                                // Any method other than printing on this channel is reported as
                                // not implemented.
                                result.notImplemented();
                            }
                        }
                );

    }
}
