package net.minecraft.client.gui.font.providers;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;

/**
 * Stand-in for the game's "bitmap" provider: a PNG grid with one row of code points per "chars" row;
 * a glyph's advance is its width up to the right-most non-transparent column, scaled to "height", plus one.
 */
public class BitmapProvider extends GlyphProvider.Mapped {
    public BitmapProvider(NativeImage image, List<int[]> rows, int height) {
        int cellWidth = image.getWidth() / rows.getFirst().length;
        int cellHeight = image.getHeight() / rows.size();
        float scale = (float) height / cellHeight;
        for (int row = 0; row < rows.size(); row++) {
            for (int column = 0; column < rows.get(row).length; column++) {
                int codePoint = rows.get(row)[column];
                if (codePoint == 0) {
                    continue;
                }
                int width = 0;
                for (int x = 0; x < cellWidth; x++) {
                    for (int y = 0; y < cellHeight; y++) {
                        if (image.getPixel(column * cellWidth + x, row * cellHeight + y) >>> 24 != 0) {
                            width = x + 1;
                        }
                    }
                }
                glyphs.put(codePoint, UnbakedGlyph.of((int) (0.5F + width * scale) + 1));
            }
        }
    }
}
