package net.minecraft.util;

/** Stand-in for the game's math helpers. */
public final class Mth {
    private Mth() {}

    public static int ceil(float value) {
        int truncated = (int) value;
        return value > truncated ? truncated + 1 : truncated;
    }
}
