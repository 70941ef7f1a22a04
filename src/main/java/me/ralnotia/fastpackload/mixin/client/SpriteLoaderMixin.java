/*
 * Spreads mipmap generation for an atlas's sprites across worker threads by wrapping the forEach
 * call inside the stitch lambda.
 */
package me.ralnotia.fastpackload.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Collection;
import java.util.function.Consumer;

import me.ralnotia.fastpackload.PackWorkers;
import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SpriteLoader.class)
public abstract class SpriteLoaderMixin {
	@WrapOperation(method = "lambda$stitch$2", at = @At(value = "INVOKE", target = "Ljava/util/Collection;forEach(Ljava/util/function/Consumer;)V"))
	private static void fastpackload$parallelMipmaps(Collection<TextureAtlasSprite> sprites, Consumer<? super TextureAtlasSprite> generateMipmaps, Operation<Void> original) {
		final FastPackLoadConfig config = FastPackLoadConfig.get();
		// A disabled setting or fewer than two sprites keeps the original serial forEach.
		if (!config.parallelMipmapGeneration || sprites.size() < 2) {
			original.call(sprites, generateMipmaps);
			return;
		}

		// PackWorkers.forEach receives the sprites, the original consumer and the effective CPU
		// thread count in place of the serial loop, so the consumer may be called from several
		// threads.
		PackWorkers.forEach(sprites, generateMipmaps, config.effectiveCpuThreads());
	}
}
