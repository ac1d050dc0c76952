package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Stand-in for Kotlin's renamed Charsets. */
public final class TextEncoding {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private TextEncoding() {
    }
}
