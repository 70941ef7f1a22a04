package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/** Stand-in for the game's atlas stitcher: tallest sprites first, in rows, then mipmaps for each sprite. */
public class SpriteLoader {
    private SpriteLoader() {}

    /**
     * The requested mipLevel is used as given here, while the game lowers it when the smallest
     * sprite side cannot be halved that many times.
     */
    public static Preparations stitch(List<TextureAtlasSprite> sprites, int mipLevel) {
        List<TextureAtlasSprite> sorted = new ArrayList<>(sprites);
        sorted.sort(Comparator.comparingInt((TextureAtlasSprite sprite) -> -sprite.height()).thenComparing(sprite -> sprite.name()));
        int area = 0;
        int widest = 1;
        for (TextureAtlasSprite sprite : sorted) {
            area += sprite.width() * sprite.height();
            widest = Math.max(widest, sprite.width());
        }
        int width = powerOfTwo(Math.max(widest, (int) Math.ceil(Math.sqrt(area))));
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (TextureAtlasSprite sprite : sorted) {
            if (x + sprite.width() > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            sprite.x = x;
            sprite.y = y;
            x += sprite.width();
            rowHeight = Math.max(rowHeight, sprite.height());
        }
        Consumer<Collection<TextureAtlasSprite>> mipmaps = all -> all.forEach(sprite -> sprite.generateMipmaps(mipLevel));
        mipmaps.accept(sorted);
        return new Preparations(width, powerOfTwo(y + rowHeight), mipLevel, sorted);
    }

    private static int powerOfTwo(int size) {
        return size <= 1 ? 1 : Integer.highestOneBit(size - 1) << 1;
    }

    public record Preparations(int width, int height, int mipLevel, List<TextureAtlasSprite> sprites) {}
}
