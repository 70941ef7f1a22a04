package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the game's zip pack: every lookup goes through the shared ZipFile. */
public class FilePackResources implements PackResources {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilePackResources.class);
    private final SharedZipFileAccess zipFileAccess;

    FilePackResources(SharedZipFileAccess zipFileAccess) {
        this.zipFileAccess = zipFileAccess;
    }

    /** Packs have no overlay folders in the stand-in, so paths are used as they are. */
    private String addPrefix(String path) {
        return path;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        return getResource(String.join("/", path));
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier location) {
        return getResource(addPrefix(type.getDirectory() + "/" + location.namespace() + "/" + location.path()));
    }

    private IoSupplier<InputStream> getResource(String path) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        if (zip == null) {
            return null;
        }
        ZipEntry entry = zip.getEntry(path);
        return entry == null ? null : IoSupplier.create(zip, entry);
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        if (zip == null) {
            return Set.of();
        }
        Enumeration<? extends ZipEntry> entries = zip.entries();
        String prefix = addPrefix(type.getDirectory() + "/");
        Set<String> namespaces = new HashSet<>();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            if (!name.startsWith(prefix)) {
                continue;
            }
            int slash = name.indexOf('/', prefix.length());
            String namespace = slash < 0 ? name.substring(prefix.length()) : name.substring(prefix.length(), slash);
            if (namespace.isEmpty()) {
                continue;
            }
            if (Identifier.isValidNamespace(namespace)) {
                namespaces.add(namespace);
            } else {
                LOGGER.warn("Non [a-z0-9_.-] character in namespace {} in pack {}, ignoring", namespace, zip.getName());
            }
        }
        return namespaces;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        if (zip == null) {
            return;
        }
        Enumeration<? extends ZipEntry> entries = zip.entries();
        String base = addPrefix(type.getDirectory() + "/" + namespace + "/");
        String search = base + path + "/";
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory() || !entry.getName().startsWith(search)) {
                continue;
            }
            String relative = entry.getName().substring(base.length());
            Identifier identifier = Identifier.tryBuild(namespace, relative);
            if (identifier != null) {
                output.accept(identifier, IoSupplier.create(zip, entry));
            } else {
                LOGGER.warn("Invalid path in datapack: {}:{}, ignoring", namespace, relative);
            }
        }
    }

    @Override
    public void close() {
        zipFileAccess.close();
    }

    public static class FileResourcesSupplier implements Pack.ResourcesSupplier {
        private final File content;

        public FileResourcesSupplier(Path content) {
            this.content = content.toFile();
        }

        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            // The location is ignored and no overlay prefix is set; the game's supplier keeps the
            // location, and its openFull adds overlays.
            return new FilePackResources(new SharedZipFileAccess(content));
        }
    }

    /** Opens the pack's ZipFile on first use; a failed open is remembered. */
    static class SharedZipFileAccess implements AutoCloseable {
        final File file;
        private ZipFile zipFile;
        private boolean failedToLoad;

        SharedZipFileAccess(File file) {
            this.file = file;
        }

        ZipFile getOrCreateZipFile() {
            if (failedToLoad) {
                return null;
            }
            if (zipFile == null) {
                try {
                    zipFile = new ZipFile(file);
                } catch (IOException e) {
                    LOGGER.error("Failed to open pack {}", file, e);
                    failedToLoad = true;
                    return null;
                }
            }
            return zipFile;
        }

        @Override
        public void close() {
            if (zipFile != null) {
                IOUtils.closeQuietly(zipFile);
                zipFile = null;
            }
        }
    }
}
