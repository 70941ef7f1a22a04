/*
 * Answers the config directory and the mod-loaded check by asking the Fabric loader's singleton on
 * each call, keeping no state of its own.
 */
package me.ralnotia.fastpackload.platform;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** The Fabric loader's {@link Platform}, registered in META-INF/services. */
public final class FabricPlatform implements Platform {
    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public boolean isModLoaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }
}
