// Stand-in for the Kingdee Cosmic platform: the thread pools; a task run once runs in-process to its end.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    public static Future<?> executeOnceIncludeRequestContext(String name, Runnable task) {
        return executeOnce(name, task);
    }

    /** Runs a task once; the stand-in runs it in-process to its end. Its exception is logged and stays in its Future. */
    public static Future<?> executeOnce(String name, Runnable task) {
        FutureTask<Object> future = new FutureTask<Object>(task, null) {
            @Override
            protected void setException(Throwable error) {
                LOG.error(name, error);
                super.setException(error);
            }
        };
        // Runs on the caller's thread before returning, where a real pool runs it elsewhere later.
        future.run();
        return future;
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
