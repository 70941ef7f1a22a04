package net.minecraft.server.packs.resources;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.util.GsonHelper;

/** Stand-in for the game's resource manager: the selected packs in order, later ones overriding earlier ones. */
public class ResourceManager implements AutoCloseable {
    private final List<PackResources> packs;

    public ResourceManager(List<PackResources> packs) {
        this.packs = packs;
    }

    public IoSupplier<InputStream> getResource(Identifier location) throws IOException {
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<InputStream> resource = packs.get(i).getResource(PackType.CLIENT_RESOURCES, location);
            if (resource != null) {
                return resource;
            }
        }
        // A missing resource throws here; the game's getResource returns an empty Optional, and
        // only getResourceOrThrow throws.
        throw new IOException("Missing resource " + location);
    }

    public Map<Identifier, IoSupplier<InputStream>> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, IoSupplier<InputStream>> found = new TreeMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(PackType.CLIENT_RESOURCES)) {
                pack.listResources(PackType.CLIENT_RESOURCES, namespace, path, (id, resource) -> {
                    if (filter.test(id)) {
                        found.put(id, resource);
                    }
                });
            }
        }
        return found;
    }

    public static JsonObject readJson(IoSupplier<InputStream> resource) throws IOException {
        try (Reader reader = new InputStreamReader(resource.get(), StandardCharsets.UTF_8)) {
            return GsonHelper.parse(reader);
        }
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
