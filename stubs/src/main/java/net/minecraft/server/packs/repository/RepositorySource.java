package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Stand-in for the game's source of packs. */
public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}
