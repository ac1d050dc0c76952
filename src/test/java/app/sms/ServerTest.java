/*
 * Runs the server-facing channel calls and SmsRelay.forwardSms against a local PaymentsServer. The
 * server is started fresh for each test with a known shop, login, pairing code and version. Each
 * test checks the replies, the stored preferences, the queue and the status of the newest log
 * entry.
 */
package app.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import host.PaymentsServer;
import host.SmsPdu;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerTest extends AppTest {
    private static final String PAYMENT = "You received ETB 1,250.50 from Abebe Kebede. Ref FT1";

    private PaymentsServer server;

    @Before
    public void startServer() throws Exception {
        server = new PaymentsServer(0, "Fade Barbers", "0911", "secret", "PAIR7", "2.1.0");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void pair() throws Exception {
        // pair replies with the shop name the server was started with.
        assertEquals("Fade Barbers", call("pair", "{\"url\":\"" + server.url() + "\",\"code\":\"PAIR7\"}").value);
    }

    private JSONArray queue() throws Exception {
        return new JSONArray(prefs().getString("queue", "[]"));
    }

    @Test
    public void setupLogsInAndRegistersThePhone() throws Exception {
        // The URL has surrounding spaces and a trailing slash, which setup strips before it stores
        // the URL.
        String wrong = "{\"url\":\" " + server.url() + "/ \",\"phone\":\"0911\",\"password\":\"nope\"}";
        // A wrong password gives an error that carries the server's reason, and no token is
        // stored.
        assertEquals("Login failed: Wrong phone or password", call("setup", wrong).error);
        assertFalse(prefs().contains("device_token"));
        assertEquals(server.url(), call("setup", wrong.replace("nope", "secret")).value);
        assertEquals(server.url(), prefs().getString("server_url", null));
        // ping with the token that setup stored answers true.
        assertEquals(true, call("ping", null).value);
    }

    @Test
    public void pairSavesTheShopAndDropsTheQueue() throws Exception {
        assertEquals("Unknown pairing code", call("pair", "{\"url\":\"" + server.url() + "\",\"code\":\"X\"}").error);
        prefs().edit().putString("queue", "[{\"sender\":\"CBE\",\"text\":\"old\",\"at\":0}]").commit();
        pair();
        assertEquals("Fade Barbers", prefs().getString("shop_name", null));
        // Pairing drops whatever was queued before it.
        assertFalse(prefs().contains("queue"));
        assertEquals(true, call("ping", null).value);
        prefs().edit().putString("device_token", "unknown").commit();
        // A token the server does not know makes ping answer false, not an error.
        assertEquals(false, call("ping", null).value);
    }

    @Test
    public void checkUpdatePrefersTheSavedUrl() throws Exception {
        prefs().edit().putString("server_url", server.url()).commit();
        // The saved URL is used ahead of the URL given as an argument.
        String version = (String) call("checkUpdate", "{\"url\":\"http://127.0.0.1:1\"}").value;
        assertEquals("2.1.0", new JSONObject(version).getString("version"));
        prefs().edit().putString("server_url", server.url() + "/old").commit();
        // With no argument the saved URL is used as well, and a 404 status becomes the error HTTP
        // 404.
        assertEquals("HTTP 404", call("checkUpdate", null).error);
    }

    @Test
    public void syncPostsTheQueueAndKeepsWhatIsRefused() throws Exception {
        pair();
        String token = prefs().getString("device_token", null);
        // With the token swapped out the server refuses the posts, so both messages stay queued
        // and the first sync still reports 2 waiting.
        prefs().edit().putString("device_token", "unknown").commit();
        SmsRelay.forwardSms(activity, "CBE", PAYMENT, 0);
        SmsRelay.forwardSms(activity, "127", "Balance notice", 0);
        assertEquals(2, call("sync", null).value);
        prefs().edit().putString("device_token", token).commit();
        // With the real token back, one sync empties the queue.
        assertEquals(0, call("sync", null).value);
        assertEquals(2, server.smsPosts.size());
        assertEquals("ignored (retry)", new JSONArray(prefs().getString("log", null)).getJSONObject(0).getString("status"));
    }

    @Test
    public void forwardSmsLogsQueuesOrDrops() throws Exception {
        SmsRelay.forwardSms(activity, "CBE", PAYMENT, 0);
        // Before pairing nothing can be sent, so the message is queued and logged as not set up.
        assertEquals("not set up", queueAndLastStatus(1));
        pair();
        SmsRelay.forwardSms(activity, "CBE", PAYMENT, 0);
        JSONObject entry = new JSONArray(prefs().getString("log", null)).getJSONObject(0);
        // The log detail is the amount and the payer: ETB 1,250.50 becomes 1250 ETB, with the
        // fraction dropped.
        assertEquals("1250 ETB from Abebe Kebede", entry.getString("detail"));
        // The queue is empty because pairing dropped the earlier message and this one was
        // accepted.
        assertEquals(0, queue().length());
        // received_at is Addis Ababa local time.
        assertTrue(server.smsPosts.get(0).contains("\"received_at\":\"1970-01-01T03:00:00\""));
        SmsRelay.forwardSms(activity, "CBE", "", 0);
        // An empty text is refused and is not queued.
        assertEquals("refused", queueAndLastStatus(0));
        prefs().edit().putString("device_token", "unknown").commit();
        SmsRelay.forwardSms(activity, "CBE", PAYMENT, 0);
        // A refused token is logged as login expired, and the message is queued for a retry.
        assertEquals("login expired", queueAndLastStatus(1));
        // An intermediary's sign-in page answering 200 in the server's place.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html>Sign in</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        prefs().edit().putString("server_url", "http://127.0.0.1:" + portal.getAddress().getPort()).commit();
        SmsRelay.forwardSms(activity, "CBE", PAYMENT, 0);
        // A 200 answer that is not the server's own reply still counts as a server error, and the
        // message is queued.
        assertEquals("server error 200", queueAndLastStatus(2));
        portal.stop(0);
        SmsRelay.forwardSms(activity, "CBE", PAYMENT, 0);
        // With the portal stopped the connection fails, and the message is queued again.
        assertEquals("no connection", queueAndLastStatus(3));
    }

    /**
     * Checks the queue length and returns the status of the newest log entry.
     */
    private String queueAndLastStatus(int queued) throws Exception {
        assertEquals(queued, queue().length());
        return new JSONArray(prefs().getString("log", null)).getJSONObject(0).getString("status");
    }

    @Test
    public void receivedSmsFromAllowedSendersIsForwarded() throws Exception {
        pair();
        SmsPdu.deliver(activity, "5551234", PAYMENT, System.currentTimeMillis());
        // A sender that is not on the allowed list is not posted.
        assertEquals(0, server.smsPosts.size());
        SmsPdu.deliver(activity, "CBE", PAYMENT + " " + "x".repeat(80), System.currentTimeMillis());
        assertEquals(1, server.smsPosts.size());
        assertEquals("1250 ETB from Abebe Kebede", new JSONArray(prefs().getString("log", null)).getJSONObject(0).getString("detail"));
    }
}
