package net.minecraft.server.packs.metadata.pack;

/** Stand-in for the game's pack format version. */
public record PackFormat() {}
