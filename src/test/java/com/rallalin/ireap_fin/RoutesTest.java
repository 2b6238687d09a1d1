/*
 * Runs each printer model label in MODELS against both documents, so the 27 labels give 54
 * parameterized runs. Each run loads the example file that matches its document and sets the
 * model. It pairs "Printer-01" and calls "printing" on the matching channel through DartSide. It
 * then expects the success reply, or no reply for EPSON models, and the company name, payment
 * number and amount in the received text.
 */
package com.rallalin.ireap_fin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;

import printerend.DartSide;
import printerend.PairedPrinter;
import printerend.RealSleepClock;

/**
 * Every printer model of MainActivity's two switches, on both channels: the paired printer that
 * the route reaches receives the payload's company name, payment number and amount.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {PairedPrinter.class, RealSleepClock.class})
public class RoutesTest {
    /** One label of each case; "SmartPOS Z91" shares its case with "Sunmi V1 / V1s". */
    private static final String[] MODELS = {
        "BellaV Z58 Bluetooth", "BlueBamboo P25 Bluetooth", "Sunmi V1 / V1s", "Sunmi V2", "SPRT T9 Bluetooth",
        "BellaV Z80 Bluetooth", "Panda PRJ 58D Bluetooth", "Panda PRJ 58B Bluetooth", "Panda PRJ-80AT-BT",
        "Panda PRJ-R80B Bluetooth", "BellaV ZCS05 Bluetooth", "BellaV ZCS05_v2 Bluetooth", "Enibit P 58-B Bluetooth",
        "Gowel 745 Bluetooth", "BellaV EP-80AI Bluetooth", "BellaV ZCS103 Bluetooth", "Other 80 mm Bluetooth",
        "BellaV SZZCS Bluetooth", "Star mPOP Bluetooth", "BellaV EP-58A Bluetooth", "Enibit JZ-SPT12BT Bluetooth",
        "VSC MP-58X Bluetooth", "Other 58 mm Bluetooth", "Gowel MP-228N Bluetooth", "EPSON P20 Bluetooth",
        "Bixolon SPP-R200II Bluetooth", "Bixolon SPP-R310 Bluetooth"};

    private final String model;
    private final String document;

    public RoutesTest(String model, String document) {
        this.model = model;
        this.document = document;
    }

    // The case name shows the model and the document, so a failing run points to one route on one
    // channel.
    @Parameters(name = "{0}, {1}")
    public static List<Object[]> routes() {
        List<Object[]> routes = new ArrayList<>();
        for (String model : MODELS) {
            // Each model is paired with both documents, so each label is exercised on both
            // channels.
            routes.add(new Object[] {model, "printIncomingPayment"});
            routes.add(new Object[] {model, "printReportIncomingPayment"});
        }
        return routes;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void printerReceivesTheDocument() throws Exception {
        // This one flag picks the example file and the channel together, which keeps them matched.
        boolean receipt = document.equals("printIncomingPayment");
        Map<String, Object> payload = DartSide.payload(receipt ? "examples/payment.json" : "examples/report.json");
        ((Map<String, Object>) payload.get(document)).put("printerModel", model);
        PairedPrinter.pair("Printer-01", "00:19:01:02:03:04");

        DartSide.Reply reply = DartSide.call(DartSide.start(), receipt ? DartSide.PAYMENT_CHANNEL : DartSide.REPORT_CHANNEL, "printing", payload);

        // The EPSON branch starts its service and sends no reply.
        assertEquals(model.startsWith("EPSON") ? "no reply" : "success: true", reply.answer);
        // The same three texts are required for both documents, so both example files must hold
        // them for every run to pass.
        String printed = PairedPrinter.received(1500);
        assertTrue(printed, printed.contains("Sinar Jaya Store"));
        assertTrue(printed, printed.contains("PAY-2026-0042"));
        assertTrue(printed, printed.contains("1,500.50"));
    }
}
