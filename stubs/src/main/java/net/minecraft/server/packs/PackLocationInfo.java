package net.minecraft.server.packs;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackSource;

/** Stand-in for the game's pack location: id, title and source. */
public record PackLocationInfo(String id, Component title, PackSource source, Optional<String> knownPackInfo) {}
