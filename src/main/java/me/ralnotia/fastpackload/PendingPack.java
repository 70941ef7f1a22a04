package me.ralnotia.fastpackload;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.repository.Pack;

/**
 * A discovered pack: its location info and the supplier for its resources.
 */
public record PendingPack(PackLocationInfo info, Pack.ResourcesSupplier factory) {}
