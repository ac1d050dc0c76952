/*
 * Base class for the Robolectric tests. Each test gets a freshly set-up MainActivity and sends
 * channel calls straight to its handler with an Answer that records the reply. Background tasks
 * post their replies to the main looper, so call keeps idling that looper until one of three
 * things happens: the Answer is done, it becomes the pending permission reply, or 30 seconds pass.
 */
package app.sms;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import calls.ChannelCall;

import com.barbershop.sms_forwarder.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import replies.Reply;

/** Starts MainActivity under Robolectric and calls the channel through the handler it made. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startActivity() {
        // setup() runs create, start and resume, so onCreate has built channelHandler before any
        // test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected SharedPreferences prefs() {
        return SmsRelay.prefs(activity);
    }

    /** Makes the call and idles the main looper until it is answered or waits for a permission. */
    protected Answer call(String method, String arguments) throws Exception {
        Answer answer = new Answer();
        activity.channelHandler.onMethodCall(new ChannelCall(method, arguments == null ? null : new JSONObject(arguments)), answer);
        long deadline = System.currentTimeMillis() + 30000;
        // Stopping once this Answer is the activity's permissionCallback lets a requestSms call
        // return unanswered, leaving the test to deliver the permission result.
        while (!answer.done && activity.permissionCallback != answer && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer;
    }

    protected static final class Answer implements Reply {
        boolean done;
        boolean notImplemented;
        Object value;
        String error;

        @Override
        public void success(Object value) {
            done = true;
            this.value = value;
        }

        @Override
        public void error(String code, String message, Object details) {
            done = true;
            // Only the message is kept; the code and details are dropped, so tests compare the
            // message text.
            error = message;
        }

        @Override
        public void notImplemented() {
            done = true;
            notImplemented = true;
        }
    }
}
