/*
 * Checks the mod's texture work against the game's own path on the same input: solidify, atlas
 * mipmaps, alpha coverage and the atlas-upload profile lines. Each test flips a FastPackLoadConfig
 * flag between two runs. The config is one shared static instance, so the @BeforeEach reset to
 * defaults keeps one test's flag changes from leaking into the next. Every comparison is exact,
 * pixel for pixel or byte for byte, so any rounding difference between the two paths fails.
 */
package me.ralnotia.fastpackload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextureTest {
    @TempDir
    Path dir;

    @BeforeEach
    void defaults() throws Exception {
        Tests.defaults();
    }

    /** A cut-out texture: random colours, about a third of the pixels fully transparent. */
    private static NativeImage image(int width, int height, long seed) {
        Random random = new Random(seed);
        NativeImage image = new NativeImage(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // One time in three the colour is masked to 0xFFFFFF, which clears alpha and makes
                // a fully transparent pixel. Otherwise OR-ing 0x40000000 forces alpha to at least
                // 0x40, so no other pixel is fully transparent.
                image.setPixel(x, y, random.nextInt(3) == 0 ? random.nextInt() & 0xFFFFFF : random.nextInt() | 0x40000000);
            }
        }
        return image;
    }

    private static int[] pixels(NativeImage image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            // Row-major index: with width 37, i = 40 gives x = 3, y = 1.
            pixels[i] = image.getPixel(i % image.getWidth(), i / image.getWidth());
        }
        return pixels;
    }

    @Test
    void solidifyFillsTransparentPixelsAsTheGameDoes() {
        NativeImage fast = image(37, 23, 1);
        NativeImage game = image(37, 23, 1);
        // Both images come from the same seed, so they start identical. The fast image is
        // solidified under the default config, before fastSolidify is turned off for the game
        // image.
        TextureUtil.solidify(fast);
        FastPackLoadConfig.get().fastSolidify = false;
        TextureUtil.solidify(game);
        assertArrayEquals(pixels(game), pixels(fast));
    }

    @Test
    void solidifyFillsRingByRingAndLeavesEmptyImagesAlone() {
        // Red at the left end, blue at the right: ring 1 copies each, ring 2 (the middle) averages them.
        int[] row = {0xFF0000FF, 0x00123456, 0x00000000, 0x00ABCDEF, 0xFFFF0000};
        Solidify.apply(row, 5, 1);
        // Only the colour of transparent pixels changes, and their alpha stays 0. Per channel,
        // (0xFF + 0x00) / 2 rounds down to 0x7F in the middle.
        assertArrayEquals(new int[] {0xFF0000FF, 0x000000FF, 0x007F007F, 0x00FF0000, 0xFFFF0000}, row);
        // A coloured pixel fills its column first, then the corners from two filled neighbours.
        int[] square = new int[9];
        square[4] = 0x80306090;
        Solidify.apply(square, 3, 3);
        for (int pixel : square) {
            assertEquals(0x306090, pixel & 0xFFFFFF);
        }
        // The filled pixels are checked on colour only; the source pixel keeps its own alpha of
        // 0x80.
        assertEquals(0x80306090, square[4]);
        int[] empty = {0x00102030, 0x00405060};
        // No pixel has any alpha, so there is nothing to spread and the colours are left
        // untouched.
        Solidify.apply(empty, 2, 1);
        assertArrayEquals(new int[] {0x00102030, 0x00405060}, empty);
    }

    /** The atlas's level dumps for 12 textures: 16x64 with a .png.mcmeta, 16x32 without, the rest 16x16. */
    private List<byte[]> stitched(boolean parallel) throws Exception {
        // Set before the atlas is built, so prepare and apply both run under this setting.
        FastPackLoadConfig.get().parallelMipmapGeneration = parallel;
        // A TreeMap gives the zip a fixed entry order. Only texture 0 gets the mcmeta, which makes
        // it the one animated sprite.
        Map<String, Object> entries = new TreeMap<>(Map.of("assets/test/textures/block/0.png.mcmeta", "{\"animation\": {}}"));
        for (int i = 0; i < 12; i++) {
            Path png = dir.resolve(i + ".png");
            // Seeding each image with its index makes the parallel and the serial call stitch
            // identical pixels.
            image(16, 64 >> Math.min(i, 2), i).writeToFile(png);
            entries.put("assets/test/textures/block/" + i + ".png", Files.readAllBytes(png));
        }
        TextureAtlas atlas = new TextureAtlas(new Identifier("test", "atlas"), dir);
        try (ResourceManager manager = new ResourceManager(List.of(Tests.pack(Tests.zip(dir.resolve("textures.zip"), false, entries))))) {
            atlas.apply(atlas.prepare(manager), manager);
        }
        List<byte[]> levels = new ArrayList<>();
        // The atlas is given dir and leaves one dump per mip level there, atlas_0.png to
        // atlas_4.png; these are read back as raw bytes.
        for (int level = 0; level < 5; level++) {
            levels.add(Files.readAllBytes(dir.resolve("atlas_" + level + ".png")));
        }
        return levels;
    }

    @Test
    void mipmapsAreGeneratedInParallelAsTheGameGeneratesThem() throws Exception {
        // The shared pool's task count is global, so each phase is measured as a difference. The
        // parallel run must give the pool work, and the serial run must give it none.
        long tasks = Tests.poolTasks();
        List<byte[]> parallel = stitched(true);
        assertTrue(Tests.poolTasks() > tasks);
        tasks = Tests.poolTasks();
        List<byte[]> game = stitched(false);
        assertEquals(tasks, Tests.poolTasks());
        for (int level = 0; level < 5; level++) {
            assertArrayEquals(game.get(level), parallel.get(level));
        }
    }

    @Test
    void alphaCoverageMatchesTheGameIncludingOneWideImages() {
        // Images one pixel wide, one pixel tall and 1x1 reach the edge cases. Each size gets its
        // own seed; for example, 9x7 gives 9 * 31 + 7 = 286.
        int[][] sizes = {{9, 7}, {1, 6}, {6, 1}, {1, 1}, {2, 2}};
        for (int[] size : sizes) {
            NativeImage image = image(size[0], size[1], size[0] * 31L + size[1]);
            for (float scale : new float[] {0.5F, 1.0F, 2.0F}) {
                // The fast result is taken first. Then the flag is cleared to get the game's value
                // for the same image, threshold and scale. The assertion message names the size
                // that failed.
                FastPackLoadConfig.get().fastAlphaCoverage = true;
                float fast = MipmapGenerator.alphaTestCoverage(image, 0.5F, scale);
                FastPackLoadConfig.get().fastAlphaCoverage = false;
                assertEquals(MipmapGenerator.alphaTestCoverage(image, 0.5F, scale), fast, size[0] + "x" + size[1]);
            }
        }
        NativeImage opaque = new NativeImage(3, 3);
        for (int i = 0; i < 9; i++) {
            opaque.setPixel(i % 3, i / 3, 0xFFFFFFFF);
        }
        FastPackLoadConfig.get().fastAlphaCoverage = true;
        // An all-opaque image must give exactly 1. A fresh image is zero-filled, so every alpha is
        // 0 and it must give exactly 0.
        assertEquals(1.0F, MipmapGenerator.alphaTestCoverage(opaque, 0.5F, 1.0F));
        assertEquals(0.0F, MipmapGenerator.alphaTestCoverage(new NativeImage(3, 3), 0.5F, 1.0F));
    }

    @Test
    void atlasUploadIsBrokenDownWhenProfiling() throws Exception {
        // Log output goes to standard error and is captured by Tests.log. Texture 0's mcmeta is
        // what makes the atlas report one animated sprite.
        FastPackLoadConfig.get().profileReloads = true;
        String log = Tests.log(() -> stitched(true));
        assertTrue(log.contains("[FastPackLoad]   atlas test:atlas: free previous"), log);
        assertTrue(log.contains("(1 animated)"), log);
        // With profiling off, the same stitch must log no atlas breakdown at all.
        FastPackLoadConfig.get().profileReloads = false;
        assertFalse(Tests.log(() -> stitched(true)).contains("atlas test:atlas"));
    }
}
