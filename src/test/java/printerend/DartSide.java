package printerend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.rallalin.ireap_fin.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The Dart side of the app, played on the Flutter stand-in: it starts MainActivity, sends calls on
 * its channels with payloads read from JSON files, and runs the service that Android would start.
 */
public final class DartSide {
    public static final String PAYMENT_CHANNEL = "com.rallalin.invoice/printing";
    public static final String REPORT_CHANNEL = "com.rallalin.invoice/report_inc_payment";

    private DartSide() {
    }

    /** What a channel answered to one call. */
    public static final class Reply implements MethodChannel.Result {
        public String answer = "no reply";

        @Override
        public void success(Object result) {
            answer = "success: " + result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer = "error " + errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            answer = "not implemented";
        }
    }

    /** Android creates the activity, and with it the Flutter engine and its channels. */
    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A payload file, as the channel codec delivers it: plain maps and lists. */
    public static Map<String, Object> payload(String file) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        return new Gson().fromJson(json, new TypeToken<Map<String, Object>>() { }.getType());
    }

    /** A document of a payload file as the model the channel handler maps it to. */
    public static <T> T document(String file, String name, Class<T> type) throws IOException {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        return gson.fromJson(gson.toJsonTree(payload(file).get(name)), type);
    }

    /** Sends the call on the channel, then runs a service the handler started, as Android would. */
    public static Reply call(MainActivity activity, String channel, String method, Object argument) throws Exception {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send(channel, new MethodCall(method, argument), reply);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) {
            Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, started).create().startCommand(0, 1);
        }
        return reply;
    }
}
