package net.minecraft.world.level.validation;

import java.nio.file.Files;
import java.nio.file.Path;

/** Stand-in for the game's pack folder validator: symbolic links are not followed. */
public class DirectoryValidator {
    public boolean isAllowed(Path path) {
        return !Files.isSymbolicLink(path);
    }
}
