/*
 * Builds small zip packs and checks that each zip setting gives the same answers as with the
 * setting off: namespaces, a listing, a lookup and a root resource. It also drives the pack's
 * shared zip access from eight threads at once and checks that closing it drops the entry index.
 * Finally it feeds the ZipArchive reader hand-patched archives that it must refuse.
 */
package me.ralnotia.fastpackload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipFile;

import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipTest {
    /**
     * The upper-case Bad namespace and the textures2 folder are there to be left out. The expected
     * namespaces are only extra and minecraft, and a listing of textures must not reach
     * textures2/other.png.
     */
    private static final Map<String, String> ENTRIES = Map.of(
            "pack.mcmeta", Tests.meta("zip"),
            "assets/minecraft/textures/block/stone.png", "stone",
            "assets/minecraft/textures/block/dirt.png", "dirt",
            "assets/minecraft/textures2/other.png", "other",
            "assets/extra/models/a.json", "{}",
            "assets/Bad/x.txt", "bad namespace");
    @TempDir
    Path dir;

    @BeforeEach
    void defaults() throws Exception {
        Tests.defaults();
    }

    private static String read(IoSupplier<InputStream> resource) throws IOException {
        try (InputStream in = resource.get()) {
            return new String(in.readAllBytes());
        }
    }

    /** What a pack answers: its namespaces, a listing, a lookup and the bytes read. */
    private static String answers(Path zip) throws IOException {
        try (PackResources pack = Tests.pack(zip)) {
            Map<String, String> listed = new TreeMap<>();
            pack.listResources(PackType.CLIENT_RESOURCES, "minecraft", "textures", (id, resource) -> {
                try {
                    listed.put(id.toString(), read(resource));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            // Namespaces and listing go through sorted collections, so the one string compares
            // equal however the pack orders them.
            return new TreeMap<>(Map.of("namespaces", new java.util.TreeSet<>(pack.getNamespaces(PackType.CLIENT_RESOURCES)))) + " " + listed
                    + " " + read(pack.getResource(PackType.CLIENT_RESOURCES, new Identifier("minecraft", "textures/block/dirt.png")))
                    + " " + pack.getRootResource("missing.txt");
        }
    }

    @Test
    void indexedAndDirectReadsFindWhatTheGameFinds() throws Exception {
        // Every check runs on a stored and on a deflated copy of the same entries.
        for (boolean stored : new boolean[] {true, false}) {
            Path zip = Tests.zip(dir.resolve(stored + ".zip"), stored, ENTRIES);
            for (boolean direct : new boolean[] {true, false}) {
                FastPackLoadConfig.get().directZipReads = direct;
                try (PackResources pack = Tests.pack(zip); InputStream in = pack.getRootResource("pack.mcmeta").get()) {
                    // With directZipReads on, the root resource comes back as an in-memory
                    // ByteArrayInputStream; with it off, it must not.
                    assertEquals(direct, in instanceof ByteArrayInputStream);
                }
            }
            FastPackLoadConfig.get().directZipReads = false;
            for (Tests.Action lookup : List.<Tests.Action>of(
                    () -> Tests.pack(zip).getResource(PackType.CLIENT_RESOURCES, new Identifier("minecraft", "a")),
                    () -> Tests.pack(zip).getNamespaces(PackType.CLIENT_RESOURCES),
                    () -> Tests.pack(zip).listResources(PackType.CLIENT_RESOURCES, "minecraft", "a", (id, resource) -> {}))) {
                // Each lookup opens a fresh pack, and each of the three kinds of first lookup must
                // log an index of all six entries.
                assertTrue(Tests.log(lookup).contains("Indexed 6 entries"));
            }
            Tests.defaults();
            // Dirt and stone are listed but other.png under textures2 is not. Dirt is read by
            // lookup, and the missing root file gives null.
            String expected = "{namespaces=[extra, minecraft]} {minecraft:textures/block/dirt.png=dirt, minecraft:textures/block/stone.png=stone} dirt null";
            assertEquals(expected, answers(zip));
            for (String flag : List.of("threadSafeZipAccess", "indexZipEntries", "directZipReads")) {
                FastPackLoadConfig config = Tests.defaults();
                // Each flag is switched off alone, on an otherwise default config, through its
                // public field; the answers must not change.
                FastPackLoadConfig.class.getField(flag).setBoolean(config, false);
                assertEquals(expected, answers(zip), flag);
            }
        }
    }

    @Test
    void concurrentOpensShareOneZipFileAFailedOpenSticksAndCloseDropsTheIndex() throws Exception {
        Path zip = Tests.zip(dir.resolve("pack.zip"), false, ENTRIES);
        Class<?> access = Class.forName("net.minecraft.server.packs.FilePackResources$SharedZipFileAccess");
        Constructor<?> create = access.getDeclaredConstructor(File.class);
        Method open = access.getDeclaredMethod("getOrCreateZipFile");
        Method close = access.getDeclaredMethod("close");
        create.setAccessible(true);
        open.setAccessible(true);
        close.setAccessible(true);
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            for (int round = 0; round < 20; round++) {
                Object shared = create.newInstance(zip.toFile());
                // The barrier holds all eight tasks until every one is ready, so the calls to
                // getOrCreateZipFile overlap.
                CyclicBarrier start = new CyclicBarrier(8);
                List<Callable<Object>> opens = new ArrayList<>();
                for (int i = 0; i < 8; i++) {
                    opens.add(() -> {
                        start.await();
                        return open.invoke(shared);
                    });
                }
                // An identity set counts distinct ZipFile objects, so a size of one means all
                // eight threads got the same instance.
                Set<Object> zipFiles = Collections.newSetFromMap(new IdentityHashMap<>());
                for (Future<Object> opened : pool.invokeAll(opens)) {
                    zipFiles.add(opened.get());
                }
                assertEquals(1, zipFiles.size());
                ZipFile zipFile = (ZipFile) zipFiles.iterator().next();
                // This lookup builds the index for the open ZipFile before the close.
                ZipEntryIndex.entry(zipFile, "pack.mcmeta");
                close.invoke(shared);
                // The index is built again, from the closed ZipFile, only when the close dropped it.
                assertThrows(IllegalStateException.class, () -> ZipEntryIndex.entry(zipFile, "pack.mcmeta"));
            }
        } finally {
            pool.shutdown();
        }
        Path broken = Files.writeString(dir.resolve("broken.zip"), "not a zip");
        // A pack over a file that is not a zip answers null. After the file is replaced by a valid
        // zip it still answers null, so the failed open is kept and not tried again.
        try (PackResources pack = Tests.pack(broken)) {
            assertNull(pack.getRootResource("pack.mcmeta"));
            Files.copy(zip, broken, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            assertNull(pack.getRootResource("pack.mcmeta"));
        }
    }

    @Test
    void archiveRefusesWhatItCannotRead() throws Exception {
        byte[] bytes = Files.readAllBytes(Tests.zip(dir.resolve("plain.zip"), false, ENTRIES));
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The zip has no archive comment, so its end-of-central-directory record is the last 22
        // bytes. The central directory offset sits 16 bytes into that record.
        int eocd = bytes.length - 22;
        int central = buffer.getInt(eocd + 16);

        byte[] encrypted = bytes.clone();
        // Byte 8 of the first central header holds the general-purpose flags, and setting bit 0
        // marks the entry encrypted. The archive still opens, but that entry gives null.
        encrypted[central + 8] |= 1;
        Path encryptedZip = Files.write(dir.resolve("encrypted.zip"), encrypted);
        // The name length is at offset 28 of the central header, and the name itself starts at
        // offset 46.
        String firstName = new String(bytes, central + 46, buffer.getShort(central + 28));
        assertNull(ZipArchive.open(encryptedZip, 2).open(firstName));

        byte[] zip64 = bytes.clone();
        // Writing the ZIP64 locator signature into the 20 bytes just before the record makes the
        // whole archive refused. Cutting the file 10 bytes into the record does the same.
        ByteBuffer.wrap(zip64).order(ByteOrder.LITTLE_ENDIAN).putInt(eocd - 20, 0x07064b50);
        assertNull(ZipArchive.open(Files.write(dir.resolve("zip64.zip"), zip64), 2));
        assertNull(ZipArchive.open(Files.write(dir.resolve("truncated.zip"), java.util.Arrays.copyOf(bytes, eocd + 10)), 2));

        byte[] cut = bytes.clone();
        // Offset 20 is the entry's compressed size. Setting it to the whole file length makes the
        // data run past the end, which must fail with IOException instead of returning null.
        ByteBuffer.wrap(cut).order(ByteOrder.LITTLE_ENDIAN).putInt(central + 20, bytes.length);
        assertThrows(IOException.class, () -> ZipArchive.open(Files.write(dir.resolve("cut.zip"), cut), 2).open(firstName));
    }

    @Test
    void entryIndexFindsADirectoryByItsTrailingSlash() throws Exception {
        Map<String, String> entries = new TreeMap<>(ENTRIES);
        // A directory entry is stored with its trailing slash; the lookup without the slash must
        // still find it.
        entries.put("assets/minecraft/", "");
        try (ZipFile zip = new ZipFile(Tests.zip(dir.resolve("index.zip"), false, entries).toFile())) {
            assertEquals("assets/minecraft/", ZipEntryIndex.entry(zip, "assets/minecraft").getName());
        }
    }
}
