// Stand-in for the Kingdee Cosmic platform: the thread pools; a task run once runs in-process to its end.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }

    /** Runs a task once; the stand-in runs it in-process to its end. */
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }

    public static ExecutorService newExecutorService(String name, int size) {
        return newCachedExecutorService(name, size, size);
    }

    /** A pool of daemon threads, so that a start ends when its script does. */
    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        return Executors.newFixedThreadPool(maxSize, r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }
}
