package com.mojang.blaze3d.platform;

/**
 * Stand-in for the game's texture helpers. solidify fills in the colour of fully transparent pixels,
 * ring by ring from the coloured ones (the average of the coloured 4-neighbours, rounded down), so
 * filtering does not pull dark colour into cut-out edges; alpha is kept. Plain repeated sweeps.
 */
public final class TextureUtil {
    private TextureUtil() {}

    public static void solidify(NativeImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        boolean[] coloured = new boolean[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = image.getPixel(i % width, i / width);
            coloured[i] = pixels[i] >>> 24 != 0;
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            int[] next = pixels.clone();
            boolean[] nextColoured = coloured.clone();
            for (int i = 0; i < pixels.length; i++) {
                if (coloured[i]) {
                    continue;
                }
                int x = i % width;
                int y = i / width;
                int count = 0;
                int red = 0;
                int green = 0;
                int blue = 0;
                for (int n : new int[] {x > 0 ? i - 1 : -1, x < width - 1 ? i + 1 : -1, y > 0 ? i - width : -1, y < height - 1 ? i + width : -1}) {
                    if (n >= 0 && coloured[n]) {
                        count++;
                        red += pixels[n] & 0xFF;
                        green += pixels[n] >> 8 & 0xFF;
                        blue += pixels[n] >> 16 & 0xFF;
                    }
                }
                if (count > 0) {
                    next[i] = pixels[i] & 0xFF000000 | blue / count << 16 | green / count << 8 | red / count;
                    nextColoured[i] = true;
                    changed = true;
                }
            }
            pixels = next;
            coloured = nextColoured;
        }
        for (int i = 0; i < pixels.length; i++) {
            image.setPixel(i % width, i / width, pixels[i]);
        }
    }
}
