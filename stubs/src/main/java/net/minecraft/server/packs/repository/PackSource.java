package net.minecraft.server.packs.repository;

/** Stand-in for the game's pack sources. */
public enum PackSource {
    DEFAULT,
    SERVER
}
