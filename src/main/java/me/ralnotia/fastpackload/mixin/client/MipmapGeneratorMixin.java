/*
 * Computes alpha-test coverage for RGBA images off a per-thread int array instead of running the
 * vanilla method. The image's native pixels are bulk-copied into the array and passed to
 * AlphaCoverage. A disabled flag, a non-RGBA format, an empty image or a runtime failure all
 * return without a value, so vanilla computes the coverage.
 */
package me.ralnotia.fastpackload.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;

import me.ralnotia.fastpackload.AlphaCoverage;
import me.ralnotia.fastpackload.FastPackLoad;
import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.client.renderer.texture.MipmapGenerator;

import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fast alpha-test coverage: for RGBA images the pixels are copied into a
 * per-thread {@code int[]} buffer and the coverage is computed by
 * {@link AlphaCoverage}; anything else, or a failure, is left to vanilla.
 */
@Mixin(MipmapGenerator.class)
public class MipmapGeneratorMixin {
    /**
     * Each thread keeps one buffer that only grows. It starts empty and is replaced the first time
     * an image needs more room.
     */
    private static final ThreadLocal<int[]> FASTPACKLOAD$BUFFER = ThreadLocal.withInitial(() -> new int[0]);

    @Inject(method = "alphaTestCoverage", at = @At("HEAD"), cancellable = true)
    private static void fastpackload$alphaTestCoverage(NativeImage image, float alphaRef, float alphaScale,
                                                       CallbackInfoReturnable<Float> cir) {
        if (!FastPackLoadConfig.get().fastAlphaCoverage) {
            return;
        }
        if (image.format() != NativeImage.Format.RGBA) {
            return; // other formats stay vanilla
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // Zero-sized images are left to vanilla, which avoids a zero-length copy and computation.
        if (width <= 0 || height <= 0) {
            return;
        }
        float coverage;
        try {
            // The buffer needs one int per pixel, so a 16x16 image needs 256; a larger buffer left
            // over from an earlier image is reused, and only its first size entries are filled.
            int size = width * height;
            int[] pixels = FASTPACKLOAD$BUFFER.get();
            if (pixels.length < size) {
                pixels = new int[size];
                FASTPACKLOAD$BUFFER.set(pixels);
            }
            // Views the image's native memory as size ints, one per RGBA pixel, and copies them to
            // the start of the buffer.
            MemoryUtil.memIntBuffer(image.getPointer(), size).get(pixels, 0, size);
            coverage = AlphaCoverage.of(pixels, width, height, alphaRef, alphaScale);
        } catch (RuntimeException e) {
            // Returning without setting a value lets the vanilla method compute the coverage.
            FastPackLoad.LOGGER.debug("[FastPackLoad] Falling back to vanilla alpha coverage", e);
            return; // let vanilla compute it
        }
        cir.setReturnValue(coverage);
    }
}
