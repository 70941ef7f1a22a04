package com.mojang.blaze3d.font;

/** Stand-in for the game's glyph metrics: the advance only. */
public interface GlyphInfo {
    float getAdvance();

    default float getAdvance(boolean bold) {
        return getAdvance() + (bold ? 1.0F : 0.0F);
    }
}
