package net.minecraft.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Stand-in for the game's file helpers. */
public final class FileUtil {
    private FileUtil() {}

    /**
     * Unlike the game, an existing path is not resolved to its real path first.
     */
    public static void createDirectoriesSafe(Path path) throws IOException {
        Files.createDirectories(path);
    }
}
