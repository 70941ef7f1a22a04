package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.font.glyphs.SpecialGlyphs;
import net.minecraft.util.Mth;

/** Stand-in for the game's font: the providers in use and the code points grouped by advance. */
public class FontSet {
    private final Int2ObjectMap<IntList> glyphsByWidth = new Int2ObjectOpenHashMap<>();
    private List<GlyphProvider> providers = List.of();

    /**
     * Only the active providers and width groups are set here; the game's reload also clears its
     * glyph caches and textures and keeps the full list for a later options-only reload.
     */
    public void reload(List<GlyphProvider.Conditional> allProviders, Set<FontOption> options) {
        glyphsByWidth.clear();
        providers = selectProviders(allProviders, options);
    }

    /** Scans every code point of the providers that pass the filter: the first to answer takes it. */
    private List<GlyphProvider> selectProviders(List<GlyphProvider.Conditional> allProviders, Set<FontOption> options) {
        List<GlyphProvider> active = new ArrayList<>();
        IntSet codePoints = new IntOpenHashSet();
        for (GlyphProvider.Conditional conditional : allProviders) {
            if (conditional.filter().apply(options)) {
                active.add(conditional.provider());
                codePoints.addAll(conditional.provider().getSupportedGlyphs());
            }
        }
        Set<GlyphProvider> used = new HashSet<>();
        codePoints.forEach(codePoint -> {
            for (GlyphProvider provider : active) {
                UnbakedGlyph glyph = provider.getGlyph(codePoint);
                if (glyph != null) {
                    used.add(provider);
                    if (glyph.info() != SpecialGlyphs.MISSING) {
                        glyphsByWidth.computeIfAbsent(Mth.ceil(glyph.info().getAdvance(false)), width -> new IntArrayList()).add(codePoint);
                    }
                    break;
                }
            }
        });
        return active.stream().filter(used::contains).toList();
    }

    public List<GlyphProvider> providers() {
        return providers;
    }

    public Int2ObjectMap<IntList> glyphsByWidth() {
        return glyphsByWidth;
    }
}
