// Stand-in for the Paper server API (stubs/, see README.md): a small 3x5 pixel font for map text;
// letters are drawn upper-case and characters it lacks as blanks.
package org.bukkit.map;

import java.util.Locale;

public final class MinecraftFont {
    public static final MinecraftFont Font = new MinecraftFont();
    static final int WIDTH = 3;

    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ$.-()%:/";
    /** Five rows a glyph, one octal digit a row: 4 is the left pixel, 2 the middle, 1 the right. */
    private static final String ROWS = "75557" + "26227" + "71747" + "71317" + "55711" + "74717" + "74757" + "71222"
            + "75757" + "75717" + "25755" + "65656" + "34443" + "65556" + "74647" + "74644" + "34553" + "55755"
            + "72227" + "11152" + "55655" + "44447" + "57755" + "65555" + "25552" + "65644" + "25563" + "65655"
            + "34216" + "72222" + "55557" + "55552" + "55775" + "55255" + "55222" + "71247" + "36236" + "00002"
            + "00700" + "12221" + "42224" + "51245" + "02020" + "11244";

    private MinecraftFont() {}

    boolean[][] glyph(char c) {
        boolean[][] g = new boolean[5][WIDTH];
        int index = CHARS.indexOf(String.valueOf(c).toUpperCase(Locale.ROOT));
        if (index < 0) return g;
        for (int row = 0; row < 5; row++) {
            int bits = ROWS.charAt(index * 5 + row) - '0';
            for (int col = 0; col < WIDTH; col++) g[row][col] = (bits & (4 >> col)) != 0;
        }
        return g;
    }
}
