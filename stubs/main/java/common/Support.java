package common;

import java.util.Collections;
import java.util.List;

/** Stand-in for a renamed Kotlin standard-library base class and its list helper, written with the JDK. */
public class Support {
    public Support() {
    }

    /** An immutable list that holds the one item. */
    public static <T> List<T> singleItemList(T item) {
        return Collections.singletonList(item);
    }
}
