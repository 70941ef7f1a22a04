package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's sprite: an image (a strip of square frames when animated), its mip levels and its place in the atlas. */
public class TextureAtlasSprite {
    private final Identifier name;
    private final int width;
    private final int height;
    private final int frames;
    private NativeImage[] byMipLevel;
    int x;
    int y;

    public TextureAtlasSprite(Identifier name, NativeImage image, boolean animated) {
        this.name = name;
        this.width = image.getWidth();
        this.frames = animated ? Math.max(1, image.getHeight() / width) : 1;
        this.height = image.getHeight() / frames;
        this.byMipLevel = new NativeImage[] {image};
    }

    public void generateMipmaps(int mipLevel) {
        byMipLevel = MipmapGenerator.generateMipLevels(byMipLevel[0], mipLevel);
    }

    public boolean isAnimated() {
        return frames > 1;
    }

    /** Writes where the sprite sits in the atlas and how many frames it has, for the animation shader. */
    public void uploadSpriteUbo(ByteBuffer buffer, int startOffset, int maxMipLevel, int atlasWidth, int atlasHeight, int spriteUboSize) {
        buffer.putFloat(startOffset, (float) x / atlasWidth);
        buffer.putFloat(startOffset + 4, (float) y / atlasHeight);
        buffer.putFloat(startOffset + 8, (float) (x + width) / atlasWidth);
        buffer.putFloat(startOffset + 12, (float) (y + height) / atlasHeight);
        buffer.putInt(startOffset + 16, frames);
        buffer.putInt(startOffset + 20, maxMipLevel);
    }

    public Identifier name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    NativeImage[] byMipLevel() {
        return byMipLevel;
    }
}
