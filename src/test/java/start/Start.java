package start;

import com.rallalin.ireap_fin.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import printerend.DartSide;
import printerend.PairedPrinter;
import printerend.RealSleepClock;

/**
 * The app's start: Robolectric creates MainActivity, and the Dart side sends the payload of the
 * file given as -Dpayload (optionally with -Dmodel for its printer model) on the channel the file
 * is for, to a paired printer named and addressed as in the payload. It prints the channel's reply
 * and what the printer received. See README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PairedPrinter.class, RealSleepClock.class})
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Map<String, Object> payload = DartSide.payload(System.getProperty("payload"));
        boolean receipt = payload.containsKey("printIncomingPayment");
        Map<String, Object> document = (Map<String, Object>) payload.get(receipt ? "printIncomingPayment" : "printReportIncomingPayment");
        if (System.getProperty("model") != null) {
            document.put("printerModel", System.getProperty("model"));
        }
        PairedPrinter.pair((String) document.get("printerName"), (String) document.get("printerAddress"));
        MainActivity activity = DartSide.start();
        DartSide.Reply reply = DartSide.call(activity, receipt ? DartSide.PAYMENT_CHANNEL : DartSide.REPORT_CHANNEL, "printing", payload);
        String printed = PairedPrinter.received(1500);
        System.out.println("printer model: " + document.get("printerModel"));
        System.out.println("channel reply: " + reply.answer);
        System.out.println("printer received " + printed.length() + " bytes (control bytes as '.'):");
        System.out.println(printed.replaceAll("[^\\n\\x20-\\x7e]", "."));
    }
}
