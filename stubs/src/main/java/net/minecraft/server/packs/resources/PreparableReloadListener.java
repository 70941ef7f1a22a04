package net.minecraft.server.packs.resources;

/** Stand-in for the game's reload listener: prepares on the background pool, applies on the main thread. */
public interface PreparableReloadListener<T> {
    T prepare(ResourceManager manager) throws Exception;

    void apply(T prepared, ResourceManager manager);
}
