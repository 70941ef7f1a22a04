package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;

import java.io.InputStream;

import net.minecraft.SharedConstants;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the game's pack: location, resources and the metadata read from pack.mcmeta. */
public class Pack {
    private static final Logger LOGGER = LoggerFactory.getLogger(Pack.class);
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;

    /**
     * The selection config is dropped; the game's Pack keeps it for its required and position
     * settings.
     */
    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
    }

    /** The pack, or null (logged) when its metadata is missing or bad. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig config) {
        Metadata metadata = readPackMetadata(location, resources, SharedConstants.getCurrentVersion().packVersion(type), type);
        return metadata == null ? null : new Pack(location, resources, metadata, config);
    }

    /**
     * Version and type go unused and the description stays plain text; the game records whether
     * the pack's format fits the version.
     */
    public static Metadata readPackMetadata(PackLocationInfo location, ResourcesSupplier resources, PackFormat version, PackType type) {
        try (PackResources pack = resources.openPrimary(location)) {
            IoSupplier<InputStream> mcmeta = pack.getRootResource("pack.mcmeta");
            if (mcmeta == null) {
                LOGGER.warn("Missing metadata in pack {}", location.id());
                return null;
            }
            JsonObject section = GsonHelper.getAsJsonObject(ResourceManager.readJson(mcmeta), "pack", null);
            if (section == null) {
                LOGGER.warn("Missing pack section in pack {}", location.id());
                return null;
            }
            return new Metadata(GsonHelper.getAsString(section, "description", ""));
        } catch (Exception e) {
            LOGGER.warn("Failed to read metadata of pack {}", location.id(), e);
            return null;
        }
    }

    public String getId() {
        return location.id();
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public PackResources open() {
        return resources.openPrimary(location);
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
    }

    public record Metadata(String description) {}
}
