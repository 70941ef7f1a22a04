package me.ralnotia.fastpackload;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.SpaceProvider;
import com.mojang.blaze3d.font.TrueTypeGlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.minecraft.client.gui.font.AllMissingGlyphProvider;
import net.minecraft.client.gui.font.FontOption;
import net.minecraft.client.gui.font.glyphs.SpecialGlyphs;
import net.minecraft.client.gui.font.providers.BitmapProvider;
import net.minecraft.client.gui.font.providers.UnihexProvider;
import net.minecraft.util.Mth;

/**
 * Resolves which filter-active font providers answer which code points, and groups the answered code
 * points by glyph advance. When every provider is a known built-in type, code points are assigned by
 * each provider's advertised set ({@link #resolveByClaim}); otherwise every code point is scanned
 * against the providers in order, optionally split across worker threads.
 */
public final class FontFilterResolver {
    // Code point x font lookups from which work is split into chunks and timings are logged.
    private static final long PARALLEL_WORK_THRESHOLD = 200_000L;
    /**
     * Minimum code points per chunk, e.g. 10,000 code points allow at most 4 chunks.
     */
    private static final int MIN_CHUNK = 2048;

    /**
     * Providers whose {@link GlyphProvider#getSupportedGlyphs} is used as their claim in claim mode.
     * Any other provider is checked against every remaining code point.
     */
    private static final Set<Class<?>> AUTHORITATIVE_FONTS = Set.of(
            BitmapProvider.class,
            UnihexProvider.class,
            SpaceProvider.class,
            TrueTypeGlyphProvider.class
    );

    /** Provider types for which claim mode is allowed. */
    private static final Set<Class<?>> CLASSIFIED_FONTS = Set.of(
            BitmapProvider.class,
            UnihexProvider.class,
            SpaceProvider.class,
            TrueTypeGlyphProvider.class,
            AllMissingGlyphProvider.class
    );

    /**
     * Providers whose {@code getGlyph} is a pure lookup, so warming them up does nothing.
     * TrueType isn't here: its glyphs are produced on first access.
     */
    private static final Set<Class<?>> PURE_LOOKUP_FONTS = Set.of(
            BitmapProvider.class,
            UnihexProvider.class,
            SpaceProvider.class,
            AllMissingGlyphProvider.class
    );

    /**
     * @param charactersByWidth code points grouped by the rounded-up advance of their glyph
     * @param fonts             the providers, in input order, that answered at least one code point
     */
    public record Result(List<GlyphProvider> fonts, Int2ObjectMap<IntList> charactersByWidth) {}

    /**
     * Keeps the providers whose filter matches {@code activeFilters} and assigns every code point they
     * support to the first provider that returns a glyph for it.
     */
    public static Result resolve(List<GlyphProvider.Conditional> allFonts, Set<FontOption> activeFilters, int maxThreads) {
        List<GlyphProvider> fonts = new ArrayList<>();
        IntOpenHashSet codePoints = new IntOpenHashSet();
        for (GlyphProvider.Conditional pair : allFonts) {
            if (pair.filter().apply(activeFilters)) {
                fonts.add(pair.provider());
                // Code points claimed by several providers are kept once.
                codePoints.addAll(pair.provider().getSupportedGlyphs());
            }
        }
        Int2ObjectMap<IntList> charactersByWidth = new Int2ObjectOpenHashMap<>();
        // No provider passes the filter: empty result, nothing is looked up.
        if (fonts.isEmpty()) return new Result(List.of(), charactersByWidth);

        long startNanos = System.nanoTime();

        // Claim mode needs more providers than threads and only classified provider types;
        // otherwise every code point is scanned.
        if (fonts.size() > maxThreads && fonts.stream().allMatch(f -> CLASSIFIED_FONTS.contains(f.getClass()))) {
            Result result = resolveByClaim(fonts, codePoints, charactersByWidth);
            long resolveMillis = (System.nanoTime() - startNanos) / 1_000_000L;
            // The product is taken as long so large sets can't overflow int, e.g. 300,000 x 10 =
            // 3,000,000.
            long lookups = (long) codePoints.size() * fonts.size();
            if (lookups >= PARALLEL_WORK_THRESHOLD) {
                FastPackLoad.LOGGER.info(
                        "[FastPackLoad] Resolved {} code points x {} font(s) in {} ms by claim (scan would have been {} lookups)",
                        codePoints.size(), fonts.size(), resolveMillis, lookups);
            }
            return result;
        }

        int[] codePointArray = codePoints.toIntArray();
        // Sorting makes each chunk a contiguous code point range, so merged width lists stay
        // ascending.
        Arrays.sort(codePointArray);
        // Chunk workers add to this set concurrently.
        Set<GlyphProvider> used = ConcurrentHashMap.newKeySet();

        int chunks = chunkCount(codePointArray.length, fonts.size(), maxThreads);
        // Partials arrive in chunk order, so appending keeps each width list ascending.
        for (Int2ObjectMap<IntArrayList> partial : scanAll(fonts, codePointArray, used, maxThreads, chunks)) {
            partial.int2ObjectEntrySet().forEach(e -> charactersByWidth
                    .computeIfAbsent(e.getIntKey(), k -> new IntArrayList())
                    .addAll(e.getValue()));
        }

        long scanMillis = (System.nanoTime() - startNanos) / 1_000_000L;
        if (scanMillis >= 20) { // fast resolves stay quiet
            FastPackLoad.LOGGER.info(
                    "[FastPackLoad] Resolved {} code points x {} font(s) in {} ms across {} chunk(s)",
                    codePointArray.length, fonts.size(), scanMillis, chunks);
        }

        // Keeps input order and drops providers that never returned a glyph.
        return new Result(fonts.stream().filter(used::contains).toList(), charactersByWidth);
    }

    /**
     * Calls {@code getGlyph} ahead of time for the code points that providers outside
     * {@link #PURE_LOOKUP_FONTS} support, optionally across {@code maxThreads}. If every provider is a
     * pure lookup, nothing is done.
     */
    public static void warmUpGlyphs(List<GlyphProvider> fonts, IntSet codePoints, int maxThreads) {
        if (fonts.isEmpty() || codePoints.isEmpty()) return;

        long startNanos = System.nanoTime();

        // Any provider type not listed as a pure lookup, including unknown ones, is treated as
        // lazy.
        List<GlyphProvider> lazy = fonts.stream()
                .filter(f -> !PURE_LOOKUP_FONTS.contains(f.getClass()))
                .toList();
        if (lazy.isEmpty()) {
            // Logged so that a skipped warm-up is visible.
            long lookups = (long) codePoints.size() * fonts.size();
            if (lookups >= PARALLEL_WORK_THRESHOLD) {
                FastPackLoad.LOGGER.info(
                        "[FastPackLoad] Skipped glyph warm-up entirely: {} code points x {} font(s) = {} lookups, none of those fonts cache on access",
                        codePoints.size(), fonts.size(), lookups);
            }
            return;
        }

        // Narrow to the code points some lazy provider supports.
        IntSet toTouch = lazy.size() < fonts.size() ? null : codePoints;
        // A narrower set is built only when some providers are pure lookups; otherwise the input
        // set is used as is.
        if (toTouch == null) {
            toTouch = new IntOpenHashSet();
            for (GlyphProvider f : lazy) toTouch.addAll(f.getSupportedGlyphs());
            toTouch.retainAll(codePoints);
            if (toTouch.isEmpty()) return;
        }

        int[] ordered = toTouch.toIntArray();
        // Sized by all fonts, not only lazy ones, because touch asks every font in order.
        int chunks = chunkCount(ordered.length, fonts.size(), maxThreads);

        if (chunks <= 1) {
            // Every font is asked in order, so a code point an earlier provider answers never
            // reaches a later lazy one.
            touch(fonts, ordered, 0, ordered.length);
            FastPackLoad.LOGGER.debug("[FastPackLoad] Warmed up {} code point(s) sequentially", ordered.length);
            return;
        }

        // Ceiling division keeps the number of chunks at or below "chunks", e.g. 10,001 over 4
        // gives 2,501 per chunk.
        int chunkSize = (ordered.length + chunks - 1) / chunks;
        List<Future<?>> futures = new ArrayList<>(chunks);
        try {
            ExecutorService executor = PackWorkers.get(maxThreads);
            for (int offset = 0; offset < ordered.length; offset += chunkSize) {
                int from = offset;
                int to = Math.min(offset + chunkSize, ordered.length);
                futures.add(executor.submit(() -> touch(fonts, ordered, from, to)));
            }
        } catch (Throwable throwable) {
            FastPackLoad.LOGGER.warn("[FastPackLoad] Falling back to sequential glyph warm-up", throwable);
            // Submitted tasks aren't interrupted; some code points may be touched twice, which is
            // harmless since results are discarded.
            futures.forEach(future -> future.cancel(false));
            touch(fonts, ordered, 0, ordered.length);
            return;
        }

        for (Future<?> future : futures) {
            try {
                // Worker exceptions are logged instead of propagated: a missed warm-up only costs time.
                future.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting; submitted tasks keep running.
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                FastPackLoad.LOGGER.warn("[FastPackLoad] Glyph warm-up failed", e.getCause());
                // The first failure ends the wait and skips the timing log.
                return;
            }
        }
        long warmMillis = (System.nanoTime() - startNanos) / 1_000_000L;
        if (warmMillis >= 20) {
            FastPackLoad.LOGGER.info(
                    "[FastPackLoad] Warmed up {} of {} code points ({} lazy of {} fonts) in {} ms across {} chunk(s)",
                    ordered.length, codePoints.size(), lazy.size(), fonts.size(), warmMillis, chunks);
        }
    }

    /**
     * Asks the providers in order for each code point in [from, to) until one returns a glyph; the
     * result is discarded.
     */
    private static void touch(List<GlyphProvider> fonts, int[] array, int from, int to) {
        for (int i = from; i < to; i++) {
            int codePoint = array[i];
            if (codePoint == ' ') continue; // the space is skipped
            for (GlyphProvider font : fonts) {
                // Stops at the first provider that answers, matching resolution order.
                if (font.getGlyph(codePoint) != null) break;
            }
        }
    }

    /**
     * Claim mode: each provider in order takes the still-unassigned code points it answers. Providers
     * in {@link #AUTHORITATIVE_FONTS} are only asked about their supported glyphs; the smaller of that
     * set and the remaining set is iterated.
     */
    private static Result resolveByClaim(List<GlyphProvider> fonts, IntSet universe, Int2ObjectMap<IntList> buckets) {
        // Copied so the caller's set is not changed.
        IntOpenHashSet remaining = new IntOpenHashSet(universe);
        Set<GlyphProvider> used = new HashSet<>();
        for (GlyphProvider font : fonts) {
            if (remaining.isEmpty()) break;
            // An authoritative provider is never asked about code points outside its supported
            // set, unlike in scan mode.
            IntSet claim = AUTHORITATIVE_FONTS.contains(font.getClass()) ? font.getSupportedGlyphs() : remaining;
            // When claim is remaining itself it must be copied to an array, because code points
            // are removed from it inside the loop.
            int[] candidates = claim == remaining || claim.size() > remaining.size()
                    ? remaining.toIntArray() : claim.toIntArray();
            for (int codePoint : candidates) {
                // A claim may include code points that earlier providers already took.
                if (remaining.contains(codePoint)) {
                    UnbakedGlyph glyph = font.getGlyph(codePoint);
                    // A null glyph leaves the code point for later providers.
                    if (glyph != null) {
                        used.add(font);
                        // A missing glyph still consumes the code point and marks the provider
                        // used but gets no width bucket.
                        if (glyph.info() != SpecialGlyphs.MISSING) {
                            // Advances are rounded up, e.g. 5.5 goes into bucket 6.
                            buckets.computeIfAbsent(Mth.ceil(glyph.info().getAdvance(false)), k -> new IntArrayList())
                                    .add(codePoint);
                        }
                        remaining.remove(codePoint);
                    }
                }
            }
        }
        return new Result(fonts.stream().filter(used::contains).toList(), buckets);
    }

    private static int chunkCount(int codePoints, int fonts, int maxThreads) {
        long lookups = (long) codePoints * fonts;
        // E.g. 100,000 x 3 = 300,000 lookups gives min(maxThreads, 48); 150,000 lookups gives 1.
        // Fewer than 2048 code points always give 1.
        return lookups < PARALLEL_WORK_THRESHOLD ? 1 : Math.min(maxThreads, Math.max(1, codePoints / MIN_CHUNK));
    }

    private static List<Int2ObjectMap<IntArrayList>> scanAll(List<GlyphProvider> fonts, int[] array,
                                                             Set<GlyphProvider> used, int maxThreads, int chunks) {
        // A single chunk runs on the calling thread without touching the pool.
        if (chunks <= 1) return List.of(scan(fonts, array, 0, array.length, used));

        int chunkSize = (array.length + chunks - 1) / chunks;
        List<Future<Int2ObjectMap<IntArrayList>>> futures = new ArrayList<>(chunks);
        try {
            ExecutorService executor = PackWorkers.get(maxThreads);
            for (int offset = 0; offset < array.length; offset += chunkSize) {
                int from = offset;
                int to = Math.min(offset + chunkSize, array.length);
                futures.add(executor.submit(() -> scan(fonts, array, from, to, used)));
            }
        } catch (Throwable throwable) {
            FastPackLoad.LOGGER.warn("[FastPackLoad] Falling back to sequential font filtering", throwable);
            // Results of tasks already submitted are discarded; "used" is a set, so repeated adds
            // are harmless.
            futures.forEach(future -> future.cancel(false));
            return List.of(scan(fonts, array, 0, array.length, used));
        }

        List<Int2ObjectMap<IntArrayList>> partials = new ArrayList<>(futures.size());
        for (Future<Int2ObjectMap<IntArrayList>> future : futures) {
            try {
                // Collected in submission order, which is ascending code point order.
                partials.add(future.get());
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the sequential rescan.
                Thread.currentThread().interrupt();
                futures.forEach(f -> f.cancel(false));
                return List.of(scan(fonts, array, 0, array.length, used)); // keep the result, drop the speed
            } catch (ExecutionException e) {
                FastPackLoad.LOGGER.warn("[FastPackLoad] Font filtering failed, falling back", e.getCause());
                // the array is only read, so the scan can simply run again
                return List.of(scan(fonts, array, 0, array.length, used));
            }
        }
        return partials;
    }

    /** Over [from, to): the first provider returning a glyph answers, later ones are not asked. */
    private static Int2ObjectMap<IntArrayList> scan(List<GlyphProvider> fonts, int[] array, int from, int to,
                                                    Set<GlyphProvider> used) {
        Int2ObjectMap<IntArrayList> charactersByWidth = new Int2ObjectOpenHashMap<>();
        for (int i = from; i < to; i++) {
            int codePoint = array[i];
            for (GlyphProvider font : fonts) {
                UnbakedGlyph glyph = font.getGlyph(codePoint);
                // Null means the provider doesn't know the code point; the next one is asked.
                if (glyph == null) continue;
                // "used" is shared between chunk workers.
                used.add(font);
                // A missing glyph counts as an answer but has no width bucket.
                if (glyph.info() != SpecialGlyphs.MISSING) {
                    charactersByWidth.computeIfAbsent(Mth.ceil(glyph.info().getAdvance(false)), k -> new IntArrayList())
                            .add(codePoint);
                }
                break;
            }
        }
        return charactersByWidth;
    }
}
