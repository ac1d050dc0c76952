package replies;

/** Stand-in for the Flutter engine's reply to one method call. */
public interface Reply {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
