package me.ralnotia.fastpackload;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Samples what the game's background pool ("Worker-Main-..." threads, which run the prepare stage of a
 * reload) is doing: every interval, the top frame of each of those threads that is RUNNABLE.
 */
public final class PrepareSampler {
    private static final String WORKER_PREFIX = "Worker-Main-";
    private static Thread sampler;
    private static Map<String, Integer> frames;

    private PrepareSampler() {}

    /** Starts the one sampler thread; does nothing while one is running. */
    public static synchronized void start(long intervalMs) {
        if (sampler != null) {
            return;
        }
        Map<String, Integer> counts = new HashMap<>();
        Thread thread = new Thread(() -> sample(counts, Math.max(1, intervalMs)), "FastPackLoad Prepare Sampler");
        thread.setDaemon(true);
        sampler = thread;
        frames = counts;
        thread.start();
    }

    private static void sample(Map<String, Integer> counts, long intervalMs) {
        while (!Thread.currentThread().isInterrupted()) {
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                StackTraceElement[] stack = entry.getValue();
                if (entry.getKey().getName().startsWith(WORKER_PREFIX) && entry.getKey().getState() == Thread.State.RUNNABLE && stack.length > 0) {
                    counts.merge(stack[0].getClassName() + "." + stack[0].getMethodName(), 1, Integer::sum);
                }
            }
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Ends the sampler and logs the sample count and the ten most frequent frames; nothing when none runs. */
    public static void stop() {
        Thread thread;
        Map<String, Integer> counts;
        synchronized (PrepareSampler.class) {
            thread = sampler;
            counts = frames;
            sampler = null;
            frames = null;
        }
        if (thread == null) {
            return;
        }
        thread.interrupt();
        try {
            // Joined so that the counts, written only by the sampler, are complete and visible here.
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        int samples = counts.values().stream().mapToInt(Integer::intValue).sum();
        StringBuilder report = new StringBuilder();
        counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(10)
                .forEach(entry -> report.append(String.format(Locale.ROOT, "%n  %5d (%4.1f%%) %s",
                        entry.getValue(), 100.0 * entry.getValue() / samples, entry.getKey())));
        FastPackLoad.LOGGER.info("[FastPackLoad] Prepare stage: {} sample(s) of the background pool, most frequent frames:{}", samples, report);
    }
}
