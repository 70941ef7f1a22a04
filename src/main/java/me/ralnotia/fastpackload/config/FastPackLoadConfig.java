package me.ralnotia.fastpackload.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import me.ralnotia.fastpackload.FastPackLoad;
import me.ralnotia.fastpackload.platform.Platform;

/**
 * User-facing configuration, stored as {@code fastpackload.json} in the config
 * directory. All flags default to enabled; profiling defaults off.
 */
public final class FastPackLoadConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Another mod (currently ModernFix) owns the reload pipeline -> auto-disable summary. */
    private static final boolean RELOAD_OWNED_ELSEWHERE = Platform.get().isModLoaded("modernfix");

    /**
     * Volatile is required for the double-checked locking in get(): a thread that sees a non-null
     * instance must also see all its fields, including the profileReloads adjustment.
     */
    private static volatile FastPackLoadConfig instance;

    public boolean parallelPackDiscovery = true;
    /** Worker pool size for parallel work; 0 = auto. */
    public int discoveryThreads = 0;
    public boolean cachePackMetadata = true;

    public boolean threadSafeZipAccess = true;
    public boolean indexZipEntries = true;
    public boolean directZipReads = true;

    public boolean parallelFontFilters = true;

    public boolean fastSolidify = true;
    public boolean parallelMipmapGeneration = true;
    public boolean fastAlphaCoverage = true;
    public boolean fastJsonLookups = true;
    public boolean fastModelInterner = true;
    public boolean skipLoadingScreenFade = true;

    /** Info-level one-line summaries of the phases the mod itself modified. */
    public boolean logTimings = true;
    /**
     * Opt-in reload diagnostics. Skipped when another mod (e.g. ModernFix)
     * owns the reload pipeline.
     */
    public boolean profileReloads = false;

    /** Detect freezes on the render thread. */
    public boolean renderThreadWatchdog = true;
    /** Profile the Prepare stage. Implies profileReloads. */
    public boolean profilePrepareStage = false;
    public long prepareSampleIntervalMs = 25;
    public long watchdogThresholdMs = 2000;

    public static FastPackLoadConfig get() {
        FastPackLoadConfig local = instance;
        if (local == null) {
            synchronized (FastPackLoadConfig.class) {
                local = instance;
                if (local == null) {
                    local = load();
                    // profilePrepareStage implies profileReloads. This is applied before
                    // publishing, so no reader sees the pair inconsistent. It is never written
                    // back, because save() already ran inside load().
                    if (local.profilePrepareStage) {
                        local.profileReloads = true;
                    }
                    instance = local;
                }
            }
        }
        return local;
    }

    private static Path path() {
        return Platform.get().configDir().resolve("fastpackload.json");
    }

    private static FastPackLoadConfig load() {
        Path path = path();
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                FastPackLoadConfig parsed = GSON.fromJson(reader, FastPackLoadConfig.class);
                // Gson returns null for an empty file rather than throwing.
                if (parsed != null) {
                    parsed.save(); // rewrite so newly added flags show up in the file
                    return parsed;
                }
                FastPackLoad.LOGGER.warn("[FastPackLoad] {} is empty, using defaults", path);
            } catch (IOException | JsonIOException | JsonSyntaxException e) {
                // On a read or parse failure the defaults are used and the file is left as it is,
                // so a hand-edited file with a typo is not overwritten.
                FastPackLoad.LOGGER.warn("[FastPackLoad] Could not read {}, using defaults", path, e);
            }
            return new FastPackLoadConfig();
        }
        FastPackLoadConfig fresh = new FastPackLoadConfig();
        // First run: write the defaults so the file exists for editing.
        fresh.save();
        return fresh;
    }

    public void save() {
        Path path = path();
        try {
            // A failed write is only logged; the in-memory config still applies for this session.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            FastPackLoad.LOGGER.warn("[FastPackLoad] Could not write {}", path, e);
        }
    }

    /** True when this mod's reload summary/report should run: user opted in AND nobody else owns it. */
    public boolean shouldProfileReloads() {
        return profileReloads && !RELOAD_OWNED_ELSEWHERE;
    }

    /** Thread count for CPU-bound work such as font filtering. */
    public int effectiveCpuThreads() {
        // A positive discoveryThreads overrides this; zero or negative means auto. One core is
        // left free, with at least 2: 8 cores gives 7, and 1 or 2 cores give 2.
        return discoveryThreads > 0 ? discoveryThreads : Math.max(2, Runtime.getRuntime().availableProcessors() - 1);
    }

    /** Worker count for parallel pack metadata reads. */
    public int effectiveDiscoveryThreads() {
        // Auto is capped at 8 and floored at 2: 4 cores gives 4, 16 cores gives 8, 1 core gives 2.
        return discoveryThreads > 0 ? discoveryThreads : Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors()));
    }
}
