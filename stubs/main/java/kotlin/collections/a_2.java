package kotlin.collections;

/** Stand-in for Kotlin's renamed joinToString with default arguments, written with the JDK. */
public final class a_2 {
    private a_2() {
    }

    /**
     * Joins the items' strings. Bit 0 of mask gives the separator its default ", ", bit 1 the
     * prefix and bit 2 the postfix theirs (""); x, bit 3, is never given a value here.
     */
    public static String G(Iterable<?> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Object x, int mask) {
        CharSequence between = (mask & 1) != 0 ? ", " : separator;
        StringBuilder joined = new StringBuilder((mask & 2) != 0 ? "" : prefix);
        int count = 0;
        for (Object item : items) {
            if (count++ > 0) {
                joined.append(between);
            }
            joined.append(item);
        }
        return joined.append((mask & 4) != 0 ? "" : postfix).toString();
    }
}
