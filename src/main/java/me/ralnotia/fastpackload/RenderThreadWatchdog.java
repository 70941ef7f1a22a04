package me.ralnotia.fastpackload;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reports freezes of the render thread: its stack is sampled every quarter of the threshold, and a stack
 * that stays the same for the threshold while the thread is not in a timed wait is logged once, with
 * its frames, until the thread moves on.
 */
public final class RenderThreadWatchdog {
    private static final AtomicBoolean STARTED = new AtomicBoolean();

    private RenderThreadWatchdog() {}

    /** Starts the one watchdog; a second start is ignored. It ends when the watched thread dies. */
    public static void start(Thread thread, long thresholdMs) {
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        Thread watchdog = new Thread(() -> watch(thread, thresholdMs), "FastPackLoad Render Thread Watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    private static void watch(Thread thread, long thresholdMs) {
        StackTraceElement[] last = null;
        long since = System.nanoTime();
        boolean reported = false;
        while (thread.isAlive()) {
            try {
                Thread.sleep(Math.max(1, thresholdMs / 4));
            } catch (InterruptedException e) {
                return;
            }
            StackTraceElement[] stack = thread.getStackTrace();
            long now = System.nanoTime();
            if (!Arrays.equals(stack, last)) {
                last = stack;
                since = now;
                reported = false;
            } else if (thread.getState() == Thread.State.TIMED_WAITING) {
                // Waiting with a timeout, as between frames, is not a freeze.
                since = now;
            } else if (!reported && now - since >= thresholdMs * 1_000_000L) {
                reported = true;
                StringBuilder frames = new StringBuilder();
                for (StackTraceElement frame : stack) {
                    frames.append(System.lineSeparator()).append("\tat ").append(frame);
                }
                FastPackLoad.LOGGER.warn("[FastPackLoad] Render thread '{}' has not moved for {} ms:{}",
                        thread.getName(), (now - since) / 1_000_000L, frames);
            }
        }
    }
}
