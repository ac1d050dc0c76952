package text;

import java.util.List;

/**
 * Stand-in for the Kotlin standard library's split helper that finds the next delimiter in a
 * text.
 */
public final class DelimiterMatcher {
    public final List<String> delimiters;

    public DelimiterMatcher(List<String> delimiters) {
        this.delimiters = delimiters;
    }

    /** {index, length} of the first delimiter at or after from (the longest there), or null. */
    int[] find(CharSequence text, int from) {
        String whole = text.toString();
        for (int i = from; i <= whole.length(); i++) {
            int[] found = null;
            for (String delimiter : delimiters) {
                // Takes the longest delimiter at an index, whereas Kotlin's split takes the first
                // one in list order.
                if (whole.startsWith(delimiter, i) && (found == null || delimiter.length() > found[1])) {
                    found = new int[] {i, delimiter.length()};
                }
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
