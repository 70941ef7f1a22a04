/*
 * Replaces the folder pack scan with one that lists packs on the calling thread and then reads
 * each pack's metadata on a shared worker pool. The listing fills a list of PendingPack in listing
 * order. The metadata reads return results in that same order, with null marking a pack that could
 * not be read, and the adder receives only the non-null packs, still in order. With parallel
 * discovery off, the vanilla method runs unchanged.
 */
package me.ralnotia.fastpackload.mixin.client;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import me.ralnotia.fastpackload.FastPackLoad;
import me.ralnotia.fastpackload.PackWorkers;
import me.ralnotia.fastpackload.PendingPack;
import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.util.FileUtil;
import net.minecraft.world.level.validation.DirectoryValidator;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Parallel pack discovery: {@code FolderRepositorySource.loadPacks} reads
 * every pack's metadata one after another. This replicates the listing, reads
 * the metadata on a worker pool and hands the packs on in listing order.
 */
@Mixin(FolderRepositorySource.class)
public abstract class FileResourcePackProviderMixin {
    @Shadow @Final private Path folder;
    @Shadow @Final private PackType packType;
    @Shadow @Final private DirectoryValidator validator;
    @Shadow @Final private static PackSelectionConfig DISCOVERED_PACK_SELECTION_CONFIG;

    @Shadow
    private PackLocationInfo createDiscoveredFilePackInfo(Path path) { throw new AssertionError("mixin stub"); }

    /**
     * Injects at HEAD and cancels, so once the flag is on the vanilla body never runs, even when
     * listing fails.
     */
    @Inject(method = "loadPacks", at = @At("HEAD"), cancellable = true)
    private void fastpackload$registerInParallel(Consumer<Pack> profileAdder, CallbackInfo ci) {
        FastPackLoadConfig config = FastPackLoadConfig.get();
        if (!config.parallelPackDiscovery) {
            return; // vanilla path
        }
        long startNanos = System.nanoTime();
        List<PendingPack> pending = new ArrayList<>();
        try {
            FileUtil.createDirectoriesSafe(folder);
            // discoverPacks calls back once for each pack it finds; the location info is built
            // here on the calling thread, so only the metadata reads run in parallel.
            FolderRepositorySource.discoverPacks(folder, validator, (path, packFactory) ->
                pending.add(new PendingPack(createDiscoveredFilePackInfo(path), packFactory)));
        } catch (IOException e) {
            // A listing failure is logged instead of thrown, and any packs collected before the
            // failure are still read.
            FastPackLoad.LOGGER.warn("[FastPackLoad] Failed to list packs in {}", folder, e);
        }

        // The cancel comes after listing, so an empty or failed listing registers nothing rather
        // than handing over to vanilla.
        ci.cancel();
        if (pending.isEmpty()) {
            return;
        }
        // A single pack is read directly on this thread, which skips submitting it to the pool.
        List<Pack> profiles = pending.size() == 1
            ? Collections.singletonList(fastpackload$readMetadata(pending.getFirst()))
            : fastpackload$readMetadataInParallel(pending, config);
        // Counts only readable packs, so with one broken pack out of six the log reads 5 of 6.
        int registered = 0;
        for (Pack profile : profiles) {
            if (profile != null) {
                profileAdder.accept(profile);
                registered++;
            }
        }
        if (config.logTimings) {
            FastPackLoad.LOGGER.info("[FastPackLoad] Read {} of {} pack(s) in {} in {} ms",
                registered, pending.size(), folder, (System.nanoTime() - startNanos) / 1_000_000L);
        }
    }

    /** Submits in list order and collects in list order. */
    @Unique
    private List<Pack> fastpackload$readMetadataInParallel(List<PendingPack> pending, FastPackLoadConfig config) {
        List<Future<Pack>> futures = new ArrayList<>(pending.size());
        try {
            // Getting the pool and submitting the tasks share one try, so a failure at either step
            // leads to the sequential fallback below.
            ExecutorService pool = PackWorkers.get(config.effectiveDiscoveryThreads());
            for (PendingPack pack : pending) {
                futures.add(pool.submit(() -> fastpackload$readMetadata(pack)));
            }
        } catch (Throwable t) {
            // Tasks already submitted are cancelled without interrupting them, and the whole list
            // is read on this thread, which keeps the result order.
            FastPackLoad.LOGGER.warn("[FastPackLoad] Falling back to sequential pack discovery", t);
            futures.forEach(future -> future.cancel(false));
            return pending.stream().map(this::fastpackload$readMetadata).toList();
        }

        List<Pack> profiles = new ArrayList<>(pending.size());
        // Waits on the futures in submission order, so entry i of profiles always belongs to entry
        // i of pending.
        for (int i = 0; i < futures.size(); i++) {
            try {
                profiles.add(futures.get(i).get());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                futures.subList(i, futures.size()).forEach(future -> future.cancel(false)); // cancel never throws
                // read the remaining packs on this thread
                pending.subList(i, pending.size()).forEach(pack -> profiles.add(fastpackload$readMetadata(pack)));
                return profiles;
            } catch (ExecutionException e) {
                FastPackLoad.LOGGER.warn("[FastPackLoad] Skipping pack {}", pending.get(i).info().id(), e.getCause());
                profiles.add(null);
            }
        }
        return profiles;
    }

    /** Returns null when the pack cannot be read, so it is skipped. */
    @Unique
    private Pack fastpackload$readMetadata(PendingPack pack) {
        try {
            return Pack.readMetaAndCreate(pack.info(), pack.factory(), packType, DISCOVERED_PACK_SELECTION_CONFIG);
        } catch (Throwable t) {
            FastPackLoad.LOGGER.warn("[FastPackLoad] Skipping pack {}", pack.info().id(), t);
            return null;
        }
    }
}
