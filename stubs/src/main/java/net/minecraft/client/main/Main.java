package net.minecraft.client.main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.world.level.validation.DirectoryValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the game's client main: finds the game folder's packs, opens them all, runs one
 * resource reload (fonts, block atlas, models) under the loading overlay on this thread, then exits.
 */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    private Main() {}

    public static void main(String[] args) throws Exception {
        long started = System.nanoTime();
        Path gameDir = Path.of(".");
        // Only --gameDir is read here, while the game's main parses many more launch options.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        for (String folder : List.of("config", "mods", "resourcepacks", "downloads", "screenshots/debug")) {
            Files.createDirectories(gameDir.resolve(folder));
        }
        AtomicInteger workers = new AtomicInteger();
        ExecutorService background = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1), task -> {
            Thread thread = new Thread(task, "Worker-Main-" + workers.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        BlockingQueue<Runnable> mainTasks = new LinkedBlockingQueue<>();

        PackRepository repository = new PackRepository(
                new FolderRepositorySource(gameDir.resolve("resourcepacks"), PackType.CLIENT_RESOURCES, PackSource.DEFAULT, new DirectoryValidator()),
                new DownloadedPackSource(gameDir.resolve("downloads")));
        repository.reload();
        List<PackResources> packs = new ArrayList<>();
        for (Pack pack : repository.getAvailablePacks()) {
            LOGGER.info("Pack {}: {} ({})", packs.size() + 1, pack.getId(), pack.getMetadata().description());
            packs.add(pack.open());
        }
        try (ResourceManager manager = new ResourceManager(packs)) {
            SimpleReloadInstance reload = SimpleReloadInstance.create(manager, List.of(
                    new FontManager(),
                    new TextureAtlas(Identifier.parse("textures/atlas/blocks.png"), gameDir.resolve("screenshots/debug")),
                    new ModelManager(background)), background, mainTasks::add, LOGGER.isDebugEnabled());
            LoadingOverlay overlay = new LoadingOverlay(reload);
            while (!overlay.render()) {
                for (Runnable task = mainTasks.poll(16, TimeUnit.MILLISECONDS); task != null; task = mainTasks.poll()) {
                    task.run();
                }
            }
        } catch (Exception e) {
            LOGGER.error("Resource reload failed", e);
            System.exit(1);
        }
        LOGGER.info("Game loaded in {} ms", (System.nanoTime() - started) / 1_000_000L);
    }
}
