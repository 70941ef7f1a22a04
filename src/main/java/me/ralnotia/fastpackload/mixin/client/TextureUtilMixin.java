/*
 * Replaces solidify for RGBA images with a Java pass. The native pixels are copied into an int
 * array, Solidify.apply runs on that array, the array is written back, and the original method is
 * cancelled. Any other format, an empty image or a runtime error leaves the original method to
 * run.
 */
package me.ralnotia.fastpackload.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import me.ralnotia.fastpackload.FastPackLoad;
import me.ralnotia.fastpackload.Solidify;
import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TextureUtil.class)
public class TextureUtilMixin {
	@Inject(method = "solidify", at = @At("HEAD"), cancellable = true)
	private static void fastpackload$solidify(NativeImage image, CallbackInfo ci) {
		if (!FastPackLoadConfig.get().fastSolidify) {
			return;
		}

		// Only RGBA images are handled; anything else keeps vanilla's behaviour.
		if (image.format() != NativeImage.Format.RGBA) {
			return;
		}

		final int width = image.getWidth();
		final int height = image.getHeight();
		if (width <= 0 || height <= 0) {
			return;
		}

		// On failure, fall back to vanilla.
		final int[] pixels = new int[width * height];
		try {
			MemoryUtil.memIntBuffer(image.getPointer(), pixels.length).get(pixels);
			Solidify.apply(pixels, width, height);
			MemoryUtil.memIntBuffer(image.getPointer(), pixels.length).put(pixels);
		} catch (RuntimeException e) {
			FastPackLoad.LOGGER.debug("[FastPackLoad] Falling back to vanilla solidify", e);
			return;
		}

		// Reached only when the copy, the pass and the write-back all returned normally.
		ci.cancel();
	}
}
