/*
 * Checks pack discovery done in parallel and serially: folder packs, server packs read from a
 * downloads directory, and the timings that feed the next reload summary. Each test writes zip
 * packs into a temporary directory, reloads a PackRepository and compares the ids of the available
 * packs; where both modes run, their results must match.
 */
package me.ralnotia.fastpackload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.validation.DirectoryValidator;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackDiscoveryTest {
    @TempDir
    Path dir;

    @BeforeEach
    void defaults() throws Exception {
        Tests.defaults();
    }

    private List<String> ids(PackRepository repository) {
        // Rescans the sources on every call, so each call sees the files as they are now.
        repository.reload();
        return repository.getAvailablePacks().stream().map(Pack::getId).toList();
    }

    @Test
    void folderPacksAreReadInParallelInListingOrderSkippingUnreadableOnes() throws Exception {
        Path packs = dir.resolve("resourcepacks");
        // Written out of order, so the expected ids show that results follow the listing order
        // rather than the order of writing or of finishing.
        for (String name : List.of("d", "a", "c")) {
            Tests.zip(packs.resolve(name + ".zip"), false, Map.of("pack.mcmeta", Tests.meta(name)));
        }
        // b.zip has no pack.mcmeta and notes.txt is not a zip; the expected "Read 3 of 4" counts
        // only the zips as candidates and b as the unreadable one.
        Tests.zip(packs.resolve("b.zip"), false, Map.of("assets/x.txt", "no metadata"));
        Files.writeString(packs.resolve("notes.txt"), "not a pack");
        PackRepository repository = new PackRepository(new FolderRepositorySource(packs, PackType.CLIENT_RESOURCES, PackSource.DEFAULT, new DirectoryValidator()));

        String log = Tests.log(() -> assertEquals(List.of("file/a.zip", "file/c.zip", "file/d.zip"), ids(repository)));
        assertTrue(log.contains("[FastPackLoad] Read 3 of 4 pack(s)"), log);
        // The serial path must give the same ids in the same order.
        FastPackLoadConfig.get().parallelPackDiscovery = false;
        assertEquals(List.of("file/a.zip", "file/c.zip", "file/d.zip"), ids(repository));
    }

    private Path serverPacks(String... names) throws Exception {
        Path downloads = dir.resolve("downloads");
        for (String name : names) {
            Tests.zip(downloads.resolve(name + ".zip"), false, Map.of("pack.mcmeta", Tests.meta(name)));
        }
        return downloads;
    }

    @Test
    void packScanAndServerPackReadsAreTimedAndShowInTheNextReloadSummary() throws Exception {
        Path downloads = serverPacks("one", "two");
        // Profiling is switched on so the reload logs its summary, which carries the recorded
        // times.
        FastPackLoadConfig.get().profileReloads = true;
        String log = Tests.log(() -> {
            // The repository reload records the scan and server-pack times; the reload that
            // follows logs them in its summary, which then clears them.
            new PackRepository(new DownloadedPackSource(downloads)).reload();
            ReloadTest.reload(new ResourceManager(List.of()), List.of());
        });
        assertTrue(log.contains("[FastPackLoad] scanPacks() took"), log);
        assertTrue(log.contains("\n  scanPacks(): ") && log.contains("\n  server pack metadata: "), log);
    }

    @Test
    void serverPacksGetIdsFromTheLastAndOneBadPackRejectsTheSet() throws Exception {
        Path downloads = serverPacks("one", "two", "three");
        List<List<String>> seen = new ArrayList<>();
        for (boolean parallel : new boolean[] {true, false}) {
            FastPackLoadConfig.get().parallelPackDiscovery = parallel;
            String log = Tests.log(() -> seen.add(ids(new PackRepository(new DownloadedPackSource(downloads)))));
            // Only the parallel path logs how many server packs it read.
            assertEquals(parallel, log.contains("Read metadata of 3 server pack(s)"), log);
        }
        assertEquals(seen.get(0), seen.get(1));
        List<String> ids = seen.get(0);
        // Each id is "server/", an eight-digit index and a UUID made from the file name; index 0
        // here goes to two.zip, not to the first name written.
        assertTrue(ids.get(2).startsWith("server/00000002/"), ids.toString());
        assertEquals(ids.get(0), "server/00000000/" + java.util.UUID.nameUUIDFromBytes("two.zip".getBytes()));

        // A single pack with broken metadata leaves no server packs at all, in both modes.
        Tests.zip(downloads.resolve("four.zip"), false, Map.of("pack.mcmeta", "{broken"));
        for (boolean parallel : new boolean[] {true, false}) {
            FastPackLoadConfig.get().parallelPackDiscovery = parallel;
            assertEquals(List.of(), ids(new PackRepository(new DownloadedPackSource(downloads))));
        }
    }
}
