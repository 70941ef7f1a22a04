package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.font.UnbakedGlyph;

/** Stand-in for the game's built-in glyphs. */
public enum SpecialGlyphs implements GlyphInfo, UnbakedGlyph {
    /**
     * Only MISSING here; the game also has WHITE.
     */
    MISSING;

    @Override
    public float getAdvance() {
        return 6.0F;
    }

    @Override
    public GlyphInfo info() {
        return this;
    }
}
