package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import app.sms.ChannelHandler;

import calls.ChannelCall;

import com.barbershop.sms_forwarder.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import keys.KeyEventCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import replies.Reply;

/**
 * Stand-in for the Flutter engine and its Dart UI: starts MainActivity under Robolectric as
 * Android would and plays the engine's part, one line of standard input at a time:
 *   METHOD [{json arguments}]  a method call to the handler MainActivity made; prints the reply
 *   allow | deny               answers the pending permission request as the system dialog would
 *   link URL                   a VIEW intent for URL reaches the running activity
 *   key [{json}]               the UI's reply to a key event
 *   sms SENDER TEXT            an incoming SMS, as the phone delivers it
 * Start: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public final class EngineConsole {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(EngineConsole.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity activity = controller.get();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            if (System.console() == null) {
                System.out.println("> " + line);
            }
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "allow":
                    case "deny":
                        answerPermission(activity, words[0].equals("allow"));
                        break;
                    case "link":
                        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
                        break;
                    case "key":
                        KeyEventCallback callback = handled -> System.out.println("key handled: " + handled);
                        new ChannelHandler(new ChannelHandler(callback)).onHandled(rest.isEmpty() ? null : new JSONObject(rest));
                        break;
                    case "sms":
                        String[] sms = rest.split("\\s+", 2);
                        // The receiver forwards on a thread of its own; its outcome is in the log.
                        SmsPdu.deliver(activity, sms[0], sms.length > 1 ? sms[1] : "", System.currentTimeMillis());
                        System.out.println("sms delivered");
                        break;
                    default:
                        call(activity, words[0], rest.isEmpty() ? null : new JSONObject(rest));
                }
            } catch (Exception e) {
                System.out.println("exception: " + e);
            }
            Intent started;
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                System.out.println("started: " + started.getAction() + " " + started.getDataString());
            }
        }
    }

    private static void call(MainActivity activity, String method, JSONObject arguments) throws Exception {
        boolean[] answered = {false};
        Reply reply = new Reply() {
            @Override
            public void success(Object value) {
                answered[0] = true;
                System.out.println(value instanceof Map ? new JSONObject((Map<?, ?>) value)
                        : value instanceof List ? new JSONArray((List<?>) value) : value);
            }

            @Override
            public void error(String code, String message, Object details) {
                answered[0] = true;
                System.out.println("error: " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                answered[0] = true;
                System.out.println("not implemented");
            }
        };
        activity.channelHandler.onMethodCall(new ChannelCall(method, arguments), reply);
        // Background work answers through the main looper, which only runs when idled here.
        long deadline = System.currentTimeMillis() + 30000;
        // Unlike the engine, the console stops waiting after 30 seconds and prints no reply; a
        // reply that comes later may still print while a later call idles the looper.
        while (!answered[0] && activity.permissionCallback != reply && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (activity.permissionCallback == reply) {
            System.out.println("waiting for the permission answer: allow or deny");
        } else if (!answered[0]) {
            System.out.println("no reply");
        }
    }

    private static void answerPermission(MainActivity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            System.out.println("no permission request");
            return;
        }
        if (allow) {
            // No dialog appears, unlike on Android. The grant or denial is set on the shadow
            // application first, and then the result is handed to the activity directly, so the
            // activity's recheck of its permissions agrees with the answer.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
