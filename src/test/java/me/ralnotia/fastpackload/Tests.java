package me.ralnotia.fastpackload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.PackSource;

/** Test helpers: zip packs, captured log output and a fresh default config. */
final class Tests {
    interface Action {
        void run() throws Exception;
    }

    private Tests() {}

    /** Writes a zip of the given entries (String or byte[] values), stored or deflated. */
    static Path zip(Path file, boolean stored, Map<String, ?> entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                byte[] data = entry.getValue() instanceof byte[] bytes ? bytes : entry.getValue().toString().getBytes(StandardCharsets.UTF_8);
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                if (stored) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    zipEntry.setMethod(ZipEntry.STORED);
                    zipEntry.setSize(data.length);
                    zipEntry.setCrc(crc.getValue());
                }
                zip.putNextEntry(zipEntry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return file;
    }

    /** Opens a zip pack as the game does. */
    static PackResources pack(Path zip) {
        return new FilePackResources.FileResourcesSupplier(zip).openPrimary(
                new PackLocationInfo("file/" + zip.getFileName(), Component.literal("test"), PackSource.DEFAULT, Optional.empty()));
    }

    static String meta(String description) {
        return "{\"pack\": {\"pack_format\": 75, \"description\": \"" + description + "\"}}";
    }

    private static volatile ByteArrayOutputStream captured = new ByteArrayOutputStream();

    /** What the action logs (the stand-in logs to standard error). */
    static String log(Action action) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        captured = out;
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** What the running {@link #log} action has logged so far. */
    static String logged() {
        return captured.toString(StandardCharsets.UTF_8);
    }

    /** How many tasks the mod's shared worker pool has been given so far. */
    static long poolTasks() {
        return ((java.util.concurrent.ThreadPoolExecutor) PackWorkers.get(1)).getTaskCount();
    }

    /** Drops the loaded config; the next get() reads config/fastpackload.json again. */
    static void reloadConfig() throws ReflectiveOperationException {
        setConfig(null);
    }

    /** Makes the config all defaults again. */
    static FastPackLoadConfig defaults() throws ReflectiveOperationException {
        return setConfig(new FastPackLoadConfig());
    }

    private static FastPackLoadConfig setConfig(FastPackLoadConfig config) throws ReflectiveOperationException {
        Field instance = FastPackLoadConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, config);
        return config;
    }
}
