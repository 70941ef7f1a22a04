/*
 * Estimates the fraction of bilinearly filtered samples of a texture whose alpha exceeds a
 * reference value. `of` scales every texel alpha, walks each 2x2 block of neighbouring texels, and
 * `texelCoverage` counts how many points of a 4x4 interpolated grid inside that block pass, then
 * the block fractions are averaged.
 */
package me.ralnotia.fastpackload;

public final class AlphaCoverage {
    private static final int SUBSAMPLES = 4;
    private static final float[] F = new float[SUBSAMPLES];
    private static final float[] ONE_MINUS_F = new float[SUBSAMPLES];

    static {
        for (int i = 0; i < SUBSAMPLES; i++) {
            // Sample positions sit at the centres of four equal sub-intervals: 0.125, 0.375,
            // 0.625, 0.875.
            F[i] = (i + 0.5F) / SUBSAMPLES;
            ONE_MINUS_F[i] = 1.0F - F[i];
        }
    }

    private AlphaCoverage() {}

    public static float of(int[] pixels, int width, int height, float alphaRef, float alphaScale) {
        if (width < 2 || height < 2) {
            // A 1-width/height texture has no texels to filter between, so no alpha test ever sees an averaged value.
            return 0.0F;
        }
        // The top byte of each pixel indexes this table, so each alpha value is scaled and clamped
        // once; with alphaScale 2, alpha 200 maps to 1.0.
        float[] scaled = new float[256];
        for (int alphaIndex = 0; alphaIndex < 256; alphaIndex++) {
            scaled[alphaIndex] = Math.clamp(alphaIndex / 255.0F * alphaScale, 0.0F, 1.0F);
        }
        float coverage = 0.0F;
        for (int y = 0; y < height - 1; y++) {
            int row = y * width;
            int nextRow = row + width;
            // Each texel alpha is read once per row pair and reused across the slide.
            float alpha00 = scaled[pixels[row] >>> 24];
            float alpha01 = scaled[pixels[nextRow] >>> 24];
            for (int x = 0; x < width - 1; x++) {
                float alpha10 = scaled[pixels[row + x + 1] >>> 24];
                float alpha11 = scaled[pixels[nextRow + x + 1] >>> 24];
                coverage += texelCoverage(alpha00, alpha10, alpha01, alpha11, alphaRef);
                alpha00 = alpha10;
                alpha01 = alpha11;
            }
        }
        // Averages over the block count; a 3x3 texture has 2x2 = 4 blocks.
        return coverage / ((width - 1) * (height - 1));
    }

    private static float texelCoverage(float alpha00, float alpha10, float alpha01, float alpha11, float alphaRef) {
        // Interpolating zeros gives zero, which cannot exceed a non-negative reference, so
        // sampling is skipped.
        if (alpha00 == 0.0F && alpha10 == 0.0F && alpha01 == 0.0F && alpha11 == 0.0F && !(0.0F > alphaRef)) {
            return 0.0F;
        }
        if (alpha00 == 1.0F && alpha10 == 1.0F && alpha01 == 1.0F && alpha11 == 1.0F && 1.0F > alphaRef) {
            return 1.0F;
        }
        int passed = 0;
        for (int sy = 0; sy < SUBSAMPLES; sy++) {
            float fy = F[sy];
            float oneMinusFy = ONE_MINUS_F[sy];
            for (int sx = 0; sx < SUBSAMPLES; sx++) {
                float fx = F[sx];
                float oneMinusFx = ONE_MINUS_F[sx];
                float alpha = alpha00 * oneMinusFx * oneMinusFy
                        + alpha10 * fx * oneMinusFy
                        + alpha01 * oneMinusFx * fy
                        + alpha11 * fx * fy;
                if (alpha > alphaRef) {
                    passed++;
                }
            }
        }
        // 16 is SUBSAMPLES squared; 6 passing samples give 0.375.
        return passed / 16.0F;
    }
}
