/*
 * When font filters are enabled, replaces FontSet's provider selection with a parallel resolver.
 * The resolver works out the providers for the active filters and a map from width to glyphs. That
 * map is copied into the set's field, and the providers are returned without the vanilla body
 * running.
 */
package me.ralnotia.fastpackload.mixin.client;

import com.mojang.blaze3d.font.GlyphProvider;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;
import java.util.Set;

import me.ralnotia.fastpackload.FontFilterResolver;
import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.client.gui.font.FontOption;
import net.minecraft.client.gui.font.FontSet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Parallel font filters: replaces {@link FontSet}'s {@code selectProviders} with
 * {@link FontFilterResolver}, filling {@code glyphsByWidth} from its result.
 */
@Mixin(FontSet.class)
public abstract class FontStorageMixin {
    @Shadow @Final private Int2ObjectMap<IntList> glyphsByWidth;

    /**
     * With the flag off, this returns before setting a value, so the vanilla method runs.
     */
    @Inject(method = "selectProviders", at = @At("HEAD"), cancellable = true)
    private void fastpackload$applyFiltersInParallel(List<GlyphProvider.Conditional> allFonts,
                                                     Set<FontOption> activeFilters,
                                                     CallbackInfoReturnable<List<GlyphProvider>> cir) {
        FastPackLoadConfig config = FastPackLoadConfig.get();
        if (!config.parallelFontFilters) {
            return;
        }
        // The thread count is discoveryThreads when it is above zero; otherwise it is the
        // available processors minus one, with a floor of 2, so 8 cores give 7.
        FontFilterResolver.Result result = FontFilterResolver.resolve(allFonts, activeFilters, config.effectiveCpuThreads());
        // putAll merges into the existing map, so a width that is already present has its list
        // replaced, not appended to.
        glyphsByWidth.putAll(result.charactersByWidth());
        cir.setReturnValue(result.fonts());
    }
}
