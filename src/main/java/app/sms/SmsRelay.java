/*
 * Forwards received SMS text to the server and keeps an event log and a retry queue, all stored as
 * JSON text in one SharedPreferences file. forwardSms posts through postIncomingSms, which uses
 * sendRequest. It logs every outcome and appends unfinished messages to the queue, and flushQueue
 * later retries that queue. LOCK serialises each read-modify-write of the log and queue strings.
 * Sender filtering, the server address and the stored settings are read back through the storage
 * helpers.
 */
package app.sms;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.DelimitedRanges;
import text.DelimitedRangesIterator;
import text.DelimiterMatcher;

/**
 * Holds only static members and is never instantiated.
 */
public abstract class SmsRelay {

    /** Maximum number of log entries kept. */
    private static final int LOG_MAX = 50;

    /**
     * Taken around every read-modify-write of "log" and "queue". appendLog re-enters it from
     * flushQueue, which Java monitors allow.
     */
    public static final Object LOCK = new Object();

    public static void appendLog(Context context, String sender, String detail, String status) {
        try {
            synchronized (LOCK) {
                // The new entry goes first, followed by at most LOG_MAX - 1 older ones, so the log
                // never exceeds 50. With 50 stored entries, the oldest is dropped.
                JSONArray existing = new JSONArray(prefs(context).getString("log", "[]"));
                JSONArray next = new JSONArray();
                next.put(new JSONObject()
                        .put("at", System.currentTimeMillis())
                        .put("sender", sender)
                        .put("detail", detail)
                        .put("status", status));
                for (int i = 0, n = Math.min(existing.length(), LOG_MAX - 1); i < n; i++) {
                    next.put(existing.get(i));
                }
                // apply updates the in-memory preferences at once, so the next reader inside the
                // lock sees the new log.
                prefs(context).edit().putString("log", next.toString()).apply();
            }
        } catch (JSONException e) {
            // A JSONException, for example from a corrupt stored log, is rethrown unchecked.
            throw sneakyThrow(e);
        }
    }

    public static String extractDetail(String body) {
        try {
            // A JSON object body gives its "detail" value, or the whole body if that key is
            // absent. A non-JSON body gives its first 200 characters.
            return new JSONObject(body).optString("detail", body);
        } catch (Exception e) {
            return body.substring(0, Math.min(200, body.length()));
        }
    }

    /** Retries every queued message. Returns how many are still waiting. */
    public static int flushQueue(Context context) throws JSONException {
        synchronized (LOCK) {
            JSONArray queue = new JSONArray(prefs(context).getString("queue", "[]"));
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.getJSONObject(i);
                // Each message is re-posted in queue order while LOCK is held. Other threads'
                // appendLog and forwardSms calls therefore wait for every network attempt.
                SmsResult result = postIncomingSms(
                        context,
                        item.getString("sender"),
                        item.getString("text"),
                        item.getLong("at"));
                if (result.finished) {
                    // Only finished items are logged, and " (retry)" is added to their status. For
                    // example, "ignored" becomes "ignored (retry)". Unfinished items are kept with
                    // their original timestamp.
                    appendLog(context, item.getString("sender"), result.detail, result.status + " (retry)");
                } else {
                    remaining.put(item);
                }
            }
            // The whole queue is rewritten with the survivors, and their count is the return
            // value.
            prefs(context).edit().putString("queue", remaining.toString()).apply();
            return remaining.length();
        }
    }

    /** Posts one SMS, logs the outcome and queues it when it has to be tried again. */
    public static void forwardSms(Context context, String sender, String text, long receivedAtMillis)
            throws JSONException {
        // The first attempt runs outside LOCK, and its outcome is logged whether or not it
        // succeeded.
        SmsResult direct = postIncomingSms(context, sender, text, receivedAtMillis);
        appendLog(context, sender, direct.detail, direct.status);
        if (direct.finished) {
            return;
        }
        synchronized (LOCK) {
            // The message is appended at the end, so flushQueue retries the oldest messages first.
            JSONArray queue = new JSONArray(prefs(context).getString("queue", "[]"));
            queue.put(new JSONObject()
                    .put("sender", sender)
                    .put("text", text)
                    .put("at", receivedAtMillis));
            prefs(context).edit().putString("queue", queue.toString()).apply();
        }
    }

    public static Pair<Integer, String> sendRequest(
            String method, String urlString, JSONObject body, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        try {
            connection.setRequestMethod(method);
            // Connecting and each read are each limited to 8000 ms. A timeout surfaces as an
            // IOException.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The UTF-8 body is written and its stream closed before the response code is
                // requested.
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(Charsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Non-2xx answers are read from the error stream, which may be null. In that case the
            // text stays "".
            InputStream stream =
                    (status >= 200 && status < 300)
                            ? connection.getInputStream()
                            : connection.getErrorStream();
            String text = "";
            if (stream != null) {
                try (BufferedReader reader =
                             new BufferedReader(
                                     new InputStreamReader(stream, Charsets.UTF_8), 8192)) {
                    StringWriter writer = new StringWriter();
                    char[] buffer = new char[8192];
                    int read;
                    // Reads in 8192-character chunks until read returns -1.
                    while ((read = reader.read(buffer)) >= 0) {
                        writer.write(buffer, 0, read);
                    }
                    text = writer.toString();
                }
            }
            // Returns the status and body text. Connection errors propagate as IOException, and
            // the finally block still disconnects.
            return new Pair<>(status, text);
        } finally {
            connection.disconnect();
        }
    }

    public static boolean isSenderAllowed(Context context, String sender) {
        if (sender == null) {
            return false;
        }
        // The sender is trimmed and then compared case-insensitively, so " cbe " matches a stored
        // "CBE".
        String clean = StringsKt.trim(sender).toString();
        ArrayList<String> allowed = getSenders(context);
        if (allowed.isEmpty()) {
            return false;
        }
        for (String entry : allowed) {
            if (entry != null && entry.equalsIgnoreCase(clean)) {
                return true;
            }
        }
        return false;
    }

    public static SmsResult postIncomingSms(
            Context context, String sender, String text, long receivedAtMillis) throws JSONException {
        // The token is read once here and sent as the bearer.
        String token = prefs(context).getString("device_token", null);
        // Only null counts as missing here; an empty token is still sent. The result has finished
        // false, so forwardSms queues the message.
        if (token == null) {
            return new SmsResult(false, false, "not set up", "Open the app and connect the shop");
        }
        // received_at is formatted in Addis Ababa time with no offset. For example, 0 ms becomes
        // "1970-01-01T03:00:00".
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Africa/Addis_Ababa"));
        JSONObject payload = new JSONObject()
                .put("text", text)
                .put("sender", sender)
                .put("received_at", format.format(new Date(receivedAtMillis)));
        try {
            Pair<Integer, String> response =
                    sendRequest(
                            "POST",
                            getServerUrl(context) + "/sms/incoming",
                            payload,
                            token);
            int status = response.getFirst();
            String body = response.getSecond();
            // A 2xx body that is not a JSON object (an intermediary's page) is queued like a
            // server error.
            if (status >= 200 && status < 300) {
                JSONObject json;
                try {
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    return new SmsResult(false, false, "server error " + status, extractDetail(body));
                }
                // An ignored message counts as accepted and finished, so it is never retried.
                if (json.optBoolean("ignored")) {
                    return new SmsResult(true, true, "ignored", json.optString("reason"));
                }
                // Integer division drops the fraction: 12550 santim gives "125 ETB from …", and a
                // missing amount gives 0.
                int amount = json.optInt("amount_santim") / 100;
                String payer = json.optString("payer_name");
                return new SmsResult(true, true, json.optString("status"), amount + " ETB from " + payer);
            }
            // Expired login, server errors, 3xx answers, 2xx answers that are not JSON and network
            // failures have finished false and are queued. Other 4xx answers are dropped.
            if (status == 401) {
                return new SmsResult(false, false, "login expired", "Reconnect the shop in the app");
            }
            if (status >= 400 && status < 500) {
                // These are finished but not accepted, so forwardSms neither retries nor queues
                // them.
                return new SmsResult(false, true, "refused", extractDetail(body));
            }
            return new SmsResult(false, false, "server error " + status, extractDetail(body));
        } catch (IOException e) {
            String detail = e.getMessage();
            // A network failure with no message is shown as "network error".
            return new SmsResult(false, false, "no connection", detail == null ? "network error" : detail);
        }
    }

    // ---------------------------------------------------------------- storage

    public static SharedPreferences prefs(Context context) {
        // Every key used by this code (log, queue, senders, device_token, server_url, shop_name,
        // lang) lives in this one private file, reached through the application context.
        return context.getApplicationContext().getSharedPreferences("sms_forwarder", Context.MODE_PRIVATE);
    }

    public static ArrayList<String> getSenders(Context context) {
        // With nothing stored, the defaults 127 and CBE apply.
        String stored = prefs(context).getString("senders", "127,CBE");
        if (stored == null) {
            stored = "127,CBE";
        }
        String[] delimiters = {","};
        String delimiter = delimiters[0];
        List<String> parts;
        if (delimiter.length() == 0) {
            List<String> delimiterList = Arrays.asList(delimiters);
            DelimitedRanges ranges = new DelimitedRanges(stored, new DelimiterMatcher(delimiterList));
            Iterable<IntRange> iterable = SequencesKt.asIterable(ranges);
            ArrayList<String> pieces = new ArrayList<>(
                    iterable instanceof Collection ? ((Collection<?>) iterable).size() : 10);
            parts = pieces;
            DelimitedRangesIterator iterator = new DelimitedRangesIterator(ranges);
            while (iterator.hasNext()) {
                IntRange range = iterator.next();
                pieces.add(stored.subSequence(range.getFirst(), range.getLast() + 1).toString());
            }
        } else {
            // Splits at every comma, keeping empty pieces for now. For example, "127, CBE,," gives
            // "127", " CBE", "" and "", and the loop below reduces these to ["127", "CBE"].
            int found = StringsKt.indexOf(stored, delimiter, 0, false);
            if (found != -1) {
                ArrayList<String> pieces = new ArrayList<>(10);
                int start = 0;
                do {
                    pieces.add(stored.subSequence(start, found).toString());
                    start = delimiter.length() + found;
                    found = StringsKt.indexOf(stored, delimiter, start, false);
                } while (found != -1);
                pieces.add(stored.subSequence(start, stored.length()).toString());
                parts = pieces;
            } else {
                // Text with no comma stays as one piece.
                parts = CollectionsKt.listOf(stored);
            }
        }
        ArrayList<String> names = new ArrayList<>();
        for (String raw : parts) {
            String name = StringsKt.trim(raw).toString();
            // Pieces that are blank after trimming are dropped, so an empty stored string yields
            // an empty list.
            if (name.length() > 0) {
                names.add(name);
            }
        }
        return names;
    }

    public static String getServerUrl(Context context) {
        String raw = prefs(context).getString("server_url", "");
        if (raw == null) {
            raw = "";
        }
        // A saved address on this host is replaced by the fixed server URL.
        if (StringsKt.indexOf(raw, "203-0-113-7.sslip.io", 0, false) >= 0) {
            return "https://payments.example";
        }
        // Returns "" when no address has been saved. SetupTask and postIncomingSms each handle
        // that case in their own way.
        return raw;
    }

    /**
     * Lets checked exceptions leave methods that do not declare them, without wrapping them.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
