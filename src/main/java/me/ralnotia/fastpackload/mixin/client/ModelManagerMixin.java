/*
 * Times the model dependency discovery pass when reload profiling is enabled. The HEAD hook stores
 * a start time in a thread-local, and the RETURN hook reads it, clears it and logs the elapsed
 * milliseconds with the counts of models, block states and items. Both hooks run on the calling
 * thread, so the thread-local pairs each start with its own finish.
 */
package me.ralnotia.fastpackload.mixin.client;

import java.util.Map;

import me.ralnotia.fastpackload.FastPackLoad;
import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.client.resources.model.BlockStateModelLoader;
import net.minecraft.client.resources.model.ClientItemInfoLoader;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ModelManager.class)
public abstract class ModelManagerMixin {
	/**
	 * Start timestamp in nanoseconds for the current thread; null means profiling was off when
	 * discovery began.
	 */
	private static final ThreadLocal<Long> FASTPACKLOAD$STARTED = new ThreadLocal<>();

	/**
	 * Times the single-threaded dependency discovery pass over every unbaked model and item
	 * definition.
	 */
	@Inject(method = "discoverModelDependencies", at = @At("HEAD"))
	private static void fastpackload$discoveryStarted(Map<Identifier, UnbakedModel> allModels, BlockStateModelLoader.LoadedModels blockStateModels, ClientItemInfoLoader.LoadedClientInfos itemInfos, CallbackInfoReturnable<?> cir) {
		if (FastPackLoadConfig.get().shouldProfileReloads()) {
			FASTPACKLOAD$STARTED.set(System.nanoTime());
		}
	}

	@Inject(method = "discoverModelDependencies", at = @At("RETURN"))
	private static void fastpackload$discoveryFinished(Map<Identifier, UnbakedModel> allModels, BlockStateModelLoader.LoadedModels blockStateModels, ClientItemInfoLoader.LoadedClientInfos itemInfos, CallbackInfoReturnable<?> cir) {
		Long started = FASTPACKLOAD$STARTED.get();
		// A null start means profiling was disabled at HEAD, so nothing is logged even if the
		// setting changed in between.
		if (started == null) {
			return;
		}
		// Cleared before logging so that a later discovery on this thread with profiling off finds
		// null. Example: 5,000,000 ns elapsed is logged as 5 ms.
		FASTPACKLOAD$STARTED.remove();
		FastPackLoad.LOGGER.info("[FastPackLoad]   serial stage 'dependency discovery' took {} ms on one thread ({} models, {} block states, {} items)", (System.nanoTime() - started) / 1_000_000L, allModels.size(), blockStateModels.models().size(), itemInfos.contents().size());
	}
}
