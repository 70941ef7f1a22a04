package me.ralnotia.fastpackload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Single shared pool of worker threads, reused across calls.
 */
public final class PackWorkers {
    /**
     * Volatile is required for the double-checked creation in get to publish a fully built pool.
     */
    private static volatile ThreadPoolExecutor pool;

    private PackWorkers() {}

    /**
     * Returns the shared pool, creating it with {@code threads} threads if absent or shut down. The pool
     * grows to {@code threads} if it is smaller but never shrinks. Idle threads time out.
     */
    public static ExecutorService get(int threads) {
        ThreadPoolExecutor local = pool;
        if (local == null || local.isShutdown()) {
            synchronized (PackWorkers.class) {
                local = pool;
                // Rechecked under the lock since another thread may have created the pool
                // meanwhile.
                if (local == null || local.isShutdown()) {
                    return pool = create(threads);
                }
            }
        }
        if (local.getCorePoolSize() < threads) {
            synchronized (PackWorkers.class) {
                if (local.getCorePoolSize() < threads) {
                    // Maximum is raised before core because setting a core size above the maximum
                    // throws IllegalArgumentException.
                    local.setMaximumPoolSize(threads);
                    local.setCorePoolSize(threads);
                }
            }
        }
        return local;
    }

    /**
     * Parallel forEach. The calling thread takes part in the work; items are handed out through an
     * atomic counter to up to {@code threads} workers.
     * <p>
     * A failing item doesn't cancel the others. The first exception is rethrown once all workers are done.
     */
    public static <T> void forEach(Collection<T> items, Consumer<? super T> action, int threads) {
        // Copied for index access by the workers.
        List<T> list = new ArrayList<>(items);
        int size = list.size();
        // Never more workers than items; zero or one item runs on the caller.
        int workers = Math.min(threads, size);
        if (workers <= 1) {
            list.forEach(action);
            return;
        }
        AtomicInteger cursor = new AtomicInteger();
        AtomicReference<Throwable> failures = new AtomicReference<>();
        Runnable worker = () -> {
            int i;
            // getAndIncrement hands each index to exactly one worker.
            while ((i = cursor.getAndIncrement()) < size) {
                try {
                    action.accept(list.get(i));
                } catch (Throwable t) {
                    // A failing item doesn't end its worker, so the items after it still run.
                    failures.compareAndSet(null, t);
                }
            }
        };
        // One fewer than workers because the calling thread is also a worker.
        List<Future<?>> futures = new ArrayList<>(workers - 1);
        try {
            ExecutorService executor = get(threads);
            for (int i = 0; i < workers - 1; i++) {
                futures.add(executor.submit(worker));
            }
        } catch (Throwable throwable) {
            FastPackLoad.LOGGER.warn("[FastPackLoad] Falling back to sequential work", throwable);
            // the calling thread takes whatever items the already submitted workers don't
            worker.run();
            await(futures, failures);
            return;
        }
        // The caller keeps working even when pool threads are busy, so progress never depends on
        // the pool.
        worker.run();
        await(futures, failures);
    }

    private static void await(List<Future<?>> futures, AtomicReference<Throwable> failures) {
        boolean interrupted = false;
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (CancellationException cancelled) {
                // ignored
            } catch (InterruptedException e) {
                // The flag is restored after the loop so the remaining futures are still awaited.
                interrupted = true;
            } catch (ExecutionException e) {
                failures.compareAndSet(null, e.getCause());
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        Throwable failure = failures.get();
        // a sequential forEach would have thrown the same exception
        if (failure instanceof RuntimeException runtime) throw runtime;
        if (failure instanceof Error error) throw error;
        // Any other checked cause is wrapped.
        if (failure != null) throw new RuntimeException(failure);
    }

    private static ThreadPoolExecutor create(int threads) {
        AtomicInteger counter = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                threads, threads,
                30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                runnable -> {
                    Thread thread = new Thread(runnable, "FastPackLoad Discovery #" + counter.incrementAndGet());
                    // Daemon threads don't keep the JVM alive.
                    thread.setDaemon(true);
                    thread.setPriority(Thread.NORM_PRIORITY - 1); // slightly below normal priority
                    return thread;
                }
        );
        // Idle threads exit after 30 seconds, including core ones.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
