/*
 * Makes the loading overlay report that it is ready to fade out at once when skipLoadingScreenFade
 * is on; otherwise the original check runs unchanged.
 */
package me.ralnotia.fastpackload.mixin.client;

import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.client.gui.screens.LoadingOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LoadingOverlay.class)
public abstract class SplashOverlayMixin {
	@Inject(method = "isReadyToFadeOut", at = @At("HEAD"), cancellable = true)
	private void fastpackload$skipGracePeriod(CallbackInfoReturnable<Boolean> cir) {
		if (FastPackLoadConfig.get().skipLoadingScreenFade) {
			cir.setReturnValue(true);
		}
	}
}
