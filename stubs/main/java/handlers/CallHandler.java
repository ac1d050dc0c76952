package handlers;

import calls.ChannelCall;

import org.json.JSONException;

import replies.Reply;

/** Stand-in for the Flutter engine's method-call handler. */
public interface CallHandler {
    /**
     * Flutter's handler declares no checked exception; this one may throw JSONException.
     */
    void onMethodCall(ChannelCall call, Reply result) throws JSONException;
}
