/*
 * Builds Android Drawables that paint the app's screen background, cards, log panel, buttons and
 * chips, with a look picked by the skin's style value and sizes scaled by a density factor s. make
 * wraps one surface kind in an Art; button and chip combine three kinds into a StateListDrawable,
 * and shadowPad reports the extra room the BRUTAL style's offset shadow needs. Art.draw resets one
 * shared Paint, moves the origin to the bounds, and sends the kind to background, card, log or
 * control. Those helpers then switch on the style, and their default branches cover BRUTAL and any
 * other style value.
 */
package fr.lantalin.pocketboot.app;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/** Draws the UI chrome (screen background, cards, buttons, small chips,
 * log panel) for the style of a {@link Skin}. */
final class SkinArt {
    /**
     * Surface kinds passed to make; Art.draw sends BG, CARD and LOG to their own painters and
     * every other value to control, so an unlisted kind is painted as an enabled, unpressed chip.
     */
    static final int BG = 0, CARD = 1, BTN = 2, BTN_DOWN = 3, BTN_OFF = 4,
            CHIP = 5, CHIP_DOWN = 6, CHIP_OFF = 7, LOG = 8;

    private SkinArt() {}

    /**
     * Each call returns a new Art, so every state of a button or chip gets its own Paint and
     * scratch objects.
     */
    static Drawable make(Skin skin, int kind, float s) {
        return new Art(skin, kind, s);
    }

    /** Button backdrop with pressed and disabled states. */
    static StateListDrawable button(Skin skin, float s) {
        // StateListDrawable uses the first entry whose states match, so disabled must come before
        // pressed, and the empty set, which matches anything, must come last.
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{-android.R.attr.state_enabled}, make(skin, BTN_OFF, s));
        sl.addState(new int[]{android.R.attr.state_pressed}, make(skin, BTN_DOWN, s));
        sl.addState(new int[]{}, make(skin, BTN, s));
        return sl;
    }

    /** Small chip backdrop with pressed and disabled states. */
    static StateListDrawable chip(Skin skin, float s) {
        // Same order as button: disabled, then pressed, then the catch-all default.
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{-android.R.attr.state_enabled}, make(skin, CHIP_OFF, s));
        sl.addState(new int[]{android.R.attr.state_pressed}, make(skin, CHIP_DOWN, s));
        sl.addState(new int[]{}, make(skin, CHIP, s));
        return sl;
    }

    /** Extra padding style 4 needs for its hard drop shadow. */
    static int shadowPad(Skin skin, float s) {
        // 5 * s is the same offset the default card branch uses for its shadow (o) and that big
        // controls use (mx); with s = 2 it gives 10 px.
        return skin.style == Skin.BRUTAL ? Math.round(5 * s) : 0;
    }

    /** A drawable for one of the {@code kind} surfaces, layered per the skin's style. */
    private static final class Art extends Drawable {
        /**
         * s is the scale for every length drawn; most sizes below are written as a count times s.
         */
        final Skin skin;
        final int kind;
        final float s;
        /**
         * One Paint is reused by every helper; shader, style, path effect and mask filter all stay
         * on it between calls, which is why draw resets it and helpers clear shaders after use.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Scratch rectangle that each roundRect call overwrites.
         */
        final RectF r = new RectF();

        Art(Skin skin, int kind, float s) { this.skin = skin; this.kind = kind; this.s = s; }

        @Override
        public void draw(Canvas c) {
            Rect b = getBounds();
            // An empty or inverted bounds draws nothing, which keeps the loops and radii below
            // away from zero or negative sizes.
            if (b.width() <= 0 || b.height() <= 0) return;
            c.save();
            // After the translate, every helper draws in local coordinates from (0,0) to (w,h);
            // save and restore undo it for the caller's canvas.
            c.translate(b.left, b.top);
            float w = b.width(), h = b.height();
            // reset also clears the anti-alias flag set in the constructor, so it is turned back
            // on right after.
            p.reset();
            p.setAntiAlias(true);
            switch (kind) {
                case BG:   background(c, w, h); break;
                case CARD: card(c, w, h); break;
                case LOG:  log(c, w, h); break;
                default:   control(c, w, h); break;
            }
            c.restore();
        }

        /** Full-bleed background: base color plus the style's texture. */
        void background(Canvas c, float w, float h) {
            p.setStyle(Paint.Style.FILL);
            switch (skin.style) {
                case Skin.NEON: {
                    // Base color plus two soft radial color washes.
                    p.setColor(skin.bg);
                    c.drawRect(0, 0, w, h, p);
                    // The gradient runs from the tinted highlight at the centre to color 0 at the
                    // radius; CLAMP keeps everything past the radius at that transparent end
                    // color, so only the top-right corner is washed.
                    p.setShader(new RadialGradient(w * 0.9f, 0, w * 0.9f,
                            Skin.alpha(skin.highlight, 56), 0, Shader.TileMode.CLAMP));
                    c.drawRect(0, 0, w, h, p);
                    p.setShader(new RadialGradient(0, h * 0.45f, w * 0.8f,
                            Skin.alpha(skin.accent, 28), 0, Shader.TileMode.CLAMP));
                    c.drawRect(0, 0, w, h, p);
                    break; }
                case Skin.TERMINAL: {
                    p.setColor(skin.bg);
                    c.drawRect(0, 0, w, h, p);
                    // Faint horizontal scanlines.
                    p.setColor(Skin.alpha(skin.accent, 13));
                    p.setStrokeWidth(Math.max(1f, s * 0.8f));
                    // The step is 3 * s, so s must be positive for this loop to move forward; with
                    // s = 2 a line is drawn every 6 px.
                    for (float d = 0; d < h; d += s * 3) c.drawLine(0, d, w, d, p);
                    // Subtle edge vignette.
                    p.setShader(new RadialGradient(w / 2f, h / 2f, Math.max(w, h) * 0.75f,
                            new int[]{0x00000000, 0x00000000, 0xB0000000},
                            new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
                    p.setStyle(Paint.Style.FILL);
                    c.drawRect(0, 0, w, h, p);
                    break; }
                case Skin.PLAN: {
                    p.setColor(skin.bg);
                    c.drawRect(0, 0, w, h, p);
                    // Crisp drafting grid: minor lines faint, every 5th brighter.
                    p.setStrokeWidth(Math.max(1f, s * 0.7f));
                    int cell = 16;
                    int i = 0;
                    for (float x = 0; x < w; x += s * cell, i++) {
                        p.setColor(Skin.alpha(0xFFFFFFFF, i % 5 == 0 ? 50 : 18));
                        c.drawLine(x, 0, x, h, p);
                    }
                    i = 0;
                    for (float y = 0; y < h; y += s * cell, i++) {
                        p.setColor(Skin.alpha(0xFFFFFFFF, i % 5 == 0 ? 50 : 18));
                        c.drawLine(0, y, w, y, p);
                    }
                    break; }
                case Skin.VERRE: {
                    // Vertical gradient with three soft color glows.
                    p.setShader(new LinearGradient(0, 0, 0, h,
                            new int[]{skin.bg, 0xFF0B2F45}, null, Shader.TileMode.CLAMP));
                    c.drawRect(0, 0, w, h, p);
                    // Each blob fills the whole rect with a radial shader, and the transparent end
                    // plus CLAMP limits the visible glow to the circle; the last one is centred on
                    // the bottom edge, so only its upper half shows.
                    blob(c, w * 0.15f, h * 0.10f, w * 0.75f, skin.subtle, 112, w, h);
                    blob(c, w * 0.95f, h * 0.50f, w * 0.85f, skin.highlight, 102, w, h);
                    blob(c, w * 0.25f, h * 1.00f, w * 0.85f, skin.accent, 85, w, h);
                    break; }
                default: {
                    // Staggered dot pattern.
                    p.setColor(skin.bg);
                    c.drawRect(0, 0, w, h, p);
                    p.setColor(0x26000000);
                    // Rows are g = 14 * s apart. Odd rows, found with (int)(y / g) % 2, shift
                    // right by 7 * s, half the spacing. With s = 2, row y = 16 gives index 0 with
                    // no shift, and y = 44 gives index 1 with a 14 px shift.
                    float g = s * 14;
                    for (float y = s * 8; y < h; y += g)
                        for (float x = s * 8 + ((int) (y / g)) % 2 * 7 * s; x < w; x += g)
                            c.drawCircle(x, y, s * 1.5f, p);
                }
            }
        }

        /**
         * Leaves its shader on the paint; the next setShader or a caller's reset replaces it.
         */
        void blob(Canvas c, float cx, float cy, float radius, int color, int a,
                  float w, float h) {
            p.setShader(new RadialGradient(cx, cy, radius, Skin.alpha(color, a),
                    0, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p);
        }

        // ---- card -------------------------------------------------------

        void card(Canvas c, float w, float h) {
            switch (skin.style) {
                case Skin.NEON: {
                    // Diagonal gradient slab with a thin edge.
                    p.setShader(new LinearGradient(0, 0, w, h,
                            Skin.mix(skin.card, 0xFFFFFFFF, 0.05f), skin.card,
                            Shader.TileMode.CLAMP));
                    // The fill uses the full bounds, and the stroke below is inset by half its
                    // width of s so the whole border stays inside the drawable.
                    roundRect(c, 0, 0, w, h, 14 * s);
                    p.setShader(null);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(s);
                    p.setColor(skin.edge);
                    roundRect(c, s / 2f, s / 2f, w - s / 2f, h - s / 2f, 14 * s);
                    break; }
                case Skin.TERMINAL: {
                    // Square panel with a tinted frame and corner brackets.
                    p.setColor(skin.card);
                    p.setStyle(Paint.Style.FILL);
                    c.drawRect(0, 0, w, h, p);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(s);
                    p.setColor(Skin.alpha(skin.accent, 128));
                    c.drawRect(s / 2f, s / 2f, w - s / 2f, h - s / 2f, p);
                    p.setStrokeWidth(2 * s);
                    p.setColor(skin.accent);
                    // The 2 * s brackets sit over the 1 * s frame, so the corners look heavier
                    // than the sides.
                    corners(c, w, h, 8 * s, 0f);
                    break; }
                case Skin.PLAN: {
                    // Dashed drafting frame with corner brackets.
                    p.setColor(0x14FFFFFF);
                    p.setStyle(Paint.Style.FILL);
                    c.drawRect(0, 0, w, h, p);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(s);
                    p.setColor(skin.edge);
                    // Dashes of 6 * s with 4 * s gaps; the effect is cleared right after so later
                    // strokes stay solid.
                    p.setPathEffect(new DashPathEffect(new float[]{6 * s, 4 * s}, 0));
                    c.drawRect(s, s, w - s, h - s, p);
                    p.setPathEffect(null);
                    p.setStrokeWidth(2 * s);
                    p.setColor(skin.accent);
                    corners(c, w, h, 10 * s, 0f);
                    break; }
                case Skin.VERRE: {
                    // Translucent white gradient slab with a hairline rim.
                    p.setShader(new LinearGradient(0, 0, 0, h,
                            0x3EFFFFFF, 0x16FFFFFF, Shader.TileMode.CLAMP));
                    roundRect(c, 0, 0, w, h, 26 * s);
                    p.setShader(null);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(s);
                    p.setColor(0x66FFFFFF);
                    roundRect(c, s / 2f, s / 2f, w - s / 2f, h - s / 2f, 26 * s);
                    break; }
                default: {
                    // Hard offset shadow, filled slab and a thick border.
                    float o = 5 * s;
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(skin.edge);
                    roundRect(c, o, o, w, h, 6 * s);
                    p.setColor(skin.card);
                    roundRect(c, 0, 0, w - o, h - o, 6 * s);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(3 * s);
                    p.setColor(skin.edge);
                    // The inset of 1.5 * s is half of the 3 * s stroke width, so the thick border
                    // lines up with the slab's outer edge.
                    roundRect(c, 1.5f * s, 1.5f * s, w - o - 1.5f * s, h - o - 1.5f * s, 6 * s);
                }
            }
        }

        /** Four corner L-brackets. */
        void corners(Canvas c, float w, float h, float len, float inset) {
            // Adding s, half of the 2 * s stroke the callers set, keeps each bracket fully inside
            // the bounds; each corner gets one horizontal and one vertical line of length len.
            float i = inset + s;
            c.drawLine(i, i, i + len, i, p);
            c.drawLine(i, i, i, i + len, p);
            c.drawLine(w - i, i, w - i - len, i, p);
            c.drawLine(w - i, i, w - i, i + len, p);
            c.drawLine(i, h - i, i + len, h - i, p);
            c.drawLine(i, h - i, i, h - i - len, p);
            c.drawLine(w - i, h - i, w - i - len, h - i, p);
            c.drawLine(w - i, h - i, w - i, h - i - len, p);
        }

        void roundRect(Canvas c, float l, float t, float rg, float b, float rx) {
            r.set(l, t, rg, b);
            // The radius is capped at half the shorter side, so small boxes become pills instead
            // of bad shapes. For example rx = 52 on a 200 x 60 box gives 30.
            float rr = Math.min(rx, Math.min(r.width(), r.height()) / 2f);
            c.drawRoundRect(r, rr, rr, p);
        }

        // ---- logview ----------------------------------------------------

        void log(Canvas c, float w, float h) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(skin.logBg);
            // NEON, VERRE and BRUTAL get rounded corners of 8, 14 and 4 times s; any other style
            // gets square corners, and only TERMINAL and PLAN add a frame.
            float rx = skin.style == Skin.NEON ? 8 * s : skin.style == Skin.VERRE ? 14 * s
                    : skin.style == Skin.BRUTAL ? 4 * s : 0f;
            roundRect(c, 0, 0, w, h, rx);
            if (skin.style == Skin.TERMINAL || skin.style == Skin.PLAN) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(s);
                p.setColor(Skin.alpha(skin.edge, 170));
                c.drawRect(s / 2f, s / 2f, w - s / 2f, h - s / 2f, p);
            }
        }

        // ---- buttons / chips -------------------------------------------

        final Path path = new Path();

        void control(Canvas c, float w, float h) {
            // These three flags come from kind alone. A chip kind gives big = false, and a
            // non-state kind sets none of them.
            boolean big = kind == BTN || kind == BTN_DOWN || kind == BTN_OFF;
            boolean down = kind == BTN_DOWN || kind == CHIP_DOWN;
            boolean off = kind == BTN_OFF || kind == CHIP_OFF;
            // The disabled fill for most styles; VERRE and the default branch use their own fixed
            // colors instead.
            int offCol = Skin.mix(skin.bg, 0xFFFFFFFF, 0.10f);
            p.setStyle(Paint.Style.FILL);
            switch (skin.style) {
                case Skin.NEON: {
                    float r = (big ? 12 : 10) * s;
                    if (off) {
                        p.setColor(offCol);
                        roundRect(c, 0, 0, w, h, r);
                        stroke(c, w, h, r, s, skin.edge);
                        break;
                    }
                    if (big) {
                        int a = skin.accent, b = skin.highlight, cc = skin.subtle;
                        // When pressed, all three gradient stops are passed through Skin.mix with
                        // white at 0.35.
                        if (down) { a = Skin.mix(a, 0xFFFFFFFF, 0.35f); b = Skin.mix(b, 0xFFFFFFFF, 0.35f); cc = Skin.mix(cc, 0xFFFFFFFF, 0.35f); }
                        p.setShader(new LinearGradient(0, 0, w, 0, new int[]{a, b, cc}, null, Shader.TileMode.CLAMP));
                        roundRect(c, 0, 0, w, h, r);
                    } else {
                        p.setColor(Skin.alpha(skin.accent, down ? 68 : 20));
                        roundRect(c, 0, 0, w, h, r);
                        stroke(c, w, h, r, s, skin.accent);
                    }
                    break; }
                case Skin.TERMINAL: {
                    if (off) {
                        p.setColor(offCol);
                        c.drawRect(0, 0, w, h, p);
                        stroke(c, w, h, 0, s, skin.edge);
                        break;
                    }
                    p.setColor(down ? skin.accent : Skin.alpha(skin.accent, big ? 34 : 16));
                    c.drawRect(0, 0, w, h, p);
                    // A pressed control is filled with the solid accent, so the accent stroke
                    // blends into the fill.
                    stroke(c, w, h, 0, big ? 1.5f * s : s, skin.accent);
                    break; }
                case Skin.PLAN: {
                    // Plate with the top-left and bottom-right corners cut off.
                    float cut = (big ? 10 : 6) * s;
                    // The path is rebuilt on every draw because its cut depends on the current w,
                    // h and control size.
                    path.reset();
                    path.moveTo(cut, 0);
                    path.lineTo(w, 0);
                    path.lineTo(w, h - cut);
                    path.lineTo(w - cut, h);
                    path.lineTo(0, h);
                    path.lineTo(0, cut);
                    path.close();
                    if (off) {
                        p.setColor(offCol);
                        c.drawPath(path, p);
                        p.setStyle(Paint.Style.STROKE);
                        p.setStrokeWidth(s);
                        p.setColor(skin.edge);
                        c.drawPath(path, p);
                        break;
                    }
                    if (big) {
                        p.setColor(down ? skin.highlight : skin.accent);
                        c.drawPath(path, p);
                        p.setStyle(Paint.Style.STROKE);
                        p.setStrokeWidth(2 * s);
                        p.setColor(skin.subtle);
                        c.drawPath(path, p);
                    } else {
                        p.setColor(down ? Skin.alpha(skin.accent, 64) : 0x10FFFFFF);
                        c.drawPath(path, p);
                        p.setStyle(Paint.Style.STROKE);
                        p.setStrokeWidth(s);
                        p.setColor(skin.accent);
                        c.drawPath(path, p);
                    }
                    break; }
                case Skin.VERRE: {
                    // A radius of h / 2 makes the ends of the control fully rounded, since
                    // roundRect caps at half the shorter side.
                    float r = h / 2f;
                    if (off) {
                        p.setColor(0x22FFFFFF);
                        roundRect(c, 0, 0, w, h, r);
                        break;
                    }
                    if (big) {
                        p.setColor(Skin.alpha(skin.highlight, 112));
                        // The blurred glow is drawn inset by 6 * s at the sides and 8 * s from the
                        // top, under the cap, so it shows mostly below the cap, which stops 6 * s
                        // short of the bottom.
                        p.setMaskFilter(new BlurMaskFilter(10 * s, BlurMaskFilter.Blur.NORMAL));
                        roundRect(c, 6 * s, 8 * s, w - 6 * s, h, r);
                        p.setMaskFilter(null);
                        // The glow's alpha would also fade the shader: the cap is opaque.
                        p.setAlpha(255);
                        int a = skin.accent, b2 = skin.highlight;
                        if (down) { a = Skin.mix(a, 0xFFFFFFFF, 0.30f); b2 = Skin.mix(b2, 0xFFFFFFFF, 0.30f); }
                        p.setShader(new LinearGradient(0, 0, w, 0, a, b2, Shader.TileMode.CLAMP));
                        roundRect(c, 0, 0, w, h - 6 * s, r);
                        p.setShader(null);
                        p.setColor(0x33FFFFFF);
                        // A translucent band over the cap's upper half, from 2 * s in down to half
                        // the cap height.
                        roundRect(c, 2 * s, 2 * s, w - 2 * s, (h - 6 * s) / 2f, r);
                    } else {
                        p.setColor(down ? 0x55FFFFFF : 0x28FFFFFF);
                        roundRect(c, 0, 0, w, h, r);
                        stroke(c, w, h, r, s, 0x80FFFFFF);
                    }
                    break; }
                default: {
                    // Hard offset shadow under a filled, bordered cap; pressing shrinks the offset.
                    float off4 = (down ? 1.5f : big ? 5 : 3) * s;
                    float mx = (big ? 5 : 3) * s;
                    float t = mx - off4;
                    float rr = (big ? 6 : 4) * s;
                    if (off) {
                        p.setColor(0xFFDDDDDD);
                        // The disabled cap is drawn at the rest position with no shadow slab; the
                        // space of mx at the right and bottom is left empty.
                        roundRect(c, 0, 0, w - mx, h - mx, rr);
                        stroke(c, w - mx, h - mx, rr, 2 * s, 0xFF888888);
                        break;
                    }
                    p.setColor(skin.edge);
                    roundRect(c, mx, mx, w, h, rr);
                    p.setColor(big ? skin.highlight : skin.card);
                    roundRect(c, t, t, w - off4, h - off4, rr);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth((big ? 3 : 2) * s);
                    p.setColor(skin.edge);
                    float ins = (big ? 1.5f : 1f) * s;
                    // The border is inset by half its stroke width (1.5 * s for a 3 * s stroke, 1
                    // * s for 2 * s) so it follows the cap's outer edge.
                    roundRect(c, t + ins, t + ins, w - off4 - ins, h - off4 - ins, rr);
                }
            }
            // Clears any gradient left by the NEON or VERRE branches, including ones that exit
            // early through break.
            p.setShader(null);
        }

        /** Outlines a w x h box inside its stroke width; square corners when rx is not positive. */
        void stroke(Canvas c, float w, float h, float rx, float sw, int col) {
            // Clears the shader so the outline uses col, and puts the style back to FILL at the
            // end, so callers can keep filling afterwards.
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(sw);
            p.setColor(col);
            if (rx <= 0) c.drawRect(sw / 2f, sw / 2f, w - sw / 2f, h - sw / 2f, p);
            else roundRect(c, sw / 2f, sw / 2f, w - sw / 2f, h - sw / 2f, rx);
            p.setStyle(Paint.Style.FILL);
        }

        /**
         * Alpha and color-filter requests are ignored; the drawn colors come only from the skin
         * and the constants here.
         */
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        /**
         * TRANSLUCENT fits because many layers use partial alpha and the rounded and cut shapes
         * leave corners empty.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
