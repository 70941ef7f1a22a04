package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.util.FileUtil;
import net.minecraft.world.level.validation.DirectoryValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the game's pack folder: the zip packs in it, read one after another in name order. */
public class FolderRepositorySource implements RepositorySource {
    private static final Logger LOGGER = LoggerFactory.getLogger(FolderRepositorySource.class);
    private static final PackSelectionConfig DISCOVERED_PACK_SELECTION_CONFIG = new PackSelectionConfig();
    private final Path folder;
    private final PackType packType;
    private final PackSource packSource;
    private final DirectoryValidator validator;

    public FolderRepositorySource(Path folder, PackType packType, PackSource packSource, DirectoryValidator validator) {
        this.folder = folder;
        this.packType = packType;
        this.packSource = packSource;
        this.validator = validator;
    }

    private PackLocationInfo createDiscoveredFilePackInfo(Path path) {
        String name = path.getFileName().toString();
        return new PackLocationInfo("file/" + name, Component.literal(name), packSource, Optional.empty());
    }

    @Override
    public void loadPacks(Consumer<Pack> onLoad) {
        try {
            FileUtil.createDirectoriesSafe(folder);
            discoverPacks(folder, validator, (path, resources) -> {
                Pack pack = Pack.readMetaAndCreate(createDiscoveredFilePackInfo(path), resources, packType, DISCOVERED_PACK_SELECTION_CONFIG);
                if (pack != null) {
                    onLoad.accept(pack);
                }
            });
        } catch (IOException e) {
            LOGGER.warn("Failed to list packs in {}", folder, e);
        }
    }

    public static void discoverPacks(Path folder, DirectoryValidator validator, BiConsumer<Path, Pack.ResourcesSupplier> output) throws IOException {
        try (Stream<Path> entries = Files.list(folder)) {
            for (Path path : entries.sorted().toList()) {
                // Only zip files count as packs here; the game also opens folders as packs, which
                // this stub logs and skips.
                if (validator.isAllowed(path) && Files.isRegularFile(path) && path.getFileName().toString().endsWith(".zip")) {
                    output.accept(path, new FilePackResources.FileResourcesSupplier(path));
                } else {
                    LOGGER.info("Found non-pack entry '{}', ignoring", path);
                }
            }
        }
    }
}
