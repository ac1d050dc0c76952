package app.sms;

public final class SmsResult {
    public final boolean accepted; // the server answered with success
    /**
     * False means the message is queued for another attempt; true means no further attempt is
     * made.
     */
    public final boolean finished;
    public final String status;    // shown in the app's event list
    public final String detail;

    public SmsResult(boolean accepted, boolean finished, String status, String detail) {
        this.accepted = accepted;
        this.finished = finished;
        this.status = status;
        this.detail = detail;
    }
}
