package net.minecraft.client.gui.font.providers;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Stand-in for the game's "unihex" provider: "codepoint:bitmap" lines of 16 rows each; a glyph's
 * advance is half its width up to the right-most set column (16 pixels tall drawn at 8), plus one.
 */
public class UnihexProvider extends GlyphProvider.Mapped {
    public UnihexProvider(BufferedReader hex) throws IOException {
        for (String line = hex.readLine(); line != null; line = hex.readLine()) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String bits = line.substring(colon + 1).trim();
            int rowBits = bits.length() * 4 / 16;
            BigInteger bitmap = new BigInteger(bits, 16);
            int width = 0;
            for (int bit = 0; bit < bits.length() * 4; bit++) {
                if (bitmap.testBit(bit)) {
                    width = Math.max(width, rowBits - bit % rowBits);
                }
            }
            glyphs.put(Integer.parseInt(line.substring(0, colon), 16), UnbakedGlyph.of(width / 2.0F + 1.0F));
        }
    }
}
