/*
 * Answers method-channel calls from the app's interface by name, acting on the MainActivity passed
 * in as the target. Settings, status and log calls are answered at once from the shared
 * preferences that SmsRelay also uses. Network work is handed to activity.runInBackground as a
 * SetupTask or SyncTask, with a mode number that picks the job. The same class also serves as a
 * ReplyHandler: in that role the target is another ChannelHandler, whose own target must be a
 * KeyEventCallback.
 */
package app.sms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import calls.ChannelCall;

import com.barbershop.sms_forwarder.MainActivity;

import handlers.CallHandler;
import handlers.ReplyHandler;

import keys.KeyEventCallback;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import replies.Reply;

/**
 * The type of target depends on the role: onMethodCall casts it to MainActivity, and onHandled
 * casts it to ChannelHandler.
 */
public final class ChannelHandler implements CallHandler, ReplyHandler {
    public final Object target;

    public ChannelHandler(Object target) {
        this.target = target;
    }

    @Override
    public void onMethodCall(ChannelCall call, Reply result) throws JSONException {
        // Calls arriving here throw ClassCastException unless this instance was built with a
        // MainActivity.
        MainActivity activity = (MainActivity) this.target;
        String method = call.method;
        // The switch is on the method name's hashCode, and each case confirms with equals. A
        // different name that shares a hash breaks out of the switch and ends at notImplemented.
        switch (method.hashCode()) {
            case -1263203643:
                if (method.equals("openUrl")) {
                    try {
                        // A missing url parses as an empty Uri. If no activity can handle the VIEW
                        // intent, startActivity throws and the reply is false instead of an error.
                        String url = (String) call.argument("url");
                        Uri uri = Uri.parse(url != null ? url : "");
                        Intent intent = new Intent("android.intent.action.VIEW", uri);
                        activity.startActivity(intent);
                        result.success(Boolean.TRUE);
                        return;
                    } catch (Exception e) {
                        result.success(Boolean.FALSE);
                        return;
                    }
                }
                break;
            case -892481550:
                if (method.equals("status")) {
                    // registered is true only for a non-empty token, whereas postIncomingSms still
                    // sends an empty one.
                    String token = SmsRelay.prefs(activity).getString("device_token", null);
                    boolean registered = !(token == null || token.length() == 0);
                    String serverUrl = SmsRelay.getServerUrl(activity);
                    String storedShop = SmsRelay.prefs(activity).getString("shop_name", "");
                    String shop = storedShop != null ? storedShop : "";
                    String storedLang = SmsRelay.prefs(activity).getString("lang", "am");
                    String lang = storedLang != null ? storedLang : "am";
                    Boolean hasSmsPermissions = activity.hasSmsPermissions();
                    // "power" is the system-service name, so this lookup returns the PowerManager.
                    PowerManager powerManager = (PowerManager) activity.getSystemService("power");
                    Boolean batteryOk = Boolean.valueOf(powerManager.isIgnoringBatteryOptimizations(activity.getPackageName()));
                    // Joins the trimmed sender names with commas and no prefix, suffix or limit.
                    // For example, ["127", "CBE"] becomes "127,CBE".
                    String senders = CollectionsKt.joinToString(SmsRelay.getSenders(activity), ",", "", "", -1, "...", null);
                    // Only the length of the stored queue is reported. A malformed queue string
                    // throws JSONException out of onMethodCall.
                    Integer queueLength = Integer.valueOf(new JSONArray(SmsRelay.prefs(activity).getString("queue", "[]")).length());
                    Object statusMap = MapsKt.mapOf(new Pair[] {
                            new Pair("registered", Boolean.valueOf(registered)),
                            new Pair("serverUrl", serverUrl),
                            new Pair("shopName", shop),
                            new Pair("lang", lang),
                            new Pair("senders", senders),
                            new Pair("smsPermission", hasSmsPermissions),
                            new Pair("batteryOk", batteryOk),
                            new Pair("queue", queueLength)});
                    result.success(statusMap);
                    return;
                }
                break;
            case -528066461:
                if (method.equals("openBattery")) {
                    // If the per-app request screen cannot be opened, the general battery
                    // optimisation list is opened instead. Both paths answer true; if neither
                    // screen can be opened, the reply is false.
                    Intent batteryIntent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + activity.getPackageName()));
                    try {
                        activity.startActivity(batteryIntent);
                        result.success(Boolean.TRUE);
                        return;
                    } catch (Exception e) {
                        try {
                            activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                        } catch (Exception fallbackError) {
                            result.success(Boolean.FALSE);
                            return;
                        }
                        result.success(Boolean.TRUE);
                        return;
                    }
                }
                break;
            case 107332:
                if (method.equals("log")) {
                    // The raw JSON text of the log is returned unparsed. appendLog puts the newest
                    // entry first.
                    SharedPreferences logPrefs = activity.getApplicationContext().getSharedPreferences("sms_forwarder", Context.MODE_PRIVATE);
                    String logJson = logPrefs.getString("log", "[]");
                    if (logJson == null) {
                        logJson = "[]";
                    }
                    result.success(logJson);
                    return;
                }
                break;
            case 3433178:
                if (method.equals("pair")) {
                    // Mode 1 of SetupTask pairs with a code. "setup" uses mode 0 and "checkUpdate"
                    // uses mode 2. Each one passes the pending reply along with the task.
                    activity.runInBackground(result, new SetupTask(activity, call, 1));
                    return;
                }
                break;
            case 3441010:
                if (method.equals("ping")) {
                    // "ping" and "sync" share SyncTask and differ only by the mode passed, 1 here
                    // and 0 below.
                    activity.runInBackground(result, new SyncTask(activity, 1));
                    return;
                }
                break;
            case 3545755:
                if (method.equals("sync")) {
                    activity.runInBackground(result, new SyncTask(activity, 0));
                    return;
                }
                break;
            case 37098570:
                if (method.equals("requestSms")) {
                    if (!activity.hasSmsPermissions()) {
                        // Without permission, the reply is parked in activity.permissionCallback
                        // instead of being answered here, and the request goes out with code 42. A
                        // second request before that overwrites the parked reply.
                        activity.permissionCallback = result;
                        activity.requestPermissions(activity.requiredPermissions, 42);
                        return;
                    } else {
                        result.success(Boolean.TRUE);
                        return;
                    }
                }
                break;
            case 109329021:
                if (method.equals("setup")) {
                    activity.runInBackground(result, new SetupTask(activity, call, 0));
                    return;
                }
                break;
            case 530405532:
                if (method.equals("disconnect")) {
                    SharedPreferences disconnectPrefs = activity.getApplicationContext().getSharedPreferences("sms_forwarder", Context.MODE_PRIVATE);
                    // Only the registration is cleared: token, queue and shop name. server_url,
                    // senders, lang and the log are kept.
                    disconnectPrefs.edit().remove("device_token").remove("queue").remove("shop_name").apply();
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case 658617884:
                if (method.equals("setSenders")) {
                    String senders = (String) call.argument("senders");
                    if (senders == null) {
                        // A missing argument restores the default sender list. An empty string is
                        // stored as given, and getSenders then yields no names, so isSenderAllowed
                        // refuses every sender.
                        senders = "127,CBE";
                    }
                    SharedPreferences senderPrefs = activity.getApplicationContext().getSharedPreferences("sms_forwarder", Context.MODE_PRIVATE);
                    senderPrefs.edit().putString("senders", senders).apply();
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case 821765105:
                if (method.equals("checkUpdate")) {
                    activity.runInBackground(result, new SetupTask(activity, call, 2));
                    return;
                }
                break;
            case 1113066033:
                if (method.equals("pendingLink")) {
                    // The stored link is handed out once. It is cleared right after, so a second
                    // call replies null.
                    result.success(activity.lastDataUri);
                    activity.lastDataUri = null;
                    return;
                }
                break;
            case 1984741744:
                if (method.equals("setLang")) {
                    String newLang = (String) call.argument("lang");
                    if (newLang == null) {
                        newLang = "am";
                    }
                    SharedPreferences langPrefs = activity.getApplicationContext().getSharedPreferences("sms_forwarder", Context.MODE_PRIVATE);
                    langPrefs.edit().putString("lang", newLang).apply();
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
        }
        // Reached for unknown names and for hash matches whose text differs.
        result.notImplemented();
    }

    @Override
    public void onHandled(Object reply) {
        // For replies, the target must be a ChannelHandler whose own target implements
        // KeyEventCallback.
        ChannelHandler outer = (ChannelHandler) this.target;
        boolean handled = false;
        // A null reply, or one whose "handled" key is missing or not boolean, reports false. A
        // reply that is not a JSONObject throws ClassCastException, which is not caught here.
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventCallback) outer.target).onKeyEventHandled(handled);
    }

}
