package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Stand-in for the game's resource opener. */
@FunctionalInterface
public interface IoSupplier<T> {
    static IoSupplier<InputStream> create(ZipFile zipFile, ZipEntry entry) {
        return () -> zipFile.getInputStream(entry);
    }

    T get() throws IOException;
}
