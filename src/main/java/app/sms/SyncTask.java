/*
 * Does one background job for the activity and returns its result: mode 0 flushes the SmsRelay
 * queue, and any other mode, not only 1, pings the server with the stored device token.
 */
package app.sms;

import com.barbershop.sms_forwarder.MainActivity;

import java.util.concurrent.Callable;

import kotlin.Pair;

public final class SyncTask implements Callable<Object> {

    public final MainActivity activity;

    // 0 serves "sync", 1 serves "ping".
    public final int mode;

    public SyncTask(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final Object call() {
        try {
            if (mode == 0) {
                // Answers how many queued messages still wait.
                return SmsRelay.flushQueue(activity);
            }
            String token = SmsRelay.prefs(activity).getString("device_token", null);
            Pair<Integer, String> response = SmsRelay.sendRequest("GET", SmsRelay.getServerUrl(activity) + "/devices/ping", null, token);
            // Any status but 200, such as a token the server does not know, gives false rather
            // than an error.
            return response.getFirst() == 200;
        } catch (Throwable thrown) {
            // Rethrows the original exception type, as SetupTask does.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets a checked exception leave call() without being declared; the
     * RuntimeException return type only lets the caller write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
