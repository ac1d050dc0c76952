package calls;

import org.json.JSONObject;

/** Stand-in for the Flutter engine's method call: one call from the UI, with its arguments. */
public final class ChannelCall {
    public final String method;
    public final JSONObject arguments;

    public ChannelCall(String method, JSONObject arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument's value, or null when there are no arguments or it is missing or null. */
    public Object argument(String key) {
        // Unlike Flutter's MethodCall, a JSON null gives null here, not JSONObject.NULL.
        return arguments == null || arguments.isNull(key) ? null : arguments.opt(key);
    }
}
