/*
 * Checks SmsRelay's preference-based rules and a few helpers directly, without an activity or a
 * server. It runs against Robolectric's application context, whose preferences start empty in each
 * test.
 */
package app.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.executor.AppExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import keys.KeyEventCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sendersAreTrimmedAndMatchedIgnoringCase() {
        assertEquals(Arrays.asList("127", "CBE"), SmsRelay.getSenders(context));
        SmsRelay.prefs(context).edit().putString("senders", " 127 ,,CBE,").commit();
        assertEquals(Arrays.asList("127", "CBE"), SmsRelay.getSenders(context));
        // Matching trims the incoming sender and ignores case but needs a whole match: 12 does not
        // pass for 127, and a null sender is refused.
        assertTrue(SmsRelay.isSenderAllowed(context, " cbe "));
        assertFalse(SmsRelay.isSenderAllowed(context, "12"));
        assertFalse(SmsRelay.isSenderAllowed(context, null));
        SmsRelay.prefs(context).edit().putString("senders", " , ").commit();
        // A list of only blanks allows no one rather than falling back to the defaults.
        assertFalse(SmsRelay.isSenderAllowed(context, "127"));
    }

    @Test
    public void serverUrlReplacesTheOldHost() {
        // With no stored URL the result is the empty string. A URL on the old host comes back on
        // the new one, and any other URL is returned as stored.
        assertEquals("", SmsRelay.getServerUrl(context));
        SmsRelay.prefs(context).edit().putString("server_url", "https://203-0-113-7.sslip.io").commit();
        assertEquals("https://payments.example", SmsRelay.getServerUrl(context));
        SmsRelay.prefs(context).edit().putString("server_url", "http://127.0.0.1:8000").commit();
        assertEquals("http://127.0.0.1:8000", SmsRelay.getServerUrl(context));
    }

    @Test
    public void extractDetailReadsTheDetailField() {
        assertEquals("Bad code", SmsRelay.extractDetail("{\"detail\":\"Bad code\"}"));
        // Without a detail field the whole body is the detail, and a long body is cut to its first
        // 200 characters.
        assertEquals("{\"error\":1}", SmsRelay.extractDetail("{\"error\":1}"));
        String page = "<html>" + "x".repeat(300);
        assertEquals(page.substring(0, 200), SmsRelay.extractDetail(page));
    }

    @Test
    public void logKeepsTheFiftyNewestFirst() throws Exception {
        for (int i = 0; i < 55; i++) {
            SmsRelay.appendLog(context, "CBE", "n" + i, "ok");
        }
        JSONArray log = new JSONArray(SmsRelay.prefs(context).getString("log", null));
        assertEquals(50, log.length());
        // Of 55 entries the 50 newest stay, newest first: n54 is at the top, n5 at the bottom, and
        // n0 to n4 are gone.
        assertEquals("n54", log.getJSONObject(0).getString("detail"));
        assertEquals("n5", log.getJSONObject(49).getString("detail"));
    }

    @Test
    public void timestampsOrderByNumber() {
        List<String> stamps = new ArrayList<>(Arrays.asList("10", "9", "abc", "-1"));
        stamps.sort(new TimestampComparator());
        // Numeric strings sort by value, so 9 comes before 10, and the non-numeric one lands
        // between -1 and 9.
        assertEquals(Arrays.asList("-1", "abc", "9", "10"), stamps);
    }

    @Test
    public void keyEventReplyIsUnpacked() throws Exception {
        List<Boolean> told = new ArrayList<>();
        // The outer ChannelHandler, made from a ChannelHandler around the callback, passes handled
        // on as true only when the reply holds true; a missing field or a null reply gives false.
        ChannelHandler handler = new ChannelHandler(new ChannelHandler((KeyEventCallback) told::add));
        handler.onHandled(new JSONObject("{\"handled\":true}"));
        handler.onHandled(new JSONObject("{}"));
        handler.onHandled(null);
        assertEquals(Arrays.asList(true, false, false), told);
    }

    @Test
    public void executorNestsOneLevel() {
        AppExecutor nested = (AppExecutor) new AppExecutor(0).delegate;
        // AppExecutor(0) wraps exactly one more AppExecutor, whose delegate is a plain Object, so
        // the nesting stops after one level.
        assertEquals(Object.class, nested.delegate.getClass());
    }
}
