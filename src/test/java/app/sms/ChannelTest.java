/*
 * Sends each channel method through AppTest.call against a fresh activity. Each test checks the
 * reply together with what the call leaves in the preferences, among the started intents or as the
 * pending permission reply.
 */
package app.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;

public class ChannelTest extends AppTest {
    @Test
    public void statusReportsStoredSettingsAndQueue() throws Exception {
        assertEquals(true, call("setLang", "{\"lang\":\"en\"}").value);
        // The sender list is stored trimmed with its empty entries dropped, which the senders
        // assertion below shows.
        assertEquals(true, call("setSenders", "{\"senders\":\" 127 ,,CBE,\"}").value);
        // An empty token counts as not registered, and the queue count is the length of the stored
        // JSON array, here 2.
        prefs().edit().putString("device_token", "").putString("queue", "[{},{}]").commit();
        Map<?, ?> status = (Map<?, ?>) call("status", null).value;
        assertEquals(false, status.get("registered"));
        assertEquals("en", status.get("lang"));
        assertEquals("127,CBE", status.get("senders"));
        // No permission has been granted in this test, so smsPermission is false.
        assertEquals(false, status.get("smsPermission"));
        assertEquals(2, status.get("queue"));
        prefs().edit().putString("device_token", "t").commit();
        assertEquals(true, ((Map<?, ?>) call("status", null).value).get("registered"));
    }

    @Test
    public void logAndDisconnect() throws Exception {
        SmsRelay.appendLog(activity, "CBE", "first", "ok");
        SmsRelay.appendLog(activity, "CBE", "second", "ok");
        JSONArray log = new JSONArray((String) call("log", null).value);
        // The log reads newest first, so the second entry appended is at index 0.
        assertEquals("second", log.getJSONObject(0).getString("detail"));
        prefs().edit().putString("device_token", "t").putString("queue", "[]").putString("shop_name", "S")
                .putString("server_url", "u").putString("lang", "en").commit();
        assertEquals(true, call("disconnect", null).value);
        // disconnect removes the token, queue and shop name but keeps the server URL, the language
        // and the log with both of its entries.
        assertFalse(prefs().contains("device_token") || prefs().contains("queue") || prefs().contains("shop_name"));
        assertEquals("u", prefs().getString("server_url", null));
        assertEquals("en", prefs().getString("lang", null));
        assertEquals(2, new JSONArray(prefs().getString("log", null)).length());
    }

    @Test
    public void pendingLinkIsHandedOutOnce() throws Exception {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://payments.example/pay/7")));
        // newIntent reaches onNewIntent, which stores the link; the first pendingLink call hands
        // it out and the second gets null.
        assertEquals("https://payments.example/pay/7", call("pendingLink", null).value);
        assertNull(call("pendingLink", null).value);
    }

    @Test
    public void openUrlAndOpenBatteryStartActivities() throws Exception {
        assertEquals(true, call("openUrl", "{\"url\":\"https://payments.example\"}").value);
        assertEquals("https://payments.example", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(true, call("openBattery", null).value);
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", battery.getAction());
        assertEquals("package:com.barbershop.sms_forwarder", battery.getDataString());
        // Nothing can open the link: answered false, not an error.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(false, call("openUrl", "{\"url\":\"nothing:here\"}").value);
    }

    @Test
    public void requestSmsWaitsForThePermissionAnswer() throws Exception {
        Answer answer = call("requestSms", null);
        // call stopped once the Answer became permissionCallback, so the Answer is still
        // unanswered, and the request went out with code 42.
        assertFalse(answer.done);
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] permissions = {Manifest.permission.RECEIVE_SMS};
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        // The test grants the permission first and then delivers the result itself, in the order
        // the system would use after its dialog.
        activity.onRequestPermissionsResult(42, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(true, answer.value);
        assertNull(activity.permissionCallback);
        // With the permission already held, requestSms answers true at once instead of waiting.
        assertEquals(true, call("requestSms", null).value);
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        assertTrue(call("reboot", null).notImplemented);
    }
}
