package handlers;

/** Stand-in for the Flutter engine's handler of the UI's reply to a message. */
public interface ReplyHandler {
    void onHandled(Object reply);
}
