// Stand-in for the Paper server API (stubs/, see README.md): a map's 128x128 pixels; text is drawn in
// MinecraftFont, and a colour code "\u00a7N;" switches it to colour N of the map palette.
package org.bukkit.map;

import java.awt.Color;

public final class MapCanvas {
    public static final int SIZE = 128;
    /** The first base colours of the palette; colour N is shade N % 4 of base colour N / 4. */
    private static final Color[] BASE = {Color.BLACK, new Color(127, 178, 56), new Color(247, 233, 163),
            new Color(199, 199, 199), Color.RED, new Color(160, 160, 255), new Color(167, 167, 167),
            new Color(0, 124, 0), Color.WHITE};
    private static final int[] SHADE = {180, 220, 255, 135};
    private final Color[] pixels = new Color[SIZE * SIZE];

    /** Off-canvas pixels are ignored. */
    public void setPixelColor(int x, int y, Color color) {
        if (x >= 0 && y >= 0 && x < SIZE && y < SIZE) pixels[y * SIZE + x] = color;
    }

    /** Null where nothing was drawn. */
    public Color getPixelColor(int x, int y) { return pixels[y * SIZE + x]; }

    /** A colour code without its closing ';' or number throws IllegalArgumentException. */
    public void drawText(int x, int y, MinecraftFont font, String text) {
        Color color = Color.LIGHT_GRAY;
        for (int i = 0; i < text.length(); i++) {
            // A newline is drawn as a blank here; Bukkit goes on at the first x one line lower.
            char c = text.charAt(i);
            if (c == '\u00a7') {
                int end = text.indexOf(';', i);
                if (end < 0 || !text.substring(i + 1, end).matches("[0-9]+")) {
                    throw new IllegalArgumentException("Text contains unterminated color string");
                }
                color = palette(Integer.parseInt(text.substring(i + 1, end)));
                i = end;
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

    /** Colours past the base colours this stand-in knows are drawn light grey. */
    private static Color palette(int index) {
        if (index / 4 >= BASE.length) return Color.LIGHT_GRAY;
        Color base = BASE[index / 4];
        int shade = SHADE[index % 4];
        return new Color(base.getRed() * shade / 255, base.getGreen() * shade / 255, base.getBlue() * shade / 255);
    }

    /** Copies what the other canvas drew onto this one. */
    void draw(MapCanvas other) {
        for (int i = 0; i < pixels.length; i++) {
            if (other.pixels[i] != null) pixels[i] = other.pixels[i];
        }
    }
}
