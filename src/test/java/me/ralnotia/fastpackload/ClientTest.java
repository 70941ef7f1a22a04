/*
 * Tests client start-up and config loading against the real config file in the loader's config
 * directory. The first test runs client initialisation on a thread named like the game's render
 * thread, walks it down a chain of calls that keeps changing its stack, then parks it on a latch
 * and polls the shared log until a freeze report appears. The second test writes the file as
 * missing, empty, unreadable and partial, reloading the config after each write.
 */
package me.ralnotia.fastpackload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import me.ralnotia.fastpackload.client.FastPackLoadClient;
import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientTest {
    /**
     * The tests write this file directly and read back what each config reload rewrote into it.
     */
    private static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("fastpackload.json");

    @BeforeEach
    void defaults() throws Exception {
        Tests.defaults();
    }

    private static FastPackLoadConfig reload() throws ReflectiveOperationException {
        Tests.reloadConfig();
        return FastPackLoadConfig.get();
    }

    /** Moves on every few milliseconds, one frame deeper each time, then waits without a timeout. */
    private static void move(int depth, int[] loggedBeforeStuck, CountDownLatch stuck) throws InterruptedException {
        // Each level spins for 5 ms rather than sleeping, so the thread stays RUNNABLE and its
        // stack differs at every watchdog sample, which comes every 62 ms at a 250 ms threshold.
        long until = System.nanoTime() + 5_000_000L;
        while (System.nanoTime() < until) {
            Thread.onSpinWait();
        }
        if (depth < 60) {
            move(depth + 1, loggedBeforeStuck, stuck);
            return;
        }
        // Records how much had been logged before parking, so the test can check that no freeze
        // was reported while the thread was still moving.
        loggedBeforeStuck[0] = Tests.logged().length();
        // A wait with no timeout leaves the thread WAITING, not TIMED_WAITING, so the watchdog
        // counts the unchanged stack as a freeze.
        stuck.await();
    }

    @Test
    void clientStartRewritesTheConfigLogsItsStrategiesAndWatchesItsThread() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        // A short threshold lets the freeze be reported well within the polling deadline; the
        // other keys are left out for the rewrite to fill in.
        Files.writeString(CONFIG, "{\"watchdogThresholdMs\": 250}");
        Tests.reloadConfig();
        CountDownLatch stuck = new CountDownLatch(1);
        int[] loggedBeforeStuck = {-1};
        String log = Tests.log(() -> {
            Thread render = new Thread(() -> {
                new FastPackLoadClient().onInitializeClient();
                try {
                    move(0, loggedBeforeStuck, stuck);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }, "Render thread");
            render.start();
            // Polls for up to 20 seconds, then releases the latch whether or not a report
            // appeared, so the render thread ends and join returns.
            for (long deadline = System.nanoTime() + 20_000_000_000L; System.nanoTime() < deadline && !Tests.logged().contains("has not moved"); ) {
                Thread.sleep(10);
            }
            stuck.countDown();
            render.join();
        });
        assertTrue(log.contains("[FastPackLoad] parallel discovery: true ("), log);
        assertTrue(log.contains("Render thread 'Render thread' has not moved for") && log.contains("CountDownLatch.await"), log);
        // Everything logged while the thread was still moving must be free of freeze reports.
        assertFalse(log.substring(0, loggedBeforeStuck[0]).contains("has not moved"), log);
        String written = Files.readString(CONFIG);
        // The rewrite keeps the user's value and adds defaults for the keys that were absent.
        assertTrue(written.contains("\"watchdogThresholdMs\": 250") && written.contains("\"skipLoadingScreenFade\": true"), written);
    }

    @Test
    void missingEmptyAndBrokenConfigsGiveDefaults() throws Exception {
        Files.deleteIfExists(CONFIG);
        assertTrue(reload().renderThreadWatchdog);
        assertTrue(Files.readString(CONFIG).contains("\"prepareSampleIntervalMs\": 25"));

        Files.writeString(CONFIG, "");
        // An empty file gives the default threshold of 2000.
        assertEquals(2000, reload().watchdogThresholdMs);
        // A bad byte past the reader's first buffer fails the read after parsing.
        byte[] broken = ("{\"watchdogThresholdMs\": 1}" + " ".repeat(9000) + "?").getBytes();
        broken[broken.length - 1] = (byte) 0xFF;
        Files.write(CONFIG, broken);
        // The bad byte leaves the threshold at its default rather than the 1 that was parsed, and
        // the file stays byte for byte as written, not overwritten.
        assertEquals(2000, reload().watchdogThresholdMs);
        assertArrayEquals(broken, Files.readAllBytes(CONFIG));

        Files.writeString(CONFIG, "{\"profilePrepareStage\": true}");
        // Turning on the prepare-stage sampler makes profileReloads read true, yet the rewritten
        // file does not store it as true.
        assertTrue(reload().profileReloads);
        assertFalse(Files.readString(CONFIG).contains("\"profileReloads\": true"));
    }
}
