package maps;

import java.util.LinkedHashMap;
import java.util.Map;

import tuple.ValuePair;

/** Stand-in for Kotlin's renamed mapOf, written with the JDK. */
public final class MapFactory {
    private MapFactory() {
    }

    /** A map of the pairs that keeps their order; a later pair with the same key wins. */
    public static Map<Object, Object> mapOf(ValuePair[] pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (ValuePair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
