package com.mojang.blaze3d.font;

/** Stand-in for the game's glyph before it is drawn into a texture (nothing is drawn here). */
public interface UnbakedGlyph {
    GlyphInfo info();

    static UnbakedGlyph of(float advance) {
        GlyphInfo info = () -> advance;
        return () -> info;
    }
}
