package net.minecraft.client.gui.font;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.SpaceProvider;
import com.mojang.blaze3d.font.TrueTypeGlyphProvider;
import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.client.gui.font.providers.BitmapProvider;
import net.minecraft.client.gui.font.providers.UnihexProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the game's font loading: each assets/ns/font/*.json (the top pack's) gives a font whose
 * providers, the first declared winning, are loaded in the background and selected on the main thread.
 */
public class FontManager implements PreparableReloadListener<Map<Identifier, List<GlyphProvider.Conditional>>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(FontManager.class);

    @Override
    public Map<Identifier, List<GlyphProvider.Conditional>> prepare(ResourceManager manager) throws IOException {
        Map<Identifier, List<GlyphProvider.Conditional>> fonts = new TreeMap<>();
        // One file per font id is read as the manager lists it, unlike the game, which merges a
        // font's definitions from every pack that has them.
        for (Map.Entry<Identifier, IoSupplier<InputStream>> file : manager.listResources("font", id -> id.path().endsWith(".json")).entrySet()) {
            List<GlyphProvider.Conditional> providers = new ArrayList<>();
            // A definition that fails to load throws out of prepare here; the game logs it and
            // skips it.
            for (JsonElement definition : GsonHelper.getAsJsonArray(ResourceManager.readJson(file.getValue()), "providers", new JsonArray())) {
                JsonObject json = GsonHelper.convertToJsonObject(definition, "provider");
                // Kept last-declared first: finalizeProviderLoading warms them up from the end.
                providers.addFirst(new GlyphProvider.Conditional(load(manager, json),
                        FontOption.Filter.parse(GsonHelper.getAsJsonObject(json, "filter", new JsonObject()))));
            }
            finalizeProviderLoading(providers, new GlyphProvider.Conditional(new AllMissingGlyphProvider(), FontOption.Filter.ALWAYS_PASS));
            Collections.reverse(providers);
            String path = file.getKey().path();
            fonts.put(new Identifier(file.getKey().namespace(), path.substring("font/".length(), path.length() - 5)), providers);
        }
        return fonts;
    }

    private static GlyphProvider load(ResourceManager manager, JsonObject json) throws IOException {
        String type = GsonHelper.getAsString(json, "type", "");
        Identifier file = Identifier.parse(GsonHelper.getAsString(json, type.equals("unihex") ? "hex_file" : "file", ""));
        switch (type) {
            case "space":
                return new SpaceProvider(json);
            case "bitmap":
                List<int[]> rows = new ArrayList<>();
                for (JsonElement row : GsonHelper.getAsJsonArray(json, "chars", new JsonArray())) {
                    rows.add(GsonHelper.convertToString(row, "chars").codePoints().toArray());
                }
                try (InputStream in = manager.getResource(new Identifier(file.namespace(), "textures/" + file.path())).get();
                     NativeImage image = NativeImage.read(in)) {
                    return new BitmapProvider(image, rows, GsonHelper.getAsInt(json, "height", 8));
                }
            case "ttf":
                float oversample = GsonHelper.getAsFloat(json, "oversample", 1.0F);
                try (InputStream in = manager.getResource(new Identifier(file.namespace(), "font/" + file.path())).get()) {
                    Font font = Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(GsonHelper.getAsFloat(json, "size", 11.0F) * oversample);
                    return new TrueTypeGlyphProvider(font, oversample, GsonHelper.getAsString(json, "skip", ""));
                } catch (FontFormatException e) {
                    throw new IOException("Bad TrueType font " + file, e);
                }
            case "unihex":
                try (BufferedReader hex = new BufferedReader(new InputStreamReader(manager.getResource(file).get(), StandardCharsets.UTF_8))) {
                    return new UnihexProvider(hex);
                }
            // The "reference" type, which the game accepts for including another font, fails here.
            default:
                throw new JsonParseException("Unknown font provider type '" + type + "'");
        }
    }

    /** Puts the missing-glyph provider first and asks the providers, from the last, for every code point once. */
    private void finalizeProviderLoading(List<GlyphProvider.Conditional> providers, GlyphProvider.Conditional missing) {
        providers.add(0, missing);
        IntSet codePoints = new IntOpenHashSet();
        for (GlyphProvider.Conditional conditional : providers) {
            codePoints.addAll(conditional.provider().getSupportedGlyphs());
        }
        codePoints.forEach(codePoint -> {
            if (codePoint != ' ') {
                for (GlyphProvider.Conditional conditional : providers.reversed()) {
                    if (conditional.provider().getGlyph(codePoint) != null) {
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void apply(Map<Identifier, List<GlyphProvider.Conditional>> fonts, ResourceManager manager) {
        fonts.forEach((id, providers) -> {
            FontSet font = new FontSet();
            font.reload(providers, EnumSet.noneOf(FontOption.class));
            LOGGER.info("Font {}: providers {}, code points by width {}", id,
                    font.providers().stream().map(provider -> provider.getClass().getSimpleName()).toList(),
                    font.glyphsByWidth().int2ObjectEntrySet().stream().collect(Collectors.toMap(
                            Map.Entry::getKey, entry -> entry.getValue().size(), Integer::sum, TreeMap::new)));
        });
    }
}
