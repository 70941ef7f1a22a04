package com.mojang.blaze3d.font;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntSet;

import net.minecraft.client.gui.font.FontOption;

/** Stand-in for the game's font provider. */
public interface GlyphProvider {
    /** The glyph for the code point, or null when this provider does not know it. */
    UnbakedGlyph getGlyph(int codePoint);

    IntSet getSupportedGlyphs();

    record Conditional(GlyphProvider provider, FontOption.Filter filter) {}

    /** A provider whose glyphs are all made up front. */
    abstract class Mapped implements GlyphProvider {
        protected final Int2ObjectOpenHashMap<UnbakedGlyph> glyphs = new Int2ObjectOpenHashMap<>();

        @Override
        public UnbakedGlyph getGlyph(int codePoint) {
            return glyphs.get(codePoint);
        }

        @Override
        public IntSet getSupportedGlyphs() {
            return glyphs.keySet();
        }
    }
}
