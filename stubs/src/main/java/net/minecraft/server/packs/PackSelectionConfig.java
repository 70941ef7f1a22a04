package net.minecraft.server.packs;

/** Stand-in for the game's pack selection settings. */
public record PackSelectionConfig() {}
