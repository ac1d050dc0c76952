package text;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.ranges.IntRange;

/**
 * Stand-in for the Kotlin standard library's iterator over the ranges between delimiters. An
 * empty delimiter matches at every position, so "ab" gives the ranges of "", "a", "b" and "".
 */
public final class DelimitedRangesIterator implements Iterator<IntRange> {
    private final DelimitedRanges ranges;
    private int start;
    private int searchFrom;
    private boolean done;

    public DelimitedRangesIterator(DelimitedRanges ranges) {
        this.ranges = ranges;
    }

    @Override
    public boolean hasNext() {
        return !done;
    }

    @Override
    public IntRange next() {
        if (done) {
            throw new NoSuchElementException();
        }
        int length = ranges.text.length();
        int[] match = searchFrom > length ? null : ranges.matcher.find(ranges.text, searchFrom);
        if (match == null) {
            // The rest of the text after the last delimiter.
            done = true;
            return new IntRange(start, length - 1);
        }
        IntRange range = new IntRange(start, match[0] - 1);
        start = match[0] + match[1];
        // An empty match moves on by one, so it is not found at the same place again.
        searchFrom = start + (match[1] == 0 ? 1 : 0);
        return range;
    }
}
