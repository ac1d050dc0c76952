package text;

/** Stand-in for Kotlin's renamed string functions, written with the JDK. */
public final class Strings {
    private Strings() {
    }

    /** The text without white space at either end. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    /** The text without any of the given characters at its end. */
    public static String trimEnd(String text, char... chars) {
        String dropped = new String(chars);
        int end = text.length();
        while (end > 0 && dropped.indexOf(text.charAt(end - 1)) >= 0) {
            end--;
        }
        return text.substring(0, end);
    }

    /** Where the wanted text first stands at or after start, or -1. */
    public static int indexOfFrom(CharSequence text, String wanted, int start, boolean ignoreCase) {
        String whole = text.toString();
        for (int i = Math.max(start, 0); i + wanted.length() <= whole.length(); i++) {
            if (whole.regionMatches(ignoreCase, i, wanted, 0, wanted.length())) {
                return i;
            }
        }
        return -1;
    }

    /** indexOfFrom with default arguments: bit 0 of mask starts at 0, ignoreCase is false. */
    public static int indexOf(CharSequence text, String wanted, int start, int mask) {
        return indexOfFrom(text, wanted, (mask & 1) != 0 ? 0 : start, false);
    }

    /** The text's value as a long, or null when it is no long. */
    public static Long toLongOrNull(String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
