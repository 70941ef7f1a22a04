package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;

/** Stand-in for Fabric Loader's FabricLoader: the game folder and the ids of the mods found, set by the stand-in launcher. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private volatile Path gameDir = Path.of(System.getProperty("fabric.gameDir", "."));
    private volatile Set<String> modIds = Set.of();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return modIds.contains(id);
    }

    /** Called by the stand-in launcher once it has found the mods. */
    public void setup(Path gameDir, Collection<String> modIds) {
        this.gameDir = gameDir;
        this.modIds = Set.copyOf(modIds);
    }
}
