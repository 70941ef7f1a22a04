/*
 * When the model interner flag is on, swaps the interner's vector and material lookups for two
 * concurrent maps. The first value offered for a given equality is stored, and every later equal
 * value is answered with that stored instance, without locking. The maps are instance fields, so
 * each interner keeps its own tables.
 */
package me.ralnotia.fastpackload.mixin.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lock-free model interner: {@code ModelBakery.InternerImpl}'s {@code vector()}
 * and {@code materialInfo()} intern through {@code ConcurrentHashMap.putIfAbsent},
 * returning the first instance seen for equal values.
 */
@Mixin(targets = "net.minecraft.client.resources.model.ModelBakery$InternerImpl")
public class ModelBakeryInternerMixin {
    @Unique
    private final Map<Vector3fc, Vector3fc> fastpackload$vectors = new ConcurrentHashMap<>(65536);
    @Unique
    private final Map<BakedQuad.MaterialInfo, BakedQuad.MaterialInfo> fastpackload$materials = new ConcurrentHashMap<>(4096);

    @Inject(method = "vector", at = @At("HEAD"), cancellable = true)
    private void fastpackload$vector(Vector3fc value, CallbackInfoReturnable<Vector3fc> cir) {
        if (!FastPackLoadConfig.get().fastModelInterner) {
            return;
        }
        // putIfAbsent returns the stored value when an equal key exists, or null after storing
        // this one, so two threads racing with equal vectors both receive the same instance.
        Vector3fc existing = this.fastpackload$vectors.putIfAbsent(value, value);
        cir.setReturnValue(existing != null ? existing : value);
    }

    @Inject(method = "materialInfo", at = @At("HEAD"), cancellable = true)
    private void fastpackload$materialInfo(BakedQuad.MaterialInfo value, CallbackInfoReturnable<BakedQuad.MaterialInfo> cir) {
        if (!FastPackLoadConfig.get().fastModelInterner) {
            return;
        }
        // Works the same way as the vector lookup, keyed on MaterialInfo equality.
        BakedQuad.MaterialInfo existing = this.fastpackload$materials.putIfAbsent(value, value);
        cir.setReturnValue(existing != null ? existing : value);
    }
}
