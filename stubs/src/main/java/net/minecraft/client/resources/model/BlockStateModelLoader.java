package net.minecraft.client.resources.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

/** Stand-in for the game's block state loading: each variant ("ns:block#variant") and the model it shows. */
public final class BlockStateModelLoader {
    private BlockStateModelLoader() {}

    public static LoadedModels load(ResourceManager manager) throws IOException {
        Map<String, Identifier> models = new TreeMap<>();
        for (Map.Entry<Identifier, IoSupplier<InputStream>> file : manager.listResources("blockstates", id -> id.path().endsWith(".json")).entrySet()) {
            String path = file.getKey().path();
            String block = file.getKey().namespace() + ":" + path.substring("blockstates/".length(), path.length() - 5);
            // Only the "variants" form is read, and only the first entry of a weighted list. The
            // game also loads "multipart" block states and picks among weighted variants at
            // random.
            JsonObject variants = GsonHelper.getAsJsonObject(ResourceManager.readJson(file.getValue()), "variants", new JsonObject());
            for (String variant : variants.keySet()) {
                JsonElement value = variants.get(variant);
                JsonObject model = value.isJsonArray() ? GsonHelper.convertToJsonObject(value.getAsJsonArray().get(0), variant) : GsonHelper.convertToJsonObject(value, variant);
                models.put(block + "#" + variant, Identifier.parse(GsonHelper.getAsString(model, "model", "")));
            }
        }
        return new LoadedModels(models);
    }

    public record LoadedModels(Map<String, Identifier> models) {}
}
