/*
 * Breaks down where an atlas upload spends its time when reload profiling is enabled. The HEAD
 * hook reads the setting once and zeroes static accumulators. Three wrappers, around clearing old
 * texture data, each sprite UBO upload and the initial GL upload, add their elapsed nanoseconds.
 * The TAIL hook logs the totals in milliseconds with this atlas's location. The accumulators are
 * static and shared by all atlases, so each breakdown holds only while one upload runs from head
 * to tail before the next begins.
 */
package me.ralnotia.fastpackload.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.nio.ByteBuffer;

import me.ralnotia.fastpackload.FastPackLoad;
import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TextureAtlas.class)
public abstract class TextureAtlasMixin {
	@Shadow
	@Final
	private Identifier location;

	/**
	 * Snapshot of the profiling setting for the current upload, so all wrappers and the report
	 * agree even if the setting changes mid-upload.
	 */
	private static boolean fastpackload$timing;
	private static long fastpackload$clearNanos;
	private static long fastpackload$uboNanos;
	private static long fastpackload$uploadNanos;
	/**
	 * Counts uploadSpriteUbo calls in the current upload; the log line reports this count as
	 * animated sprites.
	 */
	private static int fastpackload$uboSprites;

	// Time each step of upload() so the report shows where the atlas upload spends its time.
	@Inject(method = "upload", at = @At("HEAD"))
	private void fastpackload$resetBreakdown(CallbackInfo ci) {
		fastpackload$timing = FastPackLoadConfig.get().shouldProfileReloads();
		fastpackload$clearNanos = 0;
		fastpackload$uboNanos = 0;
		fastpackload$uploadNanos = 0;
		fastpackload$uboSprites = 0;
	}

	@WrapOperation(method = "upload", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/texture/TextureAtlas;clearTextureData()V"))
	private void fastpackload$timeClear(TextureAtlas atlas, Operation<Void> original) {
		// When not timing, the original call runs with no clock reads.
		if (!fastpackload$timing) {
			original.call(atlas);
			return;
		}
		long started = System.nanoTime();
		original.call(atlas);
		fastpackload$clearNanos += System.nanoTime() - started;
	}

	@WrapOperation(method = "upload", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/texture/TextureAtlasSprite;uploadSpriteUbo(Ljava/nio/ByteBuffer;IIIII)V"))
	private void fastpackload$timeUbo(TextureAtlasSprite sprite, ByteBuffer buffer, int startOffset, int maxMipLevel, int atlasWidth, int atlasHeight, int spriteUboSize, Operation<Void> original) {
		if (!fastpackload$timing) {
			original.call(sprite, buffer, startOffset, maxMipLevel, atlasWidth, atlasHeight, spriteUboSize);
			return;
		}
		long started = System.nanoTime();
		original.call(sprite, buffer, startOffset, maxMipLevel, atlasWidth, atlasHeight, spriteUboSize);
		// Summed over every sprite. Example: 40 calls of 0.05 ms each add 2,000,000 ns, which is
		// reported as 2 ms.
		fastpackload$uboNanos += System.nanoTime() - started;
		fastpackload$uboSprites++;
	}

	@WrapOperation(method = "upload", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/texture/TextureAtlas;uploadInitialContents()V"))
	private void fastpackload$timeUpload(TextureAtlas atlas, Operation<Void> original) {
		if (!fastpackload$timing) {
			original.call(atlas);
			return;
		}
		long started = System.nanoTime();
		original.call(atlas);
		fastpackload$uploadNanos += System.nanoTime() - started;
	}

	@Inject(method = "upload", at = @At("TAIL"))
	private void fastpackload$reportBreakdown(CallbackInfo ci) {
		if (!fastpackload$timing) {
			return;
		}
		// Integer division truncates, so any step under one millisecond shows as 0.
		FastPackLoad.LOGGER.info("[FastPackLoad]   atlas {}: free previous {} ms, sprite UBOs {} ms ({} animated), GL upload {} ms", this.location, fastpackload$clearNanos / 1_000_000, fastpackload$uboNanos / 1_000_000, fastpackload$uboSprites, fastpackload$uploadNanos / 1_000_000);
	}
}
