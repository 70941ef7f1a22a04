package me.ralnotia.fastpackload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.packs.resources.ProfiledReloadInstance;

/**
 * Figures recorded around a resource reload, logged as one summary when the reload finishes. The
 * recorded times are the latest ones, kept safely across threads, and cleared once logged.
 */
public final class ReloadStats {
    /** -1 when nothing has been recorded since the last summary. */
    private static final AtomicLong SCAN_PACKS_MS = new AtomicLong(-1);
    private static final AtomicLong SERVER_PACK_METADATA_MS = new AtomicLong(-1);

    private ReloadStats() {}

    public static void recordScanPacks(long ms) {
        SCAN_PACKS_MS.set(ms);
    }

    public static void recordServerPackMetadata(long ms) {
        SERVER_PACK_METADATA_MS.set(ms);
    }

    /** Each listener's preparation and reload time, slowest first, the totals, then the recorded times. */
    public static void logSummary(List<ProfiledReloadInstance.State> states) {
        List<ProfiledReloadInstance.State> slowest = new ArrayList<>(states);
        slowest.sort(Comparator.comparingLong((ProfiledReloadInstance.State state) ->
                state.preparationNanos().get() + state.reloadNanos().get()).reversed());
        StringBuilder summary = new StringBuilder();
        long preparation = 0;
        long reload = 0;
        for (ProfiledReloadInstance.State state : slowest) {
            preparation += state.preparationNanos().get();
            reload += state.reloadNanos().get();
            summary.append(String.format(Locale.ROOT, "%n  %s: prepare %d ms, reload %d ms", state.name(),
                    state.preparationNanos().get() / 1_000_000L, state.reloadNanos().get() / 1_000_000L));
        }
        summary.append(String.format(Locale.ROOT, "%n  total: prepare %d ms, reload %d ms", preparation / 1_000_000L, reload / 1_000_000L));
        long scan = SCAN_PACKS_MS.getAndSet(-1);
        if (scan >= 0) {
            summary.append(String.format(Locale.ROOT, "%n  scanPacks(): %d ms", scan));
        }
        long serverPacks = SERVER_PACK_METADATA_MS.getAndSet(-1);
        if (serverPacks >= 0) {
            summary.append(String.format(Locale.ROOT, "%n  server pack metadata: %d ms", serverPacks));
        }
        FastPackLoad.LOGGER.info("[FastPackLoad] Reload summary, {} listener(s), slowest first:{}", states.size(), summary);
    }
}
