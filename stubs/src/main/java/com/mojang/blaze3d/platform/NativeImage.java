/*
 * Keeps an image's pixels in native memory, zeroed on allocation, and reads and writes them as raw
 * ints.
 */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

/**
 * Stand-in for the game's image in native memory: RGBA pixels through LWJGL's MemoryUtil, each int
 * holding alpha in the top byte, then blue, green and red.
 */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private long pointer;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pointer = MemoryUtil.nmemCalloc(1, 4L * width * height);
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) {
            throw new IOException("Not an image");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight());
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                image.setPixel(x, y, swapRedBlue(decoded.getRGB(x, y)));
            }
        }
        return image;
    }

    private static int swapRedBlue(int color) {
        return color & 0xFF00FF00 | color >> 16 & 0xFF | (color & 0xFF) << 16;
    }

    public Format format() {
        return Format.RGBA;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getPointer() {
        return pointer;
    }

    /**
     * This stub has no bounds check, unlike the game's NativeImage, which throws
     * IllegalArgumentException for coordinates outside the image.
     */
    public int getPixel(int x, int y) {
        return MemoryUtil.memGetInt(pointer + 4L * (x + (long) y * width));
    }

    public void setPixel(int x, int y, int color) {
        MemoryUtil.memPutInt(pointer + 4L * (x + (long) y * width), color);
    }

    public void writeToFile(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out.setRGB(x, y, swapRedBlue(getPixel(x, y)));
            }
        }
        ImageIO.write(out, "png", path.toFile());
    }

    @Override
    public void close() {
        if (pointer != 0L) {
            MemoryUtil.nmemFree(pointer);
            pointer = 0L;
        }
    }

    public enum Format {
        RGBA
    }
}
