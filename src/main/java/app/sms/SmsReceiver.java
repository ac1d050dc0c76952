/*
 * Joins the broadcast's message parts into one text per sender. goAsync then keeps the broadcast
 * open while a new thread asks SmsRelay whether each sender is allowed and forwards that sender's
 * text with the time of its first part. The pending result is always finished, whether forwarding
 * succeeds or throws.
 */
package app.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/** Receives SMS_RECEIVED and forwards the messages of allowed senders. */
public final class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A long message comes in parts; they are joined per sender, with the first part's time.
        Map<String, StringBuilder> texts = new LinkedHashMap<>();
        Map<String, Long> times = new LinkedHashMap<>();
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            String sender = message.getOriginatingAddress();
            // LinkedHashMap keeps senders in first-arrival order, and the forwarding loop follows
            // that order.
            texts.computeIfAbsent(sender, key -> new StringBuilder()).append(message.getMessageBody());
            times.putIfAbsent(sender, message.getTimestampMillis());
        }
        // The application context is captured because the thread still uses it after onReceive
        // returns.
        Context app = context.getApplicationContext();
        // goAsync has to be called inside onReceive; it stops the broadcast from counting as
        // finished when onReceive returns, until pending.finish() runs.
        PendingResult pending = goAsync();
        // Posting goes over the network, so it runs off the main thread.
        new Thread(() -> {
            try {
                for (Map.Entry<String, StringBuilder> entry : texts.entrySet()) {
                    String sender = entry.getKey();
                    if (SmsRelay.isSenderAllowed(app, sender)) {
                        SmsRelay.forwardSms(app, sender, entry.getValue().toString(), times.get(sender));
                    }
                }
            } catch (Exception e) {
                Log.e("SmsReceiver", "Could not forward SMS", e);
            } finally {
                pending.finish();
            }
        }, "sms-forward").start();
    }
}
