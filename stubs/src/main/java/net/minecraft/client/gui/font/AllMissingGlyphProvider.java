package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;

import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;

import net.minecraft.client.gui.font.glyphs.SpecialGlyphs;

/** Stand-in for the game's last-resort provider: the missing glyph for every code point. */
public class AllMissingGlyphProvider implements GlyphProvider {
    @Override
    public UnbakedGlyph getGlyph(int codePoint) {
        return SpecialGlyphs.MISSING;
    }

    @Override
    public IntSet getSupportedGlyphs() {
        return IntSets.EMPTY_SET;
    }
}
