package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the game's pack repository: every source's packs, in the order found. */
public class PackRepository {
    private final List<RepositorySource> sources;
    private Map<String, Pack> available = Map.of();

    public PackRepository(RepositorySource... sources) {
        this.sources = List.of(sources);
    }

    public void reload() {
        // Keeps discovery order; the game collects packs into a map sorted by id.
        Map<String, Pack> found = new LinkedHashMap<>();
        for (RepositorySource source : sources) {
            source.loadPacks(pack -> found.put(pack.getId(), pack));
        }
        available = found;
    }

    public Collection<Pack> getAvailablePacks() {
        return available.values();
    }
}
