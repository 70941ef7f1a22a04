package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the game's block atlas: assets/ns/textures/block/*.png are read, solidified and stitched
 * in the background (a .png.mcmeta beside a texture makes it animated), then uploaded into images in
 * memory (no GPU) and each mip level dumped as a PNG.
 */
public class TextureAtlas implements PreparableReloadListener<SpriteLoader.Preparations> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TextureAtlas.class);
    private static final int MIP_LEVELS = 4;
    private static final int SPRITE_UBO_SIZE = 32;
    private final Identifier location;
    private final Path dumpFolder;
    private List<TextureAtlasSprite> sprites = List.of();
    private NativeImage[] mipImages = new NativeImage[0];
    private int width;
    private int height;
    private int mipLevel;

    public TextureAtlas(Identifier location, Path dumpFolder) {
        this.location = location;
        this.dumpFolder = dumpFolder;
    }

    @Override
    public SpriteLoader.Preparations prepare(ResourceManager manager) throws IOException {
        List<TextureAtlasSprite> loaded = new ArrayList<>();
        // Every PNG under textures/block becomes a sprite here, while the game picks an atlas's
        // sprites through its source definitions.
        Map<Identifier, IoSupplier<InputStream>> files = manager.listResources("textures/block", id -> true);
        for (Map.Entry<Identifier, IoSupplier<InputStream>> file : files.entrySet()) {
            String path = file.getKey().path();
            if (!path.endsWith(".png")) {
                continue;
            }
            try (InputStream in = file.getValue().get()) {
                NativeImage image = NativeImage.read(in);
                TextureUtil.solidify(image);
                // Only whether a .mcmeta file exists is checked here. Its contents, such as frame
                // time or frame size, are never read, unlike the game, which parses them.
                boolean animated = files.containsKey(new Identifier(file.getKey().namespace(), path + ".mcmeta"));
                loaded.add(new TextureAtlasSprite(new Identifier(file.getKey().namespace(), path.substring("textures/".length(), path.length() - 4)), image, animated));
            }
        }
        return SpriteLoader.stitch(loaded, MIP_LEVELS);
    }

    @Override
    public void apply(SpriteLoader.Preparations preparations, ResourceManager manager) {
        upload(preparations);
        LOGGER.info("Created: {}x{}x{} {}-atlas with {} sprite(s)", width, height, mipLevel, location, sprites.size());
        try {
            for (int level = 0; level < mipImages.length; level++) {
                mipImages[level].writeToFile(dumpFolder.resolve(location.path().replace('/', '_') + "_" + level + ".png"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void upload(SpriteLoader.Preparations preparations) {
        clearTextureData();
        width = preparations.width();
        height = preparations.height();
        mipLevel = preparations.mipLevel();
        sprites = preparations.sprites();
        ByteBuffer spriteUbos = ByteBuffer.allocate(sprites.size() * SPRITE_UBO_SIZE).order(ByteOrder.nativeOrder());
        int offset = 0;
        for (TextureAtlasSprite sprite : sprites) {
            if (sprite.isAnimated()) {
                sprite.uploadSpriteUbo(spriteUbos, offset, mipLevel, width, height, SPRITE_UBO_SIZE);
                offset += SPRITE_UBO_SIZE;
            }
        }
        uploadInitialContents();
    }

    /** Frees the previous atlas and sprite images. */
    private void clearTextureData() {
        for (NativeImage image : mipImages) {
            image.close();
        }
        for (TextureAtlasSprite sprite : sprites) {
            for (NativeImage image : sprite.byMipLevel()) {
                image.close();
            }
        }
        mipImages = new NativeImage[0];
    }

    /** Copies the first frame of every sprite, at each mip level, into the atlas images. */
    private void uploadInitialContents() {
        mipImages = new NativeImage[mipLevel + 1];
        for (int level = 0; level <= mipLevel; level++) {
            NativeImage atlas = new NativeImage(Math.max(1, width >> level), Math.max(1, height >> level));
            for (TextureAtlasSprite sprite : sprites) {
                NativeImage image = sprite.byMipLevel()[level];
                int rows = Math.max(1, sprite.height() >> level);
                for (int y = 0; y < rows && y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        atlas.setPixel((sprite.x >> level) + x, (sprite.y >> level) + y, image.getPixel(x, y));
                    }
                }
            }
            mipImages[level] = atlas;
        }
    }
}
