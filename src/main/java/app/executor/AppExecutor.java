package app.executor;

import java.util.concurrent.Executors;

/**
 * For any kind other than 1, delegate is a nested AppExecutor built with kind 1, so nesting is
 * only one level deep.
 */
public final class AppExecutor {
    public static volatile AppExecutor instance;

    // A plain lock object for kind 1, otherwise a nested AppExecutor of kind 1.
    public final Object delegate;

    public AppExecutor(int kind) {
        switch (kind) {
            case 1:
                delegate = new Object();
                Executors.newFixedThreadPool(4, new PoolThreadFactory());
                return;
            default:
                delegate = new AppExecutor(1);
                return;
        }
    }
}
