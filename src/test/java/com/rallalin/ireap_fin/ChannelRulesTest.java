package com.rallalin.ireap_fin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import printerend.DartSide;
import printerend.PairedPrinter;

/**
 * The refusals of MainActivity's channel handlers and the date rules of its Gson.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairedPrinter.class)
public class ChannelRulesTest {

    @SuppressWarnings("unchecked")
    private static Map<String, Object> payment(String model) throws Exception {
        Map<String, Object> payload = DartSide.payload("examples/payment.json");
        ((Map<String, Object>) payload.get("printIncomingPayment")).put("printerModel", model);
        return payload;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> report(String model) throws Exception {
        Map<String, Object> payload = DartSide.payload("examples/report.json");
        ((Map<String, Object>) payload.get("printReportIncomingPayment")).put("printerModel", model);
        return payload;
    }

    private static String answer(String channel, Object argument) throws Exception {
        return DartSide.call(DartSide.start(), channel, "printing", argument).answer;
    }

    @Test
    public void absentPayloadIsRefused() throws Exception {
        PairedPrinter.pair("Printer-01", "00:19:01:02:03:04");
        assertEquals("error UNAVAILABLE: data not available.", answer(DartSide.PAYMENT_CHANNEL, new HashMap<>()));
        assertEquals("error UNAVAILABLE: Data not available.", answer(DartSide.REPORT_CHANNEL, new HashMap<>()));
    }

    @Test
    public void bluetoothOffIsRefused() throws Exception {
        PairedPrinter.pair("Printer-01", "00:19:01:02:03:04");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("error UNAVAILABLE: Bluetooth not available.", answer(DartSide.PAYMENT_CHANNEL, payment("Other 58 mm Bluetooth")));
        assertEquals("error UNAVAILABLE: Bluetooth not available.", answer(DartSide.REPORT_CHANNEL, report("Other 58 mm Bluetooth")));
        assertEquals("", PairedPrinter.received(200));
    }

    @Test
    public void noBluetoothAdapterIsRefused() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("error UNAVAILABLE: Bluetooth not available.", answer(DartSide.PAYMENT_CHANNEL, payment("Other 58 mm Bluetooth")));
        assertEquals("error UNAVAILABLE: Bluetooth not available.", answer(DartSide.REPORT_CHANNEL, DartSide.payload("examples/report.json")));
    }

    @Test
    public void unknownModelAndMethodAreRefused() throws Exception {
        PairedPrinter.pair("Printer-01", "00:19:01:02:03:04");
        assertEquals("error UNAVAILABLE: Printer not available.", answer(DartSide.PAYMENT_CHANNEL, payment("Unknown Printer")));
        assertEquals("error UNAVAILABLE: Printer not available.", answer(DartSide.REPORT_CHANNEL, report("Unknown Printer")));
        assertEquals("not implemented", DartSide.call(DartSide.start(), DartSide.REPORT_CHANNEL, "scan", null).answer);
    }

    @Test
    public void printerPairedUnderAnotherAddressPrintsNothing() throws Exception {
        PairedPrinter.pair("Printer-01", "00:19:AA:BB:CC:DD");
        for (String model : new String[] {"Other 58 mm Bluetooth", "Enibit JZ-SPT12BT Bluetooth", "Sunmi V2", "EPSON P20 Bluetooth"}) {
            answer(DartSide.PAYMENT_CHANNEL, payment(model));
            assertEquals(model, "", PairedPrinter.received(200));
            assertNull(model, ShadowToast.getLatestToast());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void logoPrintsAsRasterImage() throws Exception {
        Bitmap logo = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 8; x++) {
            logo.setPixel(x, 0, Color.BLACK);
            logo.setPixel(x, 1, Color.BLACK);
        }
        File file = File.createTempFile("logo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, Object> payload = payment("Other 58 mm Bluetooth");
        ((Map<String, Object>) payload.get("printIncomingPayment")).put("pathImage", file.getPath());
        PairedPrinter.pair("Printer-01", "00:19:01:02:03:04");
        answer(DartSide.PAYMENT_CHANNEL, payload);
        String printed = PairedPrinter.received(1500);
        // GS v 0, 2 bytes a row, 2 rows, then each row: the left 8 dots black.
        assertTrue(printed.contains("\u001dv0\u0000\u0002\u0000\u0002\u0000\u00ff\u0000\u00ff\u0000"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void datesFollowThePattern() throws Exception {
        PairedPrinter.pair("Printer-01", "00:19:01:02:03:04");
        Map<String, Object> payload = payment("Other 58 mm Bluetooth");
        Map<String, Object> incomingPayment = (Map<String, Object>) ((Map<String, Object>) payload.get("printIncomingPayment")).get("incomingPayment");

        incomingPayment.put("docDate", 1764581400000.0);
        assertThrows(JsonParseException.class, () -> answer(DartSide.PAYMENT_CHANNEL, payload));
        incomingPayment.put("docDate", "30/11/2026");
        assertThrows(JsonParseException.class, () -> answer(DartSide.PAYMENT_CHANNEL, payload));

        incomingPayment.put("docDate", "2026-11-30T23:59:59");
        assertEquals("success: true", answer(DartSide.PAYMENT_CHANNEL, payload));
        assertTrue(PairedPrinter.received(1500).contains("Date: 2026-11-30"));
    }
}
