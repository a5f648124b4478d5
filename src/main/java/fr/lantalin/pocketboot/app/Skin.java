/*
 * Defines five fixed themes as immutable sets of colours, status colours and font names, plus two
 * ARGB helpers. Each style constant equals that theme's position in ALL. Callers fetch a theme by
 * index through get, which falls back to the first entry for any out-of-range index. mix and alpha
 * derive new opaque or translucent colours from palette values.
 */
package fr.lantalin.pocketboot.app;

/**
 * Thèmes : chaque skin est un jeu de couleurs appliqué par l'interface.
 */
final class Skin {
    /**
     * These values also serve as indexes into ALL, because the entries are listed in the same
     * order. Reordering either the constants or the entries would break that match.
     */
    static final int NEON = 0, TERMINAL = 1, PLAN = 2, VERRE = 3, BRUTAL = 4;
    /**
     * Each entry has a style and display name, 11 palette colours, 3 status colours, the light
     * flag, title, body and mono font family names, and the titleBold flag.
     */
    static final Skin[] ALL = {
        //  couleurs : bg, card, edge, accent, highlight, subtle, txt, dim, onAccent, logBg, logTxt
        //  statuts  : ok, warn, err
        new Skin(NEON, "Néon",
            new int[]{0xFF04060E, 0xFF0B1020, 0xFF1B2A55, 0xFF22E5FF, 0xFF7C5CFF, 0xFFFF2BD6, 0xFFE6ECFF, 0xFF7F8DB8, 0xFF03131A, 0xFF070B18, 0xFF7F8DB8},
            new int[]{0xFF27F5A0, 0xFFFFB020, 0xFFFF4D6D},
            false, "", "", "",
            true),
        new Skin(TERMINAL, "Terminal",
            new int[]{0xFF010A04, 0xFF03130A, 0xFF135A2E, 0xFF3DFF7A, 0xFF22C55E, 0xFFC6FF3D, 0xFFB8FFCB, 0xFF4FA86A, 0xFF021008, 0xFF000000, 0xFF4FA86A},
            new int[]{0xFF3DFF7A, 0xFFFFD24A, 0xFFFF5C5C},
            false, "monospace", "monospace", "monospace",
            true),
        new Skin(PLAN, "Plan",
            new int[]{0xFF0A2A4F, 0xFF0D3560, 0xFF7FB2E6, 0xFFFFFFFF, 0xFF9CD0FF, 0xFFFFD166, 0xFFEAF4FF, 0xFF8DB4DC, 0xFF0A2A4F, 0xFF082244, 0xFF9CD0FF},
            new int[]{0xFF7CF0B5, 0xFFFFD166, 0xFFFF8A8A},
            false, "sans-serif-condensed", "sans-serif-condensed", "monospace",
            true),
        new Skin(VERRE, "Verre",
            new int[]{0xFF160C33, 0xFF2A2250, 0xFFB9A8FF, 0xFF8EF7FF, 0xFFB69CFF, 0xFFFF9EDB, 0xFFFFFFFF, 0xFFD5DBFF, 0xFF160C33, 0xFF120A2A, 0xFFD5DBFF},
            new int[]{0xFF7CFFCB, 0xFFFFE08A, 0xFFFF9AA8},
            false, "sans-serif-light", "sans-serif", "sans-serif-medium",
            false),
        new Skin(BRUTAL, "Brutal",
            new int[]{0xFFFFD60A, 0xFFFFFFFF, 0xFF111111, 0xFF2F3CFF, 0xFFFF3D81, 0xFF00B56A, 0xFF111111, 0xFF3D3D3D, 0xFF111111, 0xFF111111, 0xFFFFD60A},
            new int[]{0xFF008A52, 0xFFB35900, 0xFFD0103A},
            true, "sans-serif-black", "sans-serif-medium", "monospace",
            true),
    };

    final int style, bg, card, edge, accent, highlight, subtle, txt, dim, onAccent, logBg, logTxt;
    final int ok, warn, err;
    /**
     * Set only for BRUTAL among the shown entries.
     */
    final boolean light;
    final String fTitle, fBody, fMono;
    final boolean titleBold;
    final String name;

    /**
     * c needs at least 11 colours and status at least 3, in the order listed above ALL; shorter
     * arrays throw ArrayIndexOutOfBoundsException.
     */
    private Skin(int style, String name, int[] c, int[] status,
                 boolean light, String fT, String fB, String fM, boolean tb) {
        this.style = style;
        this.name = name;
        this.bg = c[0]; this.card = c[1]; this.edge = c[2]; this.accent = c[3];
        this.highlight = c[4]; this.subtle = c[5]; this.txt = c[6]; this.dim = c[7];
        this.onAccent = c[8]; this.logBg = c[9]; this.logTxt = c[10];
        this.ok = status[0]; this.warn = status[1]; this.err = status[2];
        this.light = light;
        this.fTitle = fT; this.fBody = fB; this.fMono = fM; this.titleBold = tb;
    }

    /**
     * Any index outside 0..ALL.length-1 falls back to ALL[0]. For example, get(7) and get(-1) both
     * return the first theme.
     */
    static Skin get(int i) { return ALL[(i >= 0 && i < ALL.length) ? i : 0]; }

    /** Mélange linéaire de deux couleurs (t=0 → a, t=1 → b). */
    static int mix(int a, int b, float t) {
        // Each 8-bit channel is interpolated separately and rounded. For red 0x00 and 0xFF at
        // t=0.5, the result is round(127.5) = 128, or 0x80. The input alpha bytes are ignored, and
        // the result is always fully opaque.
        int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /**
     * Keeps the RGB bits of c and replaces its top byte with a, which is expected in 0..255. For
     * example, a = 0x80 gives about half opacity.
     */
    static int alpha(int c, int a) { return (a << 24) | (c & 0xFFFFFF); }
}
