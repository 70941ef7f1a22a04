package net.minecraft.client.resources.model;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

/** Stand-in for the game's item definitions: each item and the model it shows. */
public final class ClientItemInfoLoader {
    private ClientItemInfoLoader() {}

    public static LoadedClientInfos load(ResourceManager manager) throws IOException {
        Map<Identifier, Identifier> contents = new TreeMap<>();
        for (Map.Entry<Identifier, IoSupplier<InputStream>> file : manager.listResources("items", id -> id.path().endsWith(".json")).entrySet()) {
            String path = file.getKey().path();
            // Only a top-level model object's "model" string is read, while the game's item
            // definitions also allow select, condition and composite models that nest other
            // models.
            JsonObject model = GsonHelper.getAsJsonObject(ResourceManager.readJson(file.getValue()), "model", new JsonObject());
            contents.put(new Identifier(file.getKey().namespace(), path.substring("items/".length(), path.length() - 5)),
                    Identifier.parse(GsonHelper.getAsString(model, "model", "")));
        }
        return new LoadedClientInfos(contents);
    }

    public record LoadedClientInfos(Map<Identifier, Identifier> contents) {}
}
