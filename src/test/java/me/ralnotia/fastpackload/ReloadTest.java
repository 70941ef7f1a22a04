/*
 * Checks reload profiling, the prepare-stage sampler, the loading overlay's fade and model baking,
 * driving SimpleReloadInstance by hand. The static reload helper, which PackDiscoveryTest also
 * uses, runs background work on a two-thread pool whose names start with Worker-Main-, the prefix
 * PrepareSampler watches, and runs main-thread tasks in a busy loop on the caller. Busy gives the
 * sampler a named frame to find, and models() builds a small zip of models, block states and items
 * and returns the log of a ModelManager reload.
 */
package me.ralnotia.fastpackload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleReloadInstance;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReloadTest {
    @TempDir
    Path dir;

    @BeforeEach
    void defaults() throws Exception {
        Tests.defaults();
    }

    /** Prepares by spinning for a while in its own method on the background pool. */
    static final class Busy implements PreparableReloadListener<Long> {
        @Override
        public Long prepare(ResourceManager manager) {
            // Busy-loops for 300 ms without sleeping, so the worker stays RUNNABLE and the sampler
            // keeps finding it inside spin.
            return spin();
        }

        static long spin() {
            long until = System.nanoTime() + 300_000_000L;
            long spins = 0;
            while (System.nanoTime() < until) {
                spins++;
            }
            return spins;
        }

        @Override
        public void apply(Long prepared, ResourceManager manager) {}
    }

    /** Runs a reload of the listeners as the game does, the main thread's tasks on this thread, until it is done. */
    static SimpleReloadInstance reload(ResourceManager manager, List<PreparableReloadListener<?>> listeners) {
        // The Worker-Main- prefix makes PrepareSampler sample these threads and no others.
        ExecutorService background = Executors.newFixedThreadPool(2, task -> new Thread(task, "Worker-Main-" + task.hashCode()));
        ConcurrentLinkedQueue<Runnable> main = new ConcurrentLinkedQueue<>();
        try {
            // false asks for no profiling; SimpleReloadInstanceMixin turns it to true at the start
            // of create when the profile settings ask for it.
            SimpleReloadInstance reload = SimpleReloadInstance.create(manager, listeners, background, main::add, false);
            // Main-thread tasks run only here, so without this loop the reload could never finish.
            while (!reload.isDone()) {
                Runnable task = main.poll();
                if (task != null) {
                    task.run();
                }
            }
            reload.checkExceptions();
            return reload;
        } finally {
            // Shut down in finally, so a failing reload does not leave the pool's threads running.
            background.shutdown();
        }
    }

    @Test
    void reloadSummaryReplacesTheGamesAndPrepareStageIsSampled() throws Exception {
        String quiet = Tests.log(() -> reload(new ResourceManager(List.of()), List.of(new Busy())));
        // With the defaults, neither this summary nor the game's own finish message is logged.
        assertFalse(quiet.contains("Reload summary") || quiet.contains("Resource reload finished"), quiet);

        FastPackLoadConfig.get().profileReloads = true;
        String profiled = Tests.log(() -> reload(new ResourceManager(List.of()), List.of(new Busy())));
        assertTrue(profiled.contains("[FastPackLoad] Reload summary, 1 listener(s)") && profiled.contains("Busy: prepare"), profiled);
        // Profiling alone logs the summary but no prepare-stage report; that needs
        // profilePrepareStage as well.
        assertFalse(profiled.contains("Resource reload finished") || profiled.contains("Prepare stage"), profiled);

        FastPackLoadConfig.get().profilePrepareStage = true;
        String sampled = Tests.log(() -> reload(new ResourceManager(List.of()), List.of(new Busy())));
        assertTrue(sampled.contains("[FastPackLoad] Prepare stage:") && sampled.contains("ReloadTest$Busy.spin"), sampled);
    }

    @Test
    void samplerReportsTheBackgroundPoolsFramesAndStopsOnlyWhatRuns() throws Exception {
        // Stopping when no sampler runs logs nothing.
        assertEquals("", Tests.log(PrepareSampler::stop));
        // Only the thread with the Worker-Main- prefix should be sampled; the other, named like
        // the render thread, spins in onSpinWait and must not show up.
        Thread worker = new Thread(Busy::spin, "Worker-Main-99");
        Thread other = new Thread(() -> {
            long until = System.nanoTime() + 300_000_000L;
            while (System.nanoTime() < until) {
                Thread.onSpinWait();
            }
        }, "Render thread");
        // A 5 ms interval gives about sixty samples over the 300 ms spin.
        PrepareSampler.start(5);
        worker.start();
        other.start();
        worker.join();
        other.join();
        String report = Tests.log(PrepareSampler::stop);
        // No lambda$ frame may appear, because only the other thread runs a lambda; the worker
        // runs spin directly.
        assertTrue(report.contains("ReloadTest$Busy.spin") && !report.contains("onSpinWait") && !report.contains("lambda$"), report);
    }

    @Test
    void loadingOverlayFadesOutAsSoonAsLoadingIsDone() throws Exception {
        for (boolean skip : new boolean[] {true, false}) {
            FastPackLoadConfig.get().skipLoadingScreenFade = skip;
            // The overlay gets a reload that has already finished, so the first render decides at
            // once whether it logs that it is fading out.
            LoadingOverlay overlay = new LoadingOverlay(reload(new ResourceManager(List.of()), List.of()));
            assertEquals(skip, Tests.log(overlay::render).contains("fading out"));
        }
    }

    private String models() throws Exception {
        // Models a and b both inherit from cube, three model files in all, while item c names a
        // model that does not exist.
        Map<String, String> entries = Map.of(
                "assets/t/models/block/cube.json", "{\"elements\": [{\"from\": [0, 0, 0], \"to\": [16, 16, 16], \"faces\": {"
                        + "\"up\": {\"texture\": \"#top\", \"tintindex\": 0}, \"down\": {\"texture\": \"#side\"}, \"north\": {\"texture\": \"#side\"}}}]}",
                "assets/t/models/block/a.json", "{\"parent\": \"t:block/cube\", \"textures\": {\"top\": \"t:block/a\", \"side\": \"#top\"}}",
                "assets/t/models/block/b.json", "{\"parent\": \"t:block/cube\", \"textures\": {\"top\": \"t:block/b\", \"side\": \"t:block/a\"}}",
                "assets/t/blockstates/a.json", "{\"variants\": {\"\": {\"model\": \"t:block/a\"}, \"lit=true\": [{\"model\": \"t:block/b\"}]}}",
                "assets/t/items/b.json", "{\"model\": {\"type\": \"minecraft:model\", \"model\": \"t:block/b\"}}",
                "assets/t/items/c.json", "{\"model\": {\"type\": \"minecraft:model\", \"model\": \"t:block/missing\"}}");
        ResourceManager manager = new ResourceManager(List.of(Tests.pack(Tests.zip(dir.resolve("models.zip"), false, entries))));
        // A separate pool handed to ModelManager, shut down after the reload along with the
        // resource manager.
        ExecutorService background = Executors.newFixedThreadPool(2);
        try {
            return Tests.log(() -> reload(manager, List.of(new ModelManager(background))));
        } finally {
            background.shutdown();
            manager.close();
        }
    }

    @Test
    void modelsInternLockFreeAsTheGameDoes() throws Exception {
        // The same expected line for both interner settings, so the lock-free path must intern the
        // same 8 vectors and 3 material infos.
        String baked = "Baked 2 model(s) of 3 read; the interner holds 8 distinct vector(s) and 3 material info(s)";
        String fast = models();
        assertTrue(fast.contains(baked), fast);
        // While this thread holds the interner's monitor, a worker interns only if it never takes it.
        Field field = ModelBakery.class.getDeclaredField("interner");
        field.setAccessible(true);
        Object interner = field.get(new ModelBakery(Map.of()));
        Method vector = interner.getClass().getMethod("vector", Vector3fc.class);
        vector.setAccessible(true);
        synchronized (interner) {
            // If vector took the interner's monitor, the pool task would block until this block
            // exits and get would time out after 5 seconds.
            assertNotNull(java.util.concurrent.ForkJoinPool.commonPool().submit(() -> vector.invoke(interner, new Vector3f())).get(5, TimeUnit.SECONDS));
        }
        // With the fast interner off, baking must still give the same counts.
        FastPackLoadConfig.get().fastModelInterner = false;
        assertTrue(models().contains(baked));
    }

    @Test
    void modelDependencyDiscoveryIsTimedWhenProfiling() throws Exception {
        // Without profiling, the serial stage is not timed.
        assertFalse(models().contains("dependency discovery"));
        FastPackLoadConfig.get().profileReloads = true;
        String log = models();
        // The timing line also reports the counts of models, block states and items read from the
        // pack.
        assertTrue(log.contains("serial stage 'dependency discovery' took") && log.contains("(3 models, 2 block states, 2 items)"), log);
    }
}
