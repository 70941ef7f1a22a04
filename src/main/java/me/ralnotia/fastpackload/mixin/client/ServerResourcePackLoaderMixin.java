/*
 * Replaces the loading of server-requested packs when parallel discovery is on and two or more
 * packs are requested. A pending entry is built for each pack with an ID taken from the shadowed
 * serial counter, the metadata of all entries is read on a worker pool, and Pack objects are built
 * in the same order. If any metadata is null, the whole request yields null. If the work cannot be
 * submitted, metadata is read sequentially on the calling thread instead.
 */
package me.ralnotia.fastpackload.mixin.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import me.ralnotia.fastpackload.FastPackLoad;
import me.ralnotia.fastpackload.PackWorkers;
import me.ralnotia.fastpackload.PendingServerPack;
import me.ralnotia.fastpackload.ReloadStats;
import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.SharedConstants;
import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.client.resources.server.PackReloadConfig;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DownloadedPackSource.class)
public abstract class ServerResourcePackLoaderMixin {
	@Shadow
	@Final
	private static PackSelectionConfig DOWNLOADED_PACK_SELECTION;
	@Shadow
	@Final
	private static Component SERVER_NAME;
	@Shadow
	private PackSource packType;
	@Shadow
	private int packIdSerialNumber;

	@Inject(method = "loadRequestedPacks", at = @At("HEAD"), cancellable = true)
	private void fastpackload$toProfilesInParallel(final List<PackReloadConfig.IdAndPath> packs, final CallbackInfoReturnable<List<Pack>> cir) {
		final FastPackLoadConfig config = FastPackLoadConfig.get();
		// Returning without setting a value lets the original method run; this also covers a
		// single requested pack or none.
		if (!config.parallelPackDiscovery || packs.size() < 2) {
			return;
		}

		final long startedAt = System.nanoTime();
		final List<PendingServerPack> pending = new ArrayList<>(packs.size());

		// Pack IDs are assigned from the last requested pack to the first.
		for (int i = packs.size() - 1; i >= 0; i--) {
			final PackReloadConfig.IdAndPath packInfo = packs.get(i);
			// Example: counter 10 and pack id abc give server/0000000A/abc; the counter advances
			// once per pack.
			final String id = String.format(Locale.ROOT, "server/%08X/%s", this.packIdSerialNumber++, packInfo.id());
			final PackLocationInfo info = new PackLocationInfo(id, SERVER_NAME, this.packType, Optional.empty());
			// Filled in reverse order, so index 0 is the last requested pack; metadata and
			// profiles keep this order.
			pending.add(new PendingServerPack(info, new FilePackResources.FileResourcesSupplier(packInfo.path()), packInfo.path()));
		}

		final PackFormat version = SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES);
		final List<Pack.Metadata> metadata = this.fastpackload$readMetadata(pending, version, config);

		final List<Pack> profiles = new ArrayList<>(pending.size());
		for (int i = 0; i < pending.size(); i++) {
			final Pack.Metadata meta = metadata.get(i);
			// One unreadable pack makes the whole request return null, discarding profiles already
			// built; serial numbers used above stay consumed.
			if (meta == null) {
				FastPackLoad.LOGGER.warn("Invalid pack metadata in {}, ignoring all", pending.get(i).path());
				cir.setReturnValue(null);
				return;
			}
			final PendingServerPack pack = pending.get(i);
			profiles.add(new Pack(pack.info(), pack.factory(), meta, DOWNLOADED_PACK_SELECTION));
		}

		final long elapsedMs = (System.nanoTime() - startedAt) / 1_000_000;
		// Recorded even when logTimings is off; only the log line depends on that setting.
		ReloadStats.recordServerPackMetadata(elapsedMs);
		if (config.logTimings) {
			FastPackLoad.LOGGER.info("[FastPackLoad] Read metadata of {} server pack(s) in {} ms on thread '{}'", pending.size(), elapsedMs, Thread.currentThread().getName());
		}

		cir.setReturnValue(profiles);
	}

	@Unique
	private List<Pack.Metadata> fastpackload$readMetadata(final List<PendingServerPack> pending, final PackFormat version, final FastPackLoadConfig config) {
		final List<Future<Pack.Metadata>> futures = new ArrayList<>(pending.size());
		try {
			final ExecutorService pool = PackWorkers.get(config.effectiveDiscoveryThreads());
			for (final PendingServerPack pack : pending) {
				futures.add(pool.submit(() -> Pack.readPackMetadata(pack.info(), pack.factory(), version, PackType.CLIENT_RESOURCES)));
			}
		} catch (final Throwable t) {
			FastPackLoad.LOGGER.warn("[FastPackLoad] Falling back to sequential server pack metadata", t);
			futures.forEach(future -> future.cancel(false));
			return pending.stream().map(serverPack -> Pack.readPackMetadata(serverPack.info(), serverPack.factory(), version, PackType.CLIENT_RESOURCES)).toList();
		}

		final List<Pack.Metadata> metadata = new ArrayList<>(pending.size());
		for (int i = 0; i < futures.size(); i++) {
			try {
				metadata.add(futures.get(i).get());
			} catch (final InterruptedException e) {
				// The interrupt flag is restored, and packs from index i on are read on this
				// thread so the list still has one entry per pack.
				Thread.currentThread().interrupt();
				futures.subList(i, futures.size()).forEach(future -> future.cancel(false));
				pending.subList(i, pending.size()).forEach(serverPack -> metadata.add(Pack.readPackMetadata(serverPack.info(), serverPack.factory(), version, PackType.CLIENT_RESOURCES)));
				return metadata;
			} catch (final ExecutionException e) {
				FastPackLoad.LOGGER.warn("[FastPackLoad] Failed to read server pack {}", pending.get(i).path(), e.getCause());
				metadata.add(null);
			}
		}
		return metadata;
	}
}
