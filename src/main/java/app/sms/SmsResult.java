package app.sms;

public final class SmsResult {
    public final boolean accepted; // the server answered with success
    /**
     * Read by code, false means the message is queued for another attempt; true means no further
     * attempt is made.
     */
    public final boolean retry;    // false: the message is queued for another attempt
    public final String status;    // shown in the app's event list
    public final String detail;

    public SmsResult(boolean accepted, boolean retry, String status, String detail) {
        this.accepted = accepted;
        this.retry = retry;
        this.status = status;
        this.detail = detail;
    }
}
