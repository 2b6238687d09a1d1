/*
 * Prints receipts through the payment channel of DartSide, and also directly, against
 * LinkedPrinter. LinkedPrinter is a BluetoothDevice shadow that records every RFCOMM socket it
 * creates and, while dropLink is set, closes that socket's output sink so writes to it fail. Both
 * static fields are reset in pairPrinter before each test. The cases check four things: a logo
 * file that is not an image, a dropped link that must end in exactly one toast per model with no
 * socket left connected, a Star report on a dropped link, and four printer instances run in turn
 * on one background thread.
 */
package app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;

import com.rallalin.ireap_fin.model.PrintIncomingPayment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import printerend.DartSide;
import printerend.PairedPrinter;
import printerend.RealSleepClock;

/**
 * The receipt printers on plain input: a logo file that is not an image, a printer whose link
 * drops (and the Star report on such a link), and two printer instances that print in turn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReceiptPrinterFaultsTest.LinkedPrinter.class, RealSleepClock.class})
public class ReceiptPrinterFaultsTest {

    /** The paired printer with its sockets kept; with dropLink set, every write to it fails. */
    @Implements(BluetoothDevice.class)
    public static class LinkedPrinter extends PairedPrinter {
        /**
         * The test thread iterates this list while other threads may add to it; copy-on-write
         * iteration works on a snapshot and never throws ConcurrentModificationException.
         */
        static final List<BluetoothSocket> links = new CopyOnWriteArrayList<>();
        /**
         * The field is static, so every shadow instance reads the same flag, and it keeps its
         * value across tests until pairPrinter resets it.
         */
        static boolean dropLink;

        @Override
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // The socket is created as PairedPrinter creates it and is recorded before any fault
            // is applied, so even failing links can be checked afterwards.
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            links.add(socket);
            if (dropLink) {
                // Closing the reading end of the piped sink makes writes to the socket's output
                // stream throw IOException from the first byte onward.
                shadowOf(socket).getOutputStreamSink().close();
            }
            return socket;
        }
    }

    @Before
    public void pairPrinter() {
        // This reset keeps a dropped link from an earlier test out of this one.
        LinkedPrinter.dropLink = false;
        PairedPrinter.pair("Printer-01", "00:19:01:02:03:04");
        // The list is cleared after pairing, so each test starts with no recorded sockets.
        LinkedPrinter.links.clear();
    }

    @SuppressWarnings("unchecked")
    private static DartSide.Reply print(String model, String logo) throws Exception {
        Map<String, Object> payload = DartSide.payload("examples/payment.json");
        Map<String, Object> document = (Map<String, Object>) payload.get("printIncomingPayment");
        document.put("printerModel", model);
        document.put("pathImage", logo);
        // Every call goes through a newly started DartSide to the "printing" method of the payment
        // channel; the callers in this file ignore the reply.
        return DartSide.call(DartSide.start(), DartSide.PAYMENT_CHANNEL, "printing", payload);
    }

    /** Idles the main looper until more than {@code toasts} toasts were shown, for at most 5 s. */
    private static void awaitToastAfter(int toasts) throws InterruptedException {
        // The bound is 250 rounds of 20 ms sleeps, about 5 s, and the loop stops as soon as the
        // count changes; on timeout it returns quietly and leaves the caller's assertion to report
        // the failure.
        for (int i = 0; i < 250 && ShadowToast.shownToastCount() == toasts; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void logoThatIsNotAnImageLeavesTheRestOfTheReceipt() throws Exception {
        // As on a device, decodeStream answers null for data that is not an image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The file has a .png suffix but holds plain ASCII text, so decoding it yields no bitmap.
        File logo = File.createTempFile("logo", ".png");
        Files.write(logo.toPath(), "not an image".getBytes(StandardCharsets.US_ASCII));
        for (String model : new String[] {"BellaV Z58 Bluetooth", "Other 58 mm Bluetooth", "BellaV ZCS05_v2 Bluetooth",
                "BellaV ZCS103 Bluetooth", "Panda PRJ 58D Bluetooth", "BellaV ZCS05 Bluetooth", "BellaV Z80 Bluetooth",
                "Panda PRJ 58B Bluetooth", "BellaV EP-58A Bluetooth", "Gowel 745 Bluetooth", "Sunmi V1 / V1s", "Sunmi V2",
                "Other 80 mm Bluetooth", "Panda PRJ-80AT-BT"}) {
            print(model, logo.getPath());
            String printed = PairedPrinter.received(1000);
            // The payment number and the formatted amount must still print after the logo fails.
            assertTrue(model + ": " + printed, printed.contains("PAY-2026-0042") && printed.contains("1,500.50"));
        }
    }

    @Test
    public void printErrorReachesTheTaskAndTheLinkIsClosed() throws Exception {
        // From here on, every socket is handed out with its sink already closed.
        LinkedPrinter.dropLink = true;
        for (String model : new String[] {"Panda PRJ 58B Bluetooth", "Other 80 mm Bluetooth", "Star mPOP Bluetooth",
                "Other 58 mm Bluetooth", "BellaV Z58 Bluetooth", "BellaV ZCS05_v2 Bluetooth", "BellaV ZCS103 Bluetooth",
                "Panda PRJ 58D Bluetooth", "BellaV ZCS05 Bluetooth", "BellaV Z80 Bluetooth", "BellaV EP-58A Bluetooth",
                "Gowel 745 Bluetooth", "Sunmi V1 / V1s", "Sunmi V2", "Panda PRJ-80AT-BT"}) {
            // Clearing the list per model means only this model's sockets are checked below.
            LinkedPrinter.links.clear();
            // Toasts add up across models, so the baseline is taken anew on each pass.
            int toasts = ShadowToast.shownToastCount();
            print(model, null);
            awaitToastAfter(toasts);
            // Exactly one new toast is expected; a second toast for the same failure would fail
            // this assertion.
            assertEquals(model, toasts + 1, ShadowToast.shownToastCount());
            // If the model created no socket, this loop checks nothing.
            for (BluetoothSocket link : LinkedPrinter.links) {
                assertFalse(model, link.isConnected());
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void starReportWriteErrorReachesTheTask() throws Exception {
        LinkedPrinter.dropLink = true;
        Map<String, Object> payload = DartSide.payload("examples/report.json");
        ((Map<String, Object>) payload.get("printReportIncomingPayment")).put("printerModel", "Star mPOP Bluetooth");
        DartSide.call(DartSide.start(), DartSide.REPORT_CHANNEL, "printing", payload);
        // A baseline of 0 relies on no toast having been shown earlier in this test.
        awaitToastAfter(0);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void twoPrinterInstancesPrintInTurn() throws Exception {
        PrintIncomingPayment payment = DartSide.document("examples/payment.json", "printIncomingPayment", PrintIncomingPayment.class);
        Context context = RuntimeEnvironment.getApplication();
        PaymentReceiptPrinter first = new PaymentReceiptPrinter(context, payment);
        PaymentReceiptPrinter second = new PaymentReceiptPrinter(context, payment);
        SdkReceiptPrinter third = new SdkReceiptPrinter(context, payment);
        SdkReceiptPrinter fourth = new SdkReceiptPrinter(context, payment);
        // The four prints run one after another on another thread, while this thread keeps
        // collecting the printer's output.
        FutureTask<Void> prints = new FutureTask<>(() -> {
            first.print();
            second.print();
            third.printReceipt();
            fourth.printReceipt();
            return null;
        });
        new Thread(prints).start();
        StringBuilder printed = new StringBuilder();
        while (!prints.isDone()) {
            printed.append(PairedPrinter.received(200));
        }
        // get rethrows any failure from the prints, wrapped in ExecutionException, so a print
        // error fails the test.
        prints.get();
        // With limit -1, split keeps trailing empty strings, so pieces minus one counts the
        // matches: "a PAY x PAY" gives ["a ", " x ", ""], 3 - 1 = 2.
        assertEquals(printed.toString(), 4, printed.toString().split("PAY-2026-0042", -1).length - 1);
    }
}
