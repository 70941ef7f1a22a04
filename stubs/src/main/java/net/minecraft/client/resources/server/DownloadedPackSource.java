package net.minecraft.client.resources.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the game's server packs: the zips in the downloads folder, in name order, stand for
 * the packs a server requested and the game downloaded.
 */
public class DownloadedPackSource implements RepositorySource {
    private static final Logger LOGGER = LoggerFactory.getLogger(DownloadedPackSource.class);
    private static final PackSelectionConfig DOWNLOADED_PACK_SELECTION = new PackSelectionConfig();
    private static final Component SERVER_NAME = Component.literal("Server");
    private final Path downloads;
    private PackSource packType = PackSource.SERVER;
    private int packIdSerialNumber;

    public DownloadedPackSource(Path downloads) {
        this.downloads = downloads;
    }

    @Override
    public void loadPacks(Consumer<Pack> onLoad) {
        List<PackReloadConfig.IdAndPath> requested;
        try (Stream<Path> files = Files.list(downloads)) {
            // Each zip's UUID is derived from its file name here; in the game the ids and paths
            // come from the server's pack request, not from a folder listing.
            requested = files.filter(path -> path.toString().endsWith(".zip")).sorted()
                    .map(path -> new PackReloadConfig.IdAndPath(
                            UUID.nameUUIDFromBytes(path.getFileName().toString().getBytes(StandardCharsets.UTF_8)), path))
                    .toList();
        } catch (IOException e) {
            LOGGER.warn("Failed to list server packs in {}", downloads, e);
            return;
        }
        if (requested.isEmpty()) {
            return;
        }
        List<Pack> packs = loadRequestedPacks(requested);
        if (packs == null) {
            LOGGER.warn("Rejected all {} server pack(s)", requested.size());
            return;
        }
        packs.forEach(onLoad);
    }

    /** The packs from the last requested to the first, or null when one cannot be read. */
    private List<Pack> loadRequestedPacks(List<PackReloadConfig.IdAndPath> packs) {
        PackFormat version = SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES);
        List<Pack> result = new ArrayList<>(packs.size());
        for (int i = packs.size() - 1; i >= 0; i--) {
            PackReloadConfig.IdAndPath pack = packs.get(i);
            String id = String.format(Locale.ROOT, "server/%08X/%s", packIdSerialNumber++, pack.id());
            PackLocationInfo location = new PackLocationInfo(id, SERVER_NAME, packType, Optional.empty());
            Pack.ResourcesSupplier resources = new FilePackResources.FileResourcesSupplier(pack.path());
            Pack.Metadata metadata = Pack.readPackMetadata(location, resources, version, PackType.CLIENT_RESOURCES);
            if (metadata == null) {
                LOGGER.warn("Invalid pack metadata in {}, ignoring all", pack.path());
                return null;
            }
            result.add(new Pack(location, resources, metadata, DOWNLOADED_PACK_SELECTION));
        }
        return result;
    }
}
