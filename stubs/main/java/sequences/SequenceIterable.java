package sequences;

import java.util.Iterator;

import ranges.IndexRange;
import text.DelimitedRanges;
import text.DelimitedRangesIterator;

/** Stand-in for Kotlin's renamed Sequence.asIterable over the ranges between delimiters. */
public final class SequenceIterable implements Iterable<IndexRange> {
    public final DelimitedRanges ranges;

    public SequenceIterable(DelimitedRanges ranges) {
        this.ranges = ranges;
    }

    @Override
    public Iterator<IndexRange> iterator() {
        return new DelimitedRangesIterator(ranges);
    }
}
