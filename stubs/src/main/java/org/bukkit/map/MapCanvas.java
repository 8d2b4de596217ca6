// Stand-in for the Paper server API (stubs/, see README.md): a map's 128x128 pixels; text is drawn in
// MinecraftFont, and "\u00a7f" switches it to white.
package org.bukkit.map;

import java.awt.Color;

public final class MapCanvas {
    public static final int SIZE = 128;
    private final Color[] pixels = new Color[SIZE * SIZE];

    /** Off-canvas pixels are ignored. */
    public void setPixelColor(int x, int y, Color color) {
        if (x >= 0 && y >= 0 && x < SIZE && y < SIZE) pixels[y * SIZE + x] = color;
    }

    /** Null where nothing was drawn. */
    public Color getPixelColor(int x, int y) { return pixels[y * SIZE + x]; }

    public void drawText(int x, int y, MinecraftFont font, String text) {
        Color color = Color.LIGHT_GRAY;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                if (text.charAt(++i) == 'f') color = Color.WHITE;
                continue;
            }
            boolean[][] glyph = font.glyph(c);
            for (int row = 0; row < glyph.length; row++) {
                for (int col = 0; col < glyph[row].length; col++) {
                    if (glyph[row][col]) setPixelColor(x + col, y + row, color);
                }
            }
            x += MinecraftFont.WIDTH + 1;
        }
    }
}
