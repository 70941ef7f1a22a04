/*
 * Measures how long the pack repository's reload takes. The start time is stored on the instance
 * at HEAD, and at RETURN the elapsed milliseconds are recorded and logged when timing logs are on.
 */
package me.ralnotia.fastpackload.mixin.client;

import me.ralnotia.fastpackload.FastPackLoad;
import me.ralnotia.fastpackload.ReloadStats;
import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.server.packs.repository.PackRepository;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PackRepository.class)
public abstract class ResourcePackManagerMixin {
	/**
	 * Start time in nanoseconds of the latest reload on this repository instance.
	 */
	@Unique
	private long fastpackload$scanStart;

	@Inject(method = "reload", at = @At("HEAD"))
	private void fastpackload$scanStart(CallbackInfo ci) {
		// Set on every call regardless of logTimings; only the RETURN hook checks that setting.
		fastpackload$scanStart = System.nanoTime();
	}

	@Inject(method = "reload", at = @At("RETURN"))
	private void fastpackload$scanEnd(CallbackInfo ci) {
		if (!FastPackLoadConfig.get().logTimings) {
			return;
		}
		long elapsedMs = (System.nanoTime() - fastpackload$scanStart) / 1_000_000;
		ReloadStats.recordScanPacks(elapsedMs);
		FastPackLoad.LOGGER.info("[FastPackLoad] scanPacks() took {} ms on thread '{}'", elapsedMs, Thread.currentThread().getName());
	}
}
