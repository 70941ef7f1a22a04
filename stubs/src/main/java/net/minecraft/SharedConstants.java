package net.minecraft;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;

/** Stand-in for the game's SharedConstants: the current version's pack format. */
public final class SharedConstants {
    private static final Version CURRENT = new Version(new PackFormat());

    private SharedConstants() {}

    public static Version getCurrentVersion() {
        return CURRENT;
    }

    public record Version(PackFormat resourcePackFormat) {
        /**
         * The type is ignored here, unlike the game, whose data and resource pack formats differ.
         */
        public PackFormat packVersion(PackType type) {
            return resourcePackFormat;
        }
    }
}
