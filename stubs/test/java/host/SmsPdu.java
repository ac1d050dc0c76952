package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Stand-in for the phone's radio: makes the SMS_RECEIVED broadcast that Android sends for an
 * incoming SMS, as GSM SMS-DELIVER PDUs (UCS2 text, 70 characters a part).
 */
public final class SmsPdu {
    private SmsPdu() {
    }

    /** Broadcasts the SMS and waits for the receiver's forwarding thread to end. */
    public static void deliver(Context context, String sender, String text, long millis) throws InterruptedException {
        context.sendBroadcast(intent(sender, text, millis));
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("sms-forward")) {
                thread.join(30000);
            }
        }
    }

    public static Intent intent(String sender, String text, long millis) {
        int parts = Math.max(1, (text.length() + 69) / 70);
        Object[] pdus = new Object[parts];
        for (int i = 0; i < parts; i++) {
            pdus[i] = pdu(sender, text.substring(i * 70, Math.min(text.length(), i * 70 + 70)), millis);
        }
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp");
    }

    static byte[] pdu(String sender, String text, long millis) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no SMSC address
        out.write(0x04); // SMS-DELIVER, no more messages
        if (sender.matches("[0-9]+")) {
            out.write(sender.length());
            out.write(0x81);
            String digits = sender.length() % 2 == 0 ? sender : sender + "F";
            for (int i = 0; i < digits.length(); i += 2) {
                out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
            }
        } else {
            // Letters and digits have the same codes in the GSM 7-bit alphabet as in ASCII.
            byte[] packed = new byte[(sender.length() * 7 + 7) / 8];
            for (int i = 0; i < sender.length() * 7; i++) {
                if ((sender.charAt(i / 7) >> (i % 7) & 1) != 0) {
                    packed[i / 8] |= 1 << (i % 8);
                }
            }
            out.write((sender.length() * 7 + 3) / 4);
            out.write(0xD0);
            out.writeBytes(packed);
        }
        out.write(0x00); // protocol identifier
        out.write(0x08); // UCS2
        ZonedDateTime time = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC);
        for (int value : new int[] {time.getYear() % 100, time.getMonthValue(), time.getDayOfMonth(),
                time.getHour(), time.getMinute(), time.getSecond(), 0}) {
            out.write(value % 10 << 4 | value / 10);
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.writeBytes(body);
        return out.toByteArray();
    }
}
