package net.minecraft.client.resources.server;

import java.nio.file.Path;
import java.util.UUID;

/** Stand-in for the game's server pack request: each requested pack's id and downloaded file. */
public interface PackReloadConfig {
    record IdAndPath(UUID id, Path path) {}
}
