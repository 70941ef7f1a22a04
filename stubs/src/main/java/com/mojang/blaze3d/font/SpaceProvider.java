package com.mojang.blaze3d.font;

import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Map;

import net.minecraft.util.GsonHelper;

/** Stand-in for the game's "space" provider: code points with an advance and nothing to draw. */
public class SpaceProvider implements GlyphProvider {
    private final Int2ObjectOpenHashMap<UnbakedGlyph> glyphs = new Int2ObjectOpenHashMap<>();

    public SpaceProvider(JsonObject definition) {
        JsonObject advances = GsonHelper.getAsJsonObject(definition, "advances", new JsonObject());
        for (Map.Entry<String, ?> entry : advances.entrySet()) {
            glyphs.put(entry.getKey().codePointAt(0), UnbakedGlyph.of(GsonHelper.getAsFloat(advances, entry.getKey(), 0.0F)));
        }
    }

    @Override
    public UnbakedGlyph getGlyph(int codePoint) {
        return glyphs.get(codePoint);
    }

    @Override
    public IntSet getSupportedGlyphs() {
        return glyphs.keySet();
    }
}
