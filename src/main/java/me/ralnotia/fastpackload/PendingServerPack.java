package me.ralnotia.fastpackload;

import java.nio.file.Path;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.repository.Pack;

/**
 * A discovered server pack: its location info, the supplier for its resources and its path.
 */
public record PendingServerPack(PackLocationInfo info, Pack.ResourcesSupplier factory, Path path) {}
