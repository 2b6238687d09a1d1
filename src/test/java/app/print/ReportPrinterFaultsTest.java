/*
 * Calls the report printers directly and through the report channel of DartSide, with the example
 * report and a paired device. The first test asks one PaymentReportPrinter3 instance twice, then
 * runs two PaymentReportPrinter2 instances in turn on a single background thread, and expects the
 * store name twice in the output collected while they print. The second test removes the customer
 * from the first report line and, for each model, expects the rest of the report to print. The
 * third test checks the Star model's line breaks.
 */
package app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import printerend.DartSide;
import printerend.PairedPrinter;
import printerend.RealSleepClock;

/** The report printers on examples/report.json, at the printer end of a paired device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PairedPrinter.class, RealSleepClock.class})
public class ReportPrinterFaultsTest {
    /** A model routed to each report printer of app/print that these cases cover. */
    private static final String[] MODELS = {
        "Bixolon SPP-R310 Bluetooth", "Star mPOP Bluetooth", "Bixolon SPP-R200II Bluetooth",
        "Enibit JZ-SPT12BT Bluetooth", "Gowel 745 Bluetooth", "Panda PRJ-80AT-BT", "Other 58 mm Bluetooth",
        "BellaV ZCS103 Bluetooth", "EPSON P20 Bluetooth", "BellaV SZZCS Bluetooth", "Panda PRJ 58D Bluetooth",
        "BellaV Z58 Bluetooth", "Sunmi V2", "Sunmi V1 / V1s", "SPRT T9 Bluetooth"};

    @Test
    public void reportPrintersPrintAgain() throws Exception {
        BluetoothDevice device = PairedPrinter.pair("Printer-01", "00:19:01:02:03:04");
        PrintReportIncomingPayment report = DartSide.document("examples/report.json", "printReportIncomingPayment", PrintReportIncomingPayment.class);

        // One instance asked twice: it prints once and then finds itself not connected.
        PaymentReportPrinter3 once = new PaymentReportPrinter3(RuntimeEnvironment.getApplication(), device, report);
        // The second call is made on the same instance after the first has finished; no output
        // check follows it directly.
        once.printReport();
        once.printReport();

        // Two instances in turn share the static printer of PaymentReportPrinter2.
        PaymentReportPrinter2 first = new PaymentReportPrinter2(RuntimeEnvironment.getApplication(), report);
        PaymentReportPrinter2 second = new PaymentReportPrinter2(RuntimeEnvironment.getApplication(), report);
        // The device is paired again before the two shared-printer instances print.
        PairedPrinter.pair("Printer-01", "00:19:01:02:03:04");
        ExecutorService background = Executors.newSingleThreadExecutor();
        // A single-thread executor makes second start only after first returns, while the test
        // thread reads the output.
        Future<?> prints = background.submit(() -> {
            first.printReport();
            second.printReport();
        });
        String printed = PairedPrinter.received(5000);
        // get rethrows any failure from either print.
        prints.get();
        background.shutdown();
        // Split with limit -1 counts the matches, and two means one report from each instance.
        assertEquals(printed, 2, printed.split("Sinar Jaya Store", -1).length - 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void paymentWithoutCustomerLeavesTheRestOfTheReport() throws Exception {
        for (String model : MODELS) {
            Map<String, Object> payload = DartSide.payload("examples/report.json");
            Map<String, Object> report = (Map<String, Object>) payload.get("printReportIncomingPayment");
            // Each model gets a freshly loaded payload; the customer is then removed from the
            // first entry of "lines" only.
            report.put("printerModel", model);
            ((Map<String, Object>) ((List<Object>) report.get("lines")).get(0)).remove("customer");
            PairedPrinter.pair("Printer-01", "00:19:01:02:03:04");

            DartSide.call(DartSide.start(), DartSide.REPORT_CHANNEL, "printing", payload);

            String printed = PairedPrinter.received(1500);
            // Another name and the total must still print after the missing customer.
            assertTrue(model + ": " + printed, printed.contains("Ani Wijaya") && printed.contains("1,750.50"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void starReportPutsEachEntryOnItsOwnLine() throws Exception {
        Map<String, Object> payload = DartSide.payload("examples/report.json");
        ((Map<String, Object>) payload.get("printReportIncomingPayment")).put("printerModel", "Star mPOP Bluetooth");
        PairedPrinter.pair("Printer-01", "00:19:01:02:03:04");

        DartSide.call(DartSide.start(), DartSide.REPORT_CHANNEL, "printing", payload);

        String printed = PairedPrinter.received(1500);
        // The Star output must put the store name and the address on separate lines, and end the
        // payment number and the name each with "\n".
        assertTrue(printed, printed.contains("Sinar Jaya Store\nJl. Merdeka 12") && printed.contains("PAY-2026-0043\nAni Wijaya\n"));
    }
}
