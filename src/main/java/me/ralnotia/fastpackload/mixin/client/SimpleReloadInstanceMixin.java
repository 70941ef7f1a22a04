package me.ralnotia.fastpackload.mixin.client;

import me.ralnotia.fastpackload.PrepareSampler;
import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.server.packs.resources.SimpleReloadInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(SimpleReloadInstance.class)
public abstract class SimpleReloadInstanceMixin {
	/**
	 * The game profiles a reload only with debug logging; profileReloads turns it on, so that
	 * ProfiledResourceReloadMixin can log its summary, and profilePrepareStage starts the sampler
	 * that the summary stops.
	 */
	@ModifyVariable(method = "create", at = @At("HEAD"), argsOnly = true)
	private static boolean fastpackload$profile(boolean profiled) {
		FastPackLoadConfig config = FastPackLoadConfig.get();
		if (!config.shouldProfileReloads()) {
			return profiled;
		}
		if (config.profilePrepareStage) {
			PrepareSampler.start(config.prepareSampleIntervalMs);
		}
		return true;
	}
}
