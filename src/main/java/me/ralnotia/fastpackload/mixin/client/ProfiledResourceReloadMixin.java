/*
 * At the end of a profiled reload, logs this mod's own summary of the listener states when
 * profiling is on and returns the summaries unchanged, which skips the original finish. The
 * prepare sampler is stopped in either case.
 */
package me.ralnotia.fastpackload.mixin.client;

import java.util.List;

import me.ralnotia.fastpackload.PrepareSampler;
import me.ralnotia.fastpackload.ReloadStats;
import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.server.packs.resources.ProfiledReloadInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ProfiledReloadInstance.class)
public abstract class ProfiledResourceReloadMixin {
	@Inject(method = "finish", at = @At("HEAD"), cancellable = true)
	private void fastpackload$summarise(List<ProfiledReloadInstance.State> summaries, CallbackInfoReturnable<List<ProfiledReloadInstance.State>> cir) {
		if (FastPackLoadConfig.get().shouldProfileReloads()) {
			ReloadStats.logSummary(summaries);
			// Our summary replaces vanilla's.
			cir.setReturnValue(summaries);
		}
		// Outside the profiling check, so the sampler is stopped at the end of every reload,
		// profiled or not.
		PrepareSampler.stop();
	}
}
