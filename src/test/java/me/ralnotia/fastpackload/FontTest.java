/*
 * Checks font provider filtering and width grouping: results through FontSet.reload with parallel
 * filters on and off, agreement between FontFilterResolver runs with one and with eight threads,
 * and warming of lazily answered glyphs through FontManager's finalizeProviderLoading, called by
 * reflection. LazyProvider claims more glyphs than it answers and records each code point it is
 * asked for, so the tests can see which glyphs were looked up and that unanswered ones get no
 * width.
 */
package me.ralnotia.fastpackload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.SpaceProvider;
import com.mojang.blaze3d.font.TrueTypeGlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.awt.Font;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.client.gui.font.AllMissingGlyphProvider;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.font.FontOption;
import net.minecraft.client.gui.font.FontSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FontTest {
    /**
     * Passes only when the uniform option is off, so giving FontOption.UNIFORM drops any provider
     * with this filter.
     */
    private static final FontOption.Filter NOT_UNIFORM = FontOption.Filter.parse(JsonParser.parseString("{\"uniform\": false}").getAsJsonObject());

    /** Claims 'a' to 'z' and the code points from 0x1000 on, answers the vowels and those, and keeps what it is asked. */
    private static final class LazyProvider implements GlyphProvider {
        /**
         * A concurrent set, since the parallel modes may ask from several threads at once.
         */
        final Set<Integer> asked = ConcurrentHashMap.newKeySet();
        /**
         * How many code points from 0x1000 upward are claimed on top of the 26 letters.
         */
        final int extra;

        LazyProvider(int extra) {
            this.extra = extra;
        }

        @Override
        public UnbakedGlyph getGlyph(int codePoint) {
            asked.add(codePoint);
            // The 21 claimed consonants answer null; the vowels and every code point from 0x1000
            // up, claimed or not, get an advance of 3.5.
            return "aeiou".indexOf(codePoint) >= 0 || codePoint >= 0x1000 ? UnbakedGlyph.of(3.5F) : null;
        }

        @Override
        public IntSet getSupportedGlyphs() {
            // A new set on each call, holding 26 + extra code points.
            IntSet all = new IntOpenHashSet();
            "abcdefghijklmnopqrstuvwxyz".chars().forEach(all::add);
            for (int i = 0; i < extra; i++) {
                all.add(0x1000 + i);
            }
            return all;
        }
    }

    @BeforeEach
    void defaults() throws Exception {
        Tests.defaults();
    }

    private static SpaceProvider space(String advances) {
        return new SpaceProvider(JsonParser.parseString("{\"advances\": " + advances + "}").getAsJsonObject());
    }

    private static TrueTypeGlyphProvider dejaVu() throws Exception {
        // Loads DejaVu Sans from a fixed Linux path, so this test needs that font installed there.
        return new TrueTypeGlyphProvider(Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")).deriveFont(11.0F), 1.0F, "");
    }

    /** The providers a font keeps and its width groups (each sorted when it is asked to be), as a comparable string. */
    private static String select(List<GlyphProvider.Conditional> providers, Set<FontOption> options, boolean sort) {
        FontSet font = new FontSet();
        font.reload(providers, options);
        // A TreeMap lists widths in ascending order; without sort, each group keeps the order the
        // font built it in, so comparing with the sorted form checks that order.
        Map<Integer, List<Integer>> widths = new TreeMap<>();
        font.glyphsByWidth().forEach((width, codePoints) -> widths.put(width, (sort ? codePoints.intStream().sorted() : codePoints.intStream()).boxed().toList()));
        return font.providers().stream().map(provider -> provider.getClass().getSimpleName()).toList() + " " + widths;
    }

    @Test
    void providersAndWidthsAreResolvedInParallelAsTheGameResolvesThem() throws Exception {
        List<GlyphProvider.Conditional> providers = List.of(
                new GlyphProvider.Conditional(space("{\" \": 4, \"A\": 7.5}"), FontOption.Filter.ALWAYS_PASS),
                new GlyphProvider.Conditional(new LazyProvider(150_000), NOT_UNIFORM),
                new GlyphProvider.Conditional(new AllMissingGlyphProvider(), FontOption.Filter.ALWAYS_PASS));
        // An unknown provider type makes every code point scanned, in 8 chunks merged in order: each width group ascends.
        FastPackLoadConfig.get().discoveryThreads = 8;
        String parallel = select(providers, Set.of(), false);
        // All three providers are kept, in the order given: with no options set, the not-uniform
        // filter passes.
        assertTrue(parallel.startsWith("[SpaceProvider, LazyProvider, AllMissingGlyphProvider]"));
        // The unsorted result equals the sorted one, so every width group already ascends.
        assertEquals(select(providers, Set.of(), true), parallel);
        FastPackLoadConfig.get().parallelFontFilters = false;
        // With parallel filters off, the sorted result must match the parallel one.
        assertEquals(parallel, select(providers, Set.of(), true));
    }

    @Test
    void claimAndScanModesAgreeAndMissingGlyphsOrDroppedProvidersGetNoWidth() throws Exception {
        List<GlyphProvider.Conditional> known = List.of(
                new GlyphProvider.Conditional(space("{\"a\": 2, \"b\": 2.5, \"\u00e9\": 9}"), FontOption.Filter.ALWAYS_PASS),
                new GlyphProvider.Conditional(space("{\"a\": 5, \"c\": 1}"), FontOption.Filter.ALWAYS_PASS),
                new GlyphProvider.Conditional(dejaVu(), NOT_UNIFORM),
                new GlyphProvider.Conditional(new AllMissingGlyphProvider(), FontOption.Filter.ALWAYS_PASS));
        // One run with one thread and one with eight, named claim and scan after the two modes the
        // test compares; both must keep the same providers.
        FontFilterResolver.Result claim = FontFilterResolver.resolve(known, Set.of(), 1);
        FontFilterResolver.Result scan = FontFilterResolver.resolve(known, Set.of(), 8);
        assertEquals(claim.fonts(), scan.fonts());
        // Both modes drop one of the four providers.
        assertEquals(3, claim.fonts().size());
        // Groups are compared as sets because the two modes may list a group's code points in
        // different orders; the key-set check that follows catches any group found only by claim.
        for (int width : scan.charactersByWidth().keySet()) {
            assertEquals(new IntOpenHashSet(claim.charactersByWidth().get(width)), new IntOpenHashSet(scan.charactersByWidth().get(width)));
        }
        assertEquals(scan.charactersByWidth().keySet(), claim.charactersByWidth().keySet());

        LazyProvider lazy = new LazyProvider(0);
        FontFilterResolver.Result missing = FontFilterResolver.resolve(List.of(new GlyphProvider.Conditional(lazy, FontOption.Filter.ALWAYS_PASS),
                new GlyphProvider.Conditional(new AllMissingGlyphProvider(), FontOption.Filter.ALWAYS_PASS)), Set.of(), 2);
        assertEquals(2, missing.fonts().size());
        // Only the five vowels get a width, 3.5 being grouped under 4 here; the consonants that
        // are claimed but answer null are left out.
        assertEquals(Map.of(4, List.of((int) 'a', (int) 'e', (int) 'i', (int) 'o', (int) 'u')), Map.copyOf(missing.charactersByWidth()));

        // Giving the uniform option drops the only provider, leaving no fonts and no widths.
        FontFilterResolver.Result none = FontFilterResolver.resolve(List.of(new GlyphProvider.Conditional(space("{\"a\": 1}"), NOT_UNIFORM)), Set.of(FontOption.UNIFORM), 2);
        assertTrue(none.fonts().isEmpty() && none.charactersByWidth().isEmpty());
    }

    @Test
    void lazyGlyphsAreWarmedUpAheadOfTime() throws Exception {
        // The method is not accessible from here, hence setAccessible.
        Method finalize = FontManager.class.getDeclaredMethod("finalizeProviderLoading", List.class, GlyphProvider.Conditional.class);
        finalize.setAccessible(true);
        List<String> seen = new ArrayList<>();
        for (boolean parallel : new boolean[] {true, false}) {
            FastPackLoadConfig.get().parallelFontFilters = parallel;
            LazyProvider lazy = new LazyProvider(150_000);
            long tasks = Tests.poolTasks();
            // A mutable list, since the call replaces entries in it; afterwards the first entry is
            // the missing-glyph provider.
            List<GlyphProvider.Conditional> providers = new ArrayList<>(List.of(new GlyphProvider.Conditional(lazy, FontOption.Filter.ALWAYS_PASS)));
            finalize.invoke(new FontManager(), providers, new GlyphProvider.Conditional(new AllMissingGlyphProvider(), FontOption.Filter.ALWAYS_PASS));
            assertTrue(providers.getFirst().provider() instanceof AllMissingGlyphProvider);
            // In parallel, the shared pool takes part of the work.
            assertEquals(parallel, Tests.poolTasks() > tasks);
            // A sorted copy, so the code points asked in each mode compare regardless of the order
            // they were asked in.
            seen.add(new java.util.TreeSet<>(lazy.asked).toString());
        }
        // Both modes ask the same code points, starting with 'a', 'b' and 'c' (97, 98, 99), so the
        // consonants that answer null are asked too.
        assertEquals(seen.get(0), seen.get(1));
        assertTrue(seen.get(0).startsWith("[97, 98, 99"), seen.get(0).substring(0, 20));
    }
}
