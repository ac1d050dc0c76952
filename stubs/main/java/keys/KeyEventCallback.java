package keys;

/** Stand-in for the Flutter engine's callback told whether the UI handled a key event. */
public interface KeyEventCallback {
    void onKeyEventHandled(boolean handled);
}
