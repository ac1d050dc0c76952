/*
 * Makes each pool thread as a daemon, so pool threads never keep the JVM running, and names them
 * app-executor-1, -2 and on from an atomic counter that stays unique under concurrent calls.
 */
package app.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes AppExecutor's pool threads: daemons, named for the pool. */
public final class PoolThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "app-executor-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
