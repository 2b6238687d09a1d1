/*
 * Starts EpsonPrintService under Robolectric with intents built from the example JSON payloads,
 * then checks the text that the paired printer receives. command() loads one document from an
 * example file, sets its model and printer name, and picks the extras by document: the report goes
 * under "PrintReportIncPayment" with object type 1, and anything else goes under "PrintIncPayment"
 * with type 0. Each test builds and creates the service once and then delivers further intents to
 * that same controller with growing start ids. So a later command reaches a service that is
 * already running, which is what these cases depend on.
 */
package app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.Gson;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import printerend.DartSide;
import printerend.PairedPrinter;

/** Print commands that reach one running EPSON P20 service one after another. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairedPrinter.class)
public class EpsonPrintServiceTest {

    @SuppressWarnings("unchecked")
    private static Intent command(String file, String document, String printerName) throws Exception {
        // The cast assumes the document entry is a JSON object; the map is edited in place before
        // it is serialized.
        Map<String, Object> payload = (Map<String, Object>) DartSide.payload(file).get(document);
        payload.put("printerModel", "EPSON P20 Bluetooth");
        payload.put("printerName", printerName);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpsonPrintService.class);
        // Example: "printReportIncomingPayment" gives type 1 and key "PrintReportIncPayment";
        // "printIncomingPayment" gives type 0 and key "PrintIncPayment".
        boolean report = document.equals("printReportIncomingPayment");
        intent.putExtra("PrintServiceObjType", report ? 1 : 0);
        // Gson turns the edited map back into a JSON string, which is the form the service reads
        // from the extra.
        intent.putExtra(report ? "PrintReportIncPayment" : "PrintIncPayment", new Gson().toJson(payload));
        return intent;
    }

    @Test
    public void eachCommandPrintsItsOwnDocument() throws Exception {
        // The intent names only the printer; the pairing supplies the address behind that name.
        PairedPrinter.pair("Printer-01", "00:19:01:02:03:04");
        ServiceController<EpsonPrintService> service = Robolectric.buildService(EpsonPrintService.class,
                command("examples/payment.json", "printIncomingPayment", "Printer-01")).create().startCommand(0, 1);
        // withIntent swaps in the report command, and start id 2 delivers it to the already
        // created service.
        service.withIntent(command("examples/report.json", "printReportIncomingPayment", "Printer-01")).startCommand(0, 2);

        // A single read has to hold the texts the test requires from both commands.
        String printed = PairedPrinter.received(1500);
        assertTrue(printed, printed.contains("INV-014"));
        assertTrue(printed, printed.contains("Ani Wijaya"));
    }

    @Test
    public void printerNotPairedAfterAnEarlierJobPrintsNothing() throws Exception {
        PairedPrinter.pair("Printer-01", "00:19:01:02:03:04");
        ServiceController<EpsonPrintService> service = Robolectric.buildService(EpsonPrintService.class,
                command("examples/payment.json", "printIncomingPayment", "Printer-01")).create().startCommand(0, 1);
        // The first job must finish printing before the second command is sent.
        assertTrue(PairedPrinter.received(1500).contains("Budi Santoso"));

        // "Printer-02" was never paired, so the test expects this job to send nothing within the
        // shorter wait.
        service.withIntent(command("examples/payment.json", "printIncomingPayment", "Printer-02")).startCommand(0, 2);
        assertEquals("", PairedPrinter.received(500));
    }
}
