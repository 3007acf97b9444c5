/*
 * Keeps one executor for fire-and-forget work. Callers take it via getPool and submit tasks, and
 * Spring calls shutdown when the bean is destroyed.
 */
package kr.soltadex.wechat.service.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

/**
 * 共用线程池，供日志记录等不影响接口返回的异步任务使用。
 */
@Component
public class ThreadPoolUtil {

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    /**
     * Threads beyond the 4 core ones start only once the 1000-slot queue is full. For example,
     * with all threads busy, tasks 5 to 1004 queue, tasks 1005 to 1008 start threads 5 to 8, and
     * task 1009 runs on the submitting thread.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 8, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(1000), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "wechat-pool-" + threadNumber.getAndIncrement());
                    // Daemon threads do not keep the JVM alive, so tasks still queued at exit may
                    // never run.
                    thread.setDaemon(true);
                    return thread;
                }
            }, new ThreadPoolExecutor.CallerRunsPolicy());

    public ExecutorService getPool() {
        return pool;
    }

    @PreDestroy
    public void shutdown() {
        // After shutdown, CallerRunsPolicy drops rejected tasks instead of running them. This call
        // also does not wait for queued tasks to finish.
        pool.shutdown();
    }
}
