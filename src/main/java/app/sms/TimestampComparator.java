package app.sms;

import java.util.Comparator;

import kotlin.text.StringsKt;

public final class TimestampComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        // A null argument throws NullPointerException. Text that does not parse as a long counts
        // as 0, so "abc" sorts the same as "0".
        String firstText = (String) first;
        Long firstParsed = StringsKt.toLongOrNull(firstText);
        long firstValue = firstParsed != null ? firstParsed.longValue() : 0L;
        String secondText = (String) second;
        Long secondParsed = StringsKt.toLongOrNull(secondText);
        long secondValue = secondParsed != null ? secondParsed.longValue() : 0L;
        if (firstValue == secondValue) {
            return 0;
        }
        return Long.valueOf(firstValue).compareTo(Long.valueOf(secondValue));
    }
}
