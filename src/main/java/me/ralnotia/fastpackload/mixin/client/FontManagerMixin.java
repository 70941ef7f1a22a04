package me.ralnotia.fastpackload.mixin.client;

import com.mojang.blaze3d.font.GlyphProvider;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import me.ralnotia.fastpackload.FontFilterResolver;
import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.client.gui.font.FontManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Font warm-up: replaces {@code FontManager.finalizeProviderLoading}. The given
 * provider is put at the front, every supported glyph is collected, and the
 * providers' glyphs are warmed up in parallel through {@link FontFilterResolver}.
 */
@Mixin(FontManager.class)
public abstract class FontManagerMixin {
    @Inject(method = "finalizeProviderLoading", at = @At("HEAD"), cancellable = true)
    private void fastpackload$warmUpInParallel(List<GlyphProvider.Conditional> fonts, GlyphProvider.Conditional font,
                                               CallbackInfo ci) {
        FastPackLoadConfig config = FastPackLoadConfig.get();
        if (!config.parallelFontFilters) {
            // Disabled: the vanilla finalizeProviderLoading runs.
            return;
        }
        // Cancelled before the list is touched, so vanilla never sees the inserted font.
        ci.cancel();
        // This mutates the caller's list in place. After the reversal below, this font ends up
        // last.
        fonts.add(0, font); // the given font goes first
        IntOpenHashSet codePoints = new IntOpenHashSet();
        // The set is the union of every provider's supported glyphs; duplicates collapse.
        for (GlyphProvider.Conditional pair : fonts) {
            codePoints.addAll(pair.provider().getSupportedGlyphs());
        }
        // providers in reverse order
        List<GlyphProvider> reversed = new ArrayList<>(fonts.size());
        // Index walk from the end; fonts is not modified after the insert.
        for (int i = fonts.size() - 1; i >= 0; i--) {
            reversed.add(fonts.get(i).provider());
        }
        FontFilterResolver.warmUpGlyphs(reversed, codePoints, config.effectiveCpuThreads());
    }
}
