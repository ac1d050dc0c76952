package text;

/** Stand-in for Kotlin's renamed sequence of the ranges between a text's delimiters. */
public final class DelimitedRanges {
    public final CharSequence text;
    public final DelimiterMatcher matcher;

    public DelimitedRanges(CharSequence text, DelimiterMatcher matcher) {
        this.text = text;
        this.matcher = matcher;
    }
}
