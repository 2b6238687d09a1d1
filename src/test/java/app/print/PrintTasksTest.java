/*
 * Runs one parameterized case for each task class in TASKS, and builds every task by reflection so
 * that all the classes share one test body. The constructor chosen is the one whose last parameter
 * is the report. Every public int setter whose name starts with "setRe" is then given 2. The task
 * is executed and must print the store name. The test idles the main looper until the task reports
 * FINISHED, then moves the looper clock forward 2000 ms and expects the report a second time.
 */
package app.print;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.rallalin.ireap_fin.model.PrintReportIncomingPayment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import printerend.DartSide;
import printerend.PairedPrinter;
import printerend.RealSleepClock;

/**
 * The print tasks' repeats: a report task set to run twice prints the report again on its second
 * run, 2 s after the first.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {PairedPrinter.class, RealSleepClock.class})
public class PrintTasksTest {
    private static final Class<?>[] TASKS = {
        BluetoothPrintTask.class, BluetoothPrintTask2.class, BluetoothPrintTask3.class, BluetoothPrintTask4.class,
        DevicePrintTask.class, IncomingPaymentPrintTask.class, PaymentPrintRetryTask.class, PaymentPrintTask.class,
        PaymentPrintTask2.class, PaymentPrintTaskAlt.class, PrintJobTask.class, PrintPaymentTask.class,
        PrintRetryTask.class, PrintRetryTask2.class, PrintRetryTaskAlt.class, PrintTask.class, PrintTask2.class,
        PrintTask3.class, PrintTask4.class, PrintTask5.class, PrintTask6.class, ReceiptPrintTask.class,
        ReceiptPrintTaskAlt.class, StarPrintTask.class};

    private final Class<?> task;

    public PrintTasksTest(String name, Class<?> task) {
        this.task = task;
    }

    // The simple class name is the case name, and each row matches the (name, task) constructor.
    @Parameters(name = "{0}")
    public static List<Object[]> tasks() {
        List<Object[]> tasks = new ArrayList<>();
        for (Class<?> task : TASKS) {
            tasks.add(new Object[] {task.getSimpleName(), task});
        }
        return tasks;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reportRepeatPrintsTheReportAgain() throws Exception {
        PrintReportIncomingPayment report = DartSide.document("examples/report.json", "printReportIncomingPayment", PrintReportIncomingPayment.class);
        BluetoothDevice device = PairedPrinter.pair("Printer-01", "00:19:01:02:03:04");
        Context context = RuntimeEnvironment.getApplication();

        // If no constructor ends with the report type, run stays null and the test fails at the
        // first invoke or at execute.
        Object run = null;
        for (Constructor<?> constructor : task.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            // With three parameters the arguments are (device, context, report), otherwise
            // (context, report); if several constructors match, the last one iterated is used.
            if (types[types.length - 1] == PrintReportIncomingPayment.class) {
                run = types.length == 3 ? constructor.newInstance(device, context, report) : constructor.newInstance(context, report);
            }
        }
        for (Method method : task.getMethods()) {
            // getMethods includes inherited public methods, so a matching setter from a superclass
            // also receives 2.
            if (method.getName().startsWith("setRe") && method.getParameterTypes()[0] == int.class) {
                method.invoke(run, 2);
            }
        }
        // The cast relies on each task being an AsyncTask whose parameter type is Void.
        AsyncTask<Void, ?, ?> first = ((AsyncTask<Void, ?, ?>) run).execute();
        assertTrue(PairedPrinter.received(1500).contains("Sinar Jaya Store"));
        // Some printers wait after the last byte before they disconnect.
        while (first.getStatus() != AsyncTask.Status.FINISHED) {
            // Idling runs main-thread callbacks so the task can reach FINISHED; the sleep gives
            // its background work time, and the loop has no upper bound.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // idleFor advances the looper clock by 2 s and runs everything posted up to then, such as
        // a second run scheduled 2000 ms after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        String again = PairedPrinter.received(1500);
        // The message carries the received text, so a failure shows what was actually printed.
        assertTrue(again, again.contains("Sinar Jaya Store"));
    }
}
