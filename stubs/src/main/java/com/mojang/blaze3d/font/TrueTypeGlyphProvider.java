package com.mojang.blaze3d.font;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's TrueType provider: glyphs of the Basic Multilingual Plane are laid out with
 * java.awt on first access and cached, which is why the mod warms them up.
 */
public class TrueTypeGlyphProvider implements GlyphProvider {
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);
    private final Font font;
    private final float oversample;
    private final IntSet supported = new IntOpenHashSet();
    private final Map<Integer, UnbakedGlyph> glyphs = new ConcurrentHashMap<>();

    public TrueTypeGlyphProvider(Font font, float oversample, String skip) {
        this.font = font;
        this.oversample = oversample;
        for (int codePoint = 0; codePoint <= 0xFFFF; codePoint++) {
            if (font.canDisplay(codePoint) && skip.indexOf(codePoint) < 0) {
                supported.add(codePoint);
            }
        }
    }

    @Override
    public UnbakedGlyph getGlyph(int codePoint) {
        if (!supported.contains(codePoint)) {
            return null;
        }
        return glyphs.computeIfAbsent(codePoint, key -> UnbakedGlyph.of(
                font.createGlyphVector(CONTEXT, Character.toChars(key)).getGlyphMetrics(0).getAdvanceX() / oversample));
    }

    @Override
    public IntSet getSupportedGlyphs() {
        return supported;
    }
}
