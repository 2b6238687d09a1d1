/*
 * Checks that after connectBluetooth succeeds with 0 and disconnect(0) runs, lineFeed answers 401,
 * the code this test expects for a print on a closed link.
 */
package printer.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import printerend.PairedPrinter;
import printerend.RealSleepClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PairedPrinter.class, RealSleepClock.class})
public class BxlServiceTest {

    @Test
    public void printAfterDisconnectFailsWithoutConnecting() throws Exception {
        PairedPrinter.pair("Printer-01", "00:19:01:02:03:04");
        BxlService printer = new BxlService();
        assertEquals(0, printer.connectBluetooth());
        printer.disconnect(0);
        // The test requires 401 here rather than a silent reconnect followed by a successful
        // print.
        assertEquals(401, printer.lineFeed(1));
    }
}
