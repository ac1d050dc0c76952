package text;

import java.util.Iterator;

import kotlin.ranges.IntRange;
import kotlin.sequences.Sequence;

/**
 * Stand-in for the Kotlin standard library's sequence of the ranges between a text's delimiters,
 * which is not public there.
 */
public final class DelimitedRanges implements Sequence<IntRange> {
    public final CharSequence text;
    public final DelimiterMatcher matcher;

    /**
     * Unlike Kotlin's, this takes no start index or limit: it always starts at 0 and splits
     * without limit.
     */
    public DelimitedRanges(CharSequence text, DelimiterMatcher matcher) {
        this.text = text;
        this.matcher = matcher;
    }

    @Override
    public Iterator<IntRange> iterator() {
        return new DelimitedRangesIterator(this);
    }
}
