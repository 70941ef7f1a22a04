package com.mojang.blaze3d.font;

import com.google.gson.JsonObject;

import java.util.Map;

import net.minecraft.util.GsonHelper;

/** Stand-in for the game's "space" provider: code points with an advance and nothing to draw. */
public class SpaceProvider extends GlyphProvider.Mapped {
    public SpaceProvider(JsonObject definition) {
        JsonObject advances = GsonHelper.getAsJsonObject(definition, "advances", new JsonObject());
        for (Map.Entry<String, ?> entry : advances.entrySet()) {
            glyphs.put(entry.getKey().codePointAt(0), UnbakedGlyph.of(GsonHelper.getAsFloat(advances, entry.getKey(), 0.0F)));
        }
    }
}
