package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Stand-in for the game's mipmaps: each level averages 2x2 pixels of the one above; in an image with
 * transparent pixels, each level's alpha is scaled so that as many samples pass the alpha test as in
 * the base image.
 */
public class MipmapGenerator {
    private static final float ALPHA_REF = 0.5F;

    public static NativeImage[] generateMipLevels(NativeImage base, int mipLevel) {
        NativeImage[] levels = new NativeImage[mipLevel + 1];
        levels[0] = base;
        boolean cutout = false;
        for (int y = 0; y < base.getHeight(); y++) {
            for (int x = 0; x < base.getWidth(); x++) {
                cutout |= base.getPixel(x, y) >>> 24 == 0;
            }
        }
        float coverage = cutout ? alphaTestCoverage(base, ALPHA_REF, 1.0F) : 0.0F;
        for (int level = 1; level <= mipLevel; level++) {
            NativeImage above = levels[level - 1];
            NativeImage image = new NativeImage(Math.max(1, above.getWidth() >> 1), Math.max(1, above.getHeight() >> 1));
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int color = 0;
                    for (int shift = 0; shift < 32; shift += 8) {
                        int sum = 0;
                        for (int i = 0; i < 4; i++) {
                            sum += above.getPixel(Math.min(2 * x + i % 2, above.getWidth() - 1), Math.min(2 * y + i / 2, above.getHeight() - 1)) >>> shift & 0xFF;
                        }
                        color |= sum / 4 << shift;
                    }
                    image.setPixel(x, y, color);
                }
            }
            if (cutout) {
                scaleAlphaToCoverage(image, coverage);
            }
            levels[level] = image;
        }
        return levels;
    }

    private static void scaleAlphaToCoverage(NativeImage image, float coverage) {
        float low = 0.0F;
        float high = 4.0F;
        float scale = 1.0F;
        for (int step = 0; step < 10; step++) {
            scale = (low + high) / 2.0F;
            if (alphaTestCoverage(image, ALPHA_REF, scale) > coverage) {
                high = scale;
            } else {
                low = scale;
            }
        }
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int color = image.getPixel(x, y);
                int alpha = Math.min(255, (int) ((color >>> 24) * scale));
                image.setPixel(x, y, color & 0xFFFFFF | alpha << 24);
            }
        }
    }

    /**
     * The share of bilinearly filtered samples, 4x4 in each cell between four neighbouring pixels, whose
     * scaled alpha passes "alpha > alphaRef".
     */
    public static float alphaTestCoverage(NativeImage image, float alphaRef, float alphaScale) {
        int width = image.getWidth();
        int height = image.getHeight();
        float coverage = 0.0F;
        for (int y = 0; y < height - 1; y++) {
            for (int x = 0; x < width - 1; x++) {
                float alpha00 = scaledAlpha(image, x, y, alphaScale);
                float alpha10 = scaledAlpha(image, x + 1, y, alphaScale);
                float alpha01 = scaledAlpha(image, x, y + 1, alphaScale);
                float alpha11 = scaledAlpha(image, x + 1, y + 1, alphaScale);
                int passed = 0;
                for (int sy = 0; sy < 4; sy++) {
                    float fy = (sy + 0.5F) / 4;
                    for (int sx = 0; sx < 4; sx++) {
                        float fx = (sx + 0.5F) / 4;
                        float alpha = alpha00 * (1.0F - fx) * (1.0F - fy) + alpha10 * fx * (1.0F - fy)
                                + alpha01 * (1.0F - fx) * fy + alpha11 * fx * fy;
                        if (alpha > alphaRef) {
                            passed++;
                        }
                    }
                }
                coverage += passed / 16.0F;
            }
        }
        return width < 2 || height < 2 ? 0.0F : coverage / ((width - 1) * (height - 1));
    }

    private static float scaledAlpha(NativeImage image, int x, int y, float alphaScale) {
        return Math.clamp((float) (image.getPixel(x, y) >>> 24) / 255.0F * alphaScale, 0.0F, 1.0F);
    }
}
