/*
 * Runs one server exchange off the main thread, picked by mode: 0 logs in with phone and password
 * and then registers the device, 1 pairs the device with a code, and any other value fetches the
 * app version text. Arguments come from the channel call and are trimmed, with missing ones taken
 * as empty. Successful setups save the server address and device token through SmsRelay.prefs and
 * add a log entry. Any failure is rethrown from call() as its original exception type.
 */
package app.sms;

import calls.ChannelCall;

import com.barbershop.sms_forwarder.MainActivity;

import java.io.IOException;
import java.util.concurrent.Callable;

import kotlin.Pair;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class SetupTask implements Callable<Object> {

    /**
     * 0 selects login and register, 1 selects pairing, and any other value selects the version
     * check.
     */
    public final int mode;

    public final MainActivity activity;

    public final ChannelCall request;

    public SetupTask(MainActivity mainActivity, ChannelCall call, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.request = call;
    }

    @Override
    public final Object call() {
        try {
            switch (mode) {
                case 0:
                    String url = (String) request.argument("url");
                    if (url == null) {
                        url = "";
                    }
                    String phone = (String) request.argument("phone");
                    if (phone == null) {
                        phone = "";
                    }
                    String password = (String) request.argument("password");
                    if (password == null) {
                        password = "";
                    }
                    String baseUrl = StringsKt.trimEnd(StringsKt.trim(url).toString(), '/');
                    JSONObject login = new JSONObject().put("phone", StringsKt.trim(phone).toString()).put("password", password);
                    // The login request carries no bearer token, and the password is sent
                    // untrimmed.
                    Pair<Integer, String> loginResponse = SmsRelay.sendRequest("POST", baseUrl + "/auth/owner/login", login, null);
                    int loginStatus = loginResponse.getFirst();
                    String loginBody = loginResponse.getSecond();
                    // Login accepts only exactly 200, while device registration below accepts any
                    // 2xx.
                    if (loginStatus != 200) {
                        throw new IOException("Login failed: " + SmsRelay.extractDetail(loginBody));
                    }
                    // This login token is used only as the bearer for the /devices call and is
                    // never stored.
                    String token = new JSONObject(loginBody).getString("token");
                    Pair<Integer, String> deviceResponse = SmsRelay.sendRequest("POST", baseUrl + "/devices", null, token);
                    int deviceStatus = deviceResponse.getFirst();
                    String deviceBody = deviceResponse.getSecond();
                    if (deviceStatus < 200 || deviceStatus >= 300) {
                        throw new IOException("Could not register phone: " + SmsRelay.extractDetail(deviceBody));
                    }
                    String deviceToken = new JSONObject(deviceBody).getString("device_token");
                    // Only server_url and device_token are written here. Unlike pairing, the shop
                    // name and the queue keep their old values.
                    SmsRelay.prefs(activity).edit().putString("server_url", baseUrl).putString("device_token", deviceToken).apply();
                    SmsRelay.appendLog(activity, "setup", "Connected to " + baseUrl, "ok");
                    return baseUrl;
                case 1:
                    String pairUrl = (String) request.argument("url");
                    if (pairUrl == null) {
                        pairUrl = "";
                    }
                    String code = (String) request.argument("code");
                    if (code == null) {
                        code = "";
                    }
                    String pairBase = StringsKt.trimEnd(StringsKt.trim(pairUrl).toString(), '/');
                    JSONObject pairRequest = new JSONObject().put("code", StringsKt.trim(code).toString());
                    Pair<Integer, String> pairResponse = SmsRelay.sendRequest("POST", pairBase + "/devices/pair", pairRequest, null);
                    int pairStatus = pairResponse.getFirst();
                    String pairBody = pairResponse.getSecond();
                    if (pairStatus != 200) {
                        // The server's detail text is the whole exception message, with no prefix.
                        throw new IOException(SmsRelay.extractDetail(pairBody));
                    }
                    JSONObject pairJson = new JSONObject(pairBody);
                    String shopName = pairJson.optString("shop_name", "");
                    // Pairing also drops any queued messages. If the body lacks device_token,
                    // getString throws and nothing is saved.
                    SmsRelay.prefs(activity).edit().putString("server_url", pairBase).putString("device_token", pairJson.getString("device_token")).putString("shop_name", shopName).remove("queue").apply();
                    SmsRelay.appendLog(activity, "setup", "Connected to " + shopName, "ok");
                    // The reply is the shop name, which is "" when the server omits it.
                    return shopName;
                default:
                    String fallbackUrl = (String) request.argument("url");
                    if (fallbackUrl == null) {
                        fallbackUrl = "";
                    }
                    // A saved server address takes precedence, and the url argument is used only
                    // when getServerUrl returns an empty string.
                    String serverUrl = SmsRelay.getServerUrl(activity);
                    if (serverUrl.length() == 0) {
                        serverUrl = StringsKt.trimEnd(StringsKt.trim(fallbackUrl).toString(), '/');
                    }
                    Pair<Integer, String> versionResponse = SmsRelay.sendRequest("GET", serverUrl + "/app/version", null, null);
                    int versionStatus = versionResponse.getFirst();
                    String versionBody = versionResponse.getSecond();
                    if (versionStatus != 200) {
                        // A non-200 answer becomes an IOException such as "HTTP 404". The body is
                        // returned only on success.
                        throw new IOException("HTTP " + versionStatus);
                    }
                    return versionBody;
            }
        } catch (Throwable thrown) {
            // Every Throwable, checked ones included, leaves call() unchanged and unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to T is erased at run time, so the original exception object is thrown as it is,
     * with no wrapping.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
