/*
 * Draws a transfer dashboard on a Canvas: an optional percentage header, a bottom progress bar,
 * and two circular dials for download and write speed. Callers push state through set, setSpeeds,
 * setActive and celebrate. setSpeeds stores raw targets and picks dial scales, while onDraw eases
 * the displayed values towards those targets using the time elapsed since lastT. Two shared Paints
 * (p for shapes, t for text) are reconfigured before each use, so every helper sets the style,
 * cap, width and colour it needs. In the NEON and VERRE styles onDraw keeps reposting itself while
 * anything still moves, and a fixed 90-slot particle pool carries confetti and comet sparks from
 * frame to frame.
 */
package fr.lantalin.pocketboot.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.Locale;
import java.util.Random;

/**
 * Transfer console: a progress bar with a percentage header and two speed
 * dials (download and write) that ease towards each new sample, with
 * auto-picked scales, a drifting rainbow sheen and particle effects.
 */
public final class SpeedBoard extends View {

    /** Magnitude ladder: top of scale shown on each dial (MB/s). */
    private static final float[] SCALES = {
            5f, 10f, 20f, 40f, 60f, 100f, 150f, 250f, 400f, 600f, 1000f};

    /**
     * dl and wr are the latest clamped samples that the needles ease towards, peakDl and peakWr
     * are decaying peaks that drive scale choice, and frac is progress clamped to [0,1].
     */
    private float frac, dl, wr, peakDl, peakWr;
    /**
     * shownDl and shownWr are the eased values actually drawn; both scales start at 10 until the
     * first sample arrives.
     */
    private float shownDl, shownWr, scaleDl = SCALES[1], scaleWr = SCALES[1];
    private float phase;            // sheen drift [0,1)
    private float flash;            // accent burst [0,1]
    /**
     * Uptime of the last frame or sample; 0 means the next frame uses a nominal 16 ms step.
     */
    private long lastT;
    /**
     * fancy turns on glows, gradients, particles and the self-driven redraw loop.
     */
    private boolean active, fancy = true;
    private int accent = 0xFF22E5FF, subtle = 0xFFFF2BD6, txt = 0xFFE6ECFF, dim = 0xFF7F8DB8;
    private int track = 0xFF111A36, off = 0xFF18213F;
    private String sub = "", label = "", capA = "", capB = "", unit = "Mo/s";

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Sizes multiplied by this follow the display density and the user's font scale.
     */
    private final float sd;
    private Typeface fTitle = Typeface.DEFAULT_BOLD, fMono = Typeface.MONOSPACE;
    private boolean showHead = true;

    /**
     * Fixed particle capacity; any slot with life <= 0 is free for reuse.
     */
    private static final int MAXP = 90;
    private static final int[] CONFETTI = {
            0xFF22E5FF, 0xFFB44CFF, 0xFFFF2BD6, 0xFFFF8A2B, 0xFFFFE14D, 0xFF3DFF8A};
    private static final int[] RAINBOW = {
            0xFF22E5FF, 0xFF4D7CFF, 0xFFB44CFF,
            0xFFFF2BD6, 0xFFFF8A2B, 0xFFFFE14D, 0xFF3DFF8A};
    private final float[] px = new float[MAXP], py = new float[MAXP];
    private final float[] vx = new float[MAXP], vy = new float[MAXP];
    private final float[] life = new float[MAXP], size = new float[MAXP];
    private final int[] pc = new int[MAXP];
    private final Random rnd = new Random();
    /**
     * Step of the latest frame, handed to comet from gauge.
     */
    private float lastDt = 0.016f;

    public SpeedBoard(Context c) {
        super(c);
        sd = c.getResources().getDisplayMetrics().scaledDensity;
        // Text is centred on the x passed in, so callers give the centre of each label.
        t.setTextAlign(Paint.Align.CENTER);
        p.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setUnit(String u) { unit = u; invalidate(); }

    /**
     * Fills the first free slot and returns; when all 90 are alive the particle is silently
     * dropped. Velocity is (ax, ay) plus a uniform jitter of up to spread/2 per axis, life is 0.7
     * to 1.2 times lf seconds and size 0.6 to 1.4 times sz.
     */
    private void spawn(float x, float y, float ax, float ay, float spread, int col, float sz, float lf) {
        for (int i = 0; i < MAXP; i++) {
            if (life[i] <= 0) {
                px[i] = x; py[i] = y;
                vx[i] = ax + (rnd.nextFloat() - 0.5f) * spread;
                vy[i] = ay + (rnd.nextFloat() - 0.5f) * spread;
                life[i] = (0.7f + rnd.nextFloat() * 0.5f) * lf;
                size[i] = sz * (0.6f + rnd.nextFloat() * 0.8f);
                pc[i] = col;
                return;
            }
        }
    }

    /** Fires a confetti burst and a flash of the percentage glow. */
    public void celebrate() {
        if (!fancy) return; // confetti is a brio move
        float w = getWidth(), h = getHeight();
        // Asks for 70 of the 90 slots, so a burst during heavy spark output may place fewer.
        for (int i = 0; i < 70; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // Launch speed is 0.25 to 1.15 times the shorter side, times 1.1, in px per second;
            // the extra -0.3h on vy throws the burst upward before gravity pulls it down.
            float sp = (0.25f + rnd.nextFloat() * 0.9f) * Math.min(w, h) * 1.1f;
            spawn(w / 2f, h * 0.45f,
                    (float) Math.cos(a) * sp, (float) Math.sin(a) * sp - h * 0.3f, 0,
                    CONFETTI[rnd.nextInt(CONFETTI.length)], sd * 3.2f, 1.6f);
        }
        // onDraw drains flash at 1.6 per second, so the glow burst fades in 0.625 s.
        flash = 1f;
        lastT = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    private boolean alive() {
        for (int i = 0; i < MAXP; i++) if (life[i] > 0) return true;
        return false;
    }

    /**
     * The first colour feeds the download dial, the percentage glow and the plain bar; the third
     * colours the write dial.
     */
    public void setPalette(int a, int b, int c) { accent = a; subtle = c; invalidate(); }

    public void setSkin(Skin k) {
        txt = k.txt; dim = k.dim;
        // Only NEON and VERRE get the animated effects. NEON keeps fixed dark track colours; other
        // styles derive them with Skin.mix from the skin background and text colours, weight 0.14
        // for tracks and 0.22 for unlit ticks.
        fancy = k.style == Skin.NEON || k.style == Skin.VERRE;
        track = k.style == Skin.NEON ? 0xFF111A36 : Skin.mix(k.bg, k.txt, 0.14f);
        off = k.style == Skin.NEON ? 0xFF18213F : Skin.mix(k.bg, k.txt, 0.22f);
        invalidate();
    }

    public void setFonts(Typeface title, Typeface mono) { fTitle = title; fMono = mono; invalidate(); }

    public void setCaptions(String a, String b) { capA = a; capB = b; invalidate(); }

    public void set(float f, String subtitle, String labelText) {
        // Out-of-range progress is clamped, so 1.3 shows 100 % and -0.2 shows 0 %.
        frac = Math.max(0, Math.min(1, f));
        sub = subtitle == null ? "" : subtitle;
        label = labelText != null ? labelText : "";
        invalidate();
    }

    /** New speed sample: update targets and the dial scales. */
    public void setSpeeds(float downloadMBs, float writeMBs) {
        dl = Math.max(0, downloadMBs);
        wr = Math.max(0, writeMBs);
        // Clear 20% headroom over the recent peak (slow decay).
        peakDl = Math.max(peakDl * 0.995f, dl);
        // Each sample keeps 99.5% of the old peak, so after a spike it takes about 138 samples to
        // fall to half and let the scale shrink.
        peakWr = Math.max(peakWr * 0.995f, wr);
        // The scale can move either way on each sample: a peak of 45 needs 54, so the 60 dial is
        // chosen.
        scaleDl = pick(peakDl);
        scaleWr = pick(peakWr);
        // Restamping here makes the next frame's step count from this sample.
        lastT = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    public void setShowHead(boolean v) { showHead = v; invalidate(); }

    public void setActive(boolean on) {
        active = on;
        // Clearing lastT makes the first frame after the toggle use the nominal 16 ms step instead
        // of the gap since the last frame.
        lastT = 0;
        if (on) postInvalidateOnAnimation();
        if (!on) {
            // Going inactive zeroes targets, shown values and peaks and resets both scales to 10,
            // so the needles drop at once rather than easing back.
            dl = wr = shownDl = shownWr = peakDl = peakWr = 0;
            scaleDl = scaleWr = SCALES[1];
        }
        invalidate();
    }

    /**
     * Returns the smallest rung with 20% headroom over the peak: peak 0 gives 5, and any peak
     * above 833.3 (1000 / 1.2) pins at 1000.
     */
    private static float pick(float peak) {
        for (float s : SCALES) if (peak * 1.2f <= s) return s;
        return SCALES[SCALES.length - 1];
    }

    /**
     * Sets typeface, size and colour on each call because the glow pass and earlier labels leave
     * other settings on the shared paint.
     */
    private void text(Canvas cv, String s, float x, float y, float size, int color, Typeface f) {
        t.setTypeface(f);
        t.setTextSize(size);
        t.setColor(color);
        cv.drawText(s, x, y, t);
    }

    @Override
    protected void onDraw(Canvas cv) {
        float w = getWidth(), h = getHeight();
        float pad = 8 * sd / 2;

        // Frame-rate-independent exponential smoothing.
        long now = SystemClock.uptimeMillis();
        // Later steps are capped at 60 ms, so a stalled frame or a long wait between samples moves
        // the needles at most 37% of the gap in one frame.
        float dt = lastT == 0 ? 0.016f : Math.min(0.06f, (now - lastT) / 1000f);
        lastDt = dt;
        lastT = now;
        // phase goes through one full cycle every 3 s of uptime.
        phase = (now % 3000L) / 3000f; // slow rainbow drift
        // k = 1 - 0.0004^dt makes easing independent of frame rate: at 16 ms k ≈ 0.118, and frames
        // adding up to one second close 99.96% of the gap.
        float keep = (float) Math.pow(0.0004, dt), k = 1f - keep;
        shownDl += (dl - shownDl) * k;
        shownWr += (wr - shownWr) * k;
        flash = Math.max(0, flash - 1.6f * dt);

        // Percentage + label at the top (skipped when the header is hidden).
        float pctSz = Math.min(h * 0.19f, sd * 38f);
        // The percentage is at most 19% of the height or 38 scaled px, and the label at most 36%
        // of that or 13 scaled px.
        float lblSz = Math.min(pctSz * 0.36f, sd * 13f);
        // Vertical space reserved for the header; zero when hidden, so the dials move up.
        float head = showHead ? pctSz + lblSz * 1.9f : 0;
        float pcY = pctSz * 0.92f;
        // Rounded to a whole percent: frac 0.456 shows "46 %".
        String pcTxt = Math.round(frac * 100) + " %";
        if (showHead && fancy && (active || flash > 0)) { // brio: glow + flash
            t.setTypeface(fTitle);
            t.setTextSize(pctSz);
            t.setColor(accent);
            // Glow alpha runs from 70 at rest to 190 at full flash, and the blur from 0.18 to 0.58
            // times the text size; the solid text is drawn over it next.
            t.setAlpha((int) (70 + flash * 120));
            t.setShadowLayer(pctSz * (0.18f + flash * 0.4f), 0, 0, accent);
            cv.drawText(pcTxt, w / 2, pcY, t);
            // Shadow and alpha are reset so later text on this paint draws without glow.
            t.clearShadowLayer();
            t.setAlpha(255);
        }
        if (showHead) {
            text(cv, pcTxt, w / 2, pcY, pctSz, txt, fTitle);
            text(cv, label, w / 2, pcY + lblSz * 1.5f, lblSz, dim, fMono);
        }

        // Progress bar (pinned to the bottom).
        float foot = sd * 46f / 1.4f;
        // The bar is 20% of the footer band (about 6.6 scaled px) and never thinner than 8 px.
        float barH = Math.max(8, foot * 0.2f);
        float barY = h - barH - pad, barX = pad;
        p.setStyle(Paint.Style.FILL);
        p.setColor(track);
        cv.drawRoundRect(new RectF(barX, barY, w - pad, barY + barH), barH / 2, barH / 2, p);
        // The fill keeps a minimum width of barH, so at low progress it stays a round dot.
        RectF bar = new RectF(barX, barY,
                Math.max(barH, (w - pad * 2) * frac) + pad, barY + barH);
        if (fancy && frac > 0) { // brio: slow-drifting rainbow sheen + glow
            int n = RAINBOW.length;
            // One extra stop repeats the first colour at position 1, so REPEAT tiling joins
            // without a seam.
            int[] cols = new int[n + 1];
            float[] pos = new float[n + 1];
            for (int i = 0; i <= n; i++) {
                cols[i] = RAINBOW[i % n];
                pos[i] = (float) i / n;
            }
            // The tile is at least as wide as the view; shifting it by phase * span moves exactly
            // one tile per 3 s cycle, so the drift loops smoothly.
            float span = Math.max(w, barH * 6);
            LinearGradient lg = new LinearGradient(0, 0, span, 0,
                    cols, pos, Shader.TileMode.REPEAT);
            Matrix m = new Matrix();
            m.setTranslate(phase * span, 0);
            lg.setLocalMatrix(m);
            p.setShader(lg);
            // Two halos, widest and faintest first (alpha 30 at 0.7 barH, then 48 at 0.35 barH),
            // under the opaque bar.
            for (int i = 2; i >= 1; i--) { // tight halo
                p.setAlpha(30 + (2 - i) * 18);
                float g = barH * 0.35f * i;
                cv.drawRoundRect(new RectF(bar.left - g * 0.2f, bar.top - g,
                        bar.right + g * 0.2f, bar.bottom + g), barH / 2 + g, barH / 2 + g, p);
            }
            p.setAlpha(255);
            cv.drawRoundRect(bar, barH / 2, barH / 2, p);
            // The shader must be cleared because p is reused for the dials and particles.
            p.setShader(null);
        } else {
            p.setColor(accent);
            cv.drawRoundRect(bar, barH / 2, barH / 2, p);
        }

        // Caption above the bar.
        text(cv, sub, w / 2, barY - barH * 0.9f, Math.min(foot * 0.34f, sd * 15f), txt, fMono);

        // Two gauges side by side, sharing the space up to the bar.
        float top = head + pad;
        // The dial area runs from under the header to just above the caption, never shorter than
        // 40 px.
        float areaH = Math.max(40, barY - foot * 0.62f - top);
        // The radius fits a quarter-width column (26% of width) and the area height, then shrinks
        // by 10% to leave room for halos.
        float r = Math.min(w * 0.26f, (areaH / 2f) * 0.99f) * 0.9f;
        float cy = top + areaH / 2f - r * 0.06f;

        // Dials are centred at 1/4 and 3/4 of the width: download on the left in the accent
        // colour, write on the right in the subtle colour.
        gauge(cv, w * 0.25f, cy, r, shownDl, scaleDl, accent, true);
        gauge(cv, w * 0.75f, cy, r, shownWr, scaleWr, subtle, false);

        // Particles: confetti and comet sparks.
        boolean any = false;
        p.setStyle(Paint.Style.FILL);
        p.setStrokeCap(Paint.Cap.ROUND);
        // Each live particle loses dt of life, gains downward speed at 190 * sd px/s², moves, and
        // fades over its last ~0.71 s as life * 1.4 drops below 1.
        for (int i = 0; i < MAXP; i++) {
            if (life[i] <= 0) continue;
            any = true;
            life[i] -= dt;
            vy[i] += sd * 380f * dt * 0.5f; // eased gravity
            px[i] += vx[i] * dt;
            py[i] += vy[i] * dt;
            float a = Math.max(0, Math.min(1, life[i] * 1.4f));
            p.setColor(pc[i]);
            p.setAlpha((int) (255 * a));
            cv.drawCircle(px[i], py[i], size[i] * (0.5f + 0.5f * a), p);
        }
        p.setAlpha(255);

        // The loop runs only in fancy styles and stops once inactive, with no particles left, the
        // flash spent and both shown speeds within 0.05 of their targets.
        if (fancy && (active || any || flash > 0 || Math.abs(dl - shownDl) > 0.05f || Math.abs(wr - shownWr) > 0.05f)) {
            postInvalidateOnAnimation();
        }
    }

    /** Glowing comet head at the leading end of the arc; sheds sparks while active. */
    private void comet(Canvas cv, float cx, float cy, float r, float sw,
                       float ang, int col, float f, float dt) {
        // ang is in degrees, clockwise from the positive x axis, matching drawArc.
        double a = Math.toRadians(ang);
        float x = cx + (float) Math.cos(a) * r;
        float y = cy + (float) Math.sin(a) * r;
        p.setStyle(Paint.Style.FILL);
        // Three glow discs, largest first: radius 1.85, 1.4 then 0.95 stroke widths, alpha 36, 58,
        // 80.
        for (int i = 3; i >= 1; i--) { // glow
            p.setColor(col);
            p.setAlpha(36 + (3 - i) * 22);
            cv.drawCircle(x, y, sw * (0.5f + i * 0.45f), p);
        }
        p.setColor(0xFFFFFFFF); // head
        p.setAlpha(255);
        cv.drawCircle(x, y, sw * 0.34f, p);
        // Two sparks per dial per frame while active, aimed along the arc's forward tangent at
        // 0.36 r with an upward bias and wide jitter, white or dial-coloured at random, living
        // about 0.55 s.
        if (active && f > 0.02f) { // sparks off the tail
            float sp = r * 1.2f;
            for (int n = 0; n < 2; n++) {
                spawn(x, y,
                        (float) -Math.sin(a) * sp * 0.3f, (float) Math.cos(a) * sp * 0.3f - sp * 0.15f,
                        sp * 0.9f, rnd.nextBoolean() ? col : 0xFFFFFFFF, sd * 2.2f, 0.55f);
            }
        }
    }

    private void gauge(Canvas cv, float cx, float cy, float r, float v, float scale, int col, boolean net) {
        float sw = r * 0.13f;
        // Starting at 150° (lower left), the 240° sweep runs clockwise over the top to 30° (lower
        // right), leaving the gap at the bottom.
        float start = 150, sweep = 240;
        oval.set(cx - r, cy - r, cx + r, cy + r);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(sw);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(track);
        cv.drawArc(oval, start, sweep, false, p);

        // Fill fraction: 30 MB/s on a 40 scale gives 0.75, or 180° of arc; values above the scale
        // pin at the end.
        float f = Math.max(0, Math.min(1, v / scale));
        // Below 0.5% the value arc and the comet are skipped.
        if (f > 0.005f) {
            if (fancy) { // neon: continuous sheen gradient + wide core halo
                // Halo strokes are 2.65, 2.1 and 1.55 times sw with alpha 26, 42, 58, widest and
                // faintest first.
                for (int i = 3; i >= 1; i--) {
                    p.setStrokeWidth(sw * (1f + i * 0.55f));
                    p.setColor(col);
                    p.setAlpha(26 + (3 - i) * 16);
                    cv.drawArc(oval, start, sweep * f, false, p);
                }
                p.setAlpha(255);
                p.setStrokeWidth(sw);
                int[] gc = {Skin.mix(col, 0xFF000000, 0.15f), col, Skin.mix(col, 0xFFFFFFFF, 0.55f)};
                // Sweep stops are fractions of a full turn from 3 o'clock; rotating by start
                // aligns 0 with the arc start, so the colour brightens to the pale tint at 0.665
                // turn (239.4°), just inside the sweep end.
                SweepGradient sg = new SweepGradient(cx, cy,
                        new int[]{gc[0], gc[1], gc[2], gc[0]},
                        new float[]{0f, 0.4f, 0.665f, 1f});
                Matrix gm = new Matrix();
                gm.setRotate(start, cx, cy);
                sg.setLocalMatrix(gm);
                p.setShader(sg);
                cv.drawArc(oval, start, sweep * f, false, p);
                p.setShader(null);
            } else {
                p.setColor(col);
                cv.drawArc(oval, start, sweep * f, false, p);
            }
        }
        // Butt caps keep tick ends square; the needle switches back to round.
        p.setStrokeCap(Paint.Cap.BUTT);

        // Tick marks.
        p.setStrokeWidth(Math.max(1.5f, r * 0.025f));
        // Eleven ticks 24° apart (240 / 10), with 0, 5 and 10 starting further in as major marks;
        // a tick lights when its fraction is <= f, so f = 0.5 lights ticks 0 to 5.
        for (int i = 0; i <= 10; i++) {
            double a = Math.toRadians(start + i * 24);
            float r1 = r * (i % 5 == 0 ? 0.7f : 0.76f);
            float r2 = r * 0.82f;
            p.setColor(i / 10f <= f ? col : off);
            cv.drawLine(cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1,
                    cx + (float) Math.cos(a) * r2, cy + (float) Math.sin(a) * r2, p);
        }

        // Needle.
        double a = Math.toRadians(start + sweep * f);
        p.setStrokeCap(Paint.Cap.ROUND);
        // The needle reaches 0.64 r over a text-coloured hub with a smaller dial-coloured centre.
        p.setStrokeWidth(Math.max(3, r * 0.05f));
        p.setColor(txt);
        cv.drawLine(cx, cy, cx + (float) Math.cos(a) * r * 0.64f, cy + (float) Math.sin(a) * r * 0.64f, p);
        p.setStyle(Paint.Style.FILL);
        cv.drawCircle(cx, cy, r * 0.075f, p);
        p.setColor(col);
        cv.drawCircle(cx, cy, r * 0.035f, p);

        if (fancy && f > 0.005f) { // neon: comet at the arc end
            comet(cv, cx, cy, r, sw, start + sweep * f, col, f, lastDt);
        }

        // Scale endpoints.
        text(cv, "0", cx - r * 0.72f, cy + r * 0.8f, r * 0.17f, dim, fMono);
        // The right label is the rounded scale, e.g. "250".
        text(cv, fmtScale(scale), cx + r * 0.72f, cy + r * 0.8f, r * 0.17f, dim, fMono);

        // Center readout: cloud (download) / plug (write), big value, unit.
        glyph(cv, net, cx, cy - r * 0.30f, r * 0.34f, col);
        // Values of 10 and above show as whole numbers; below that one decimal in the default
        // locale, so 3.46 prints "3.5" or "3,5".
        String num = v >= 10 ? String.valueOf(Math.round(v))
                : String.format(Locale.getDefault(), "%.1f", v);
        text(cv, num, cx, cy + r * 0.66f, r * 0.5f, txt, fTitle);
        text(cv, unit, cx, cy + r * 0.96f, r * 0.2f, col, fMono);
    }

    /** Stroke cloud-with-down-arrow (download) or plug (write). */
    private void glyph(Canvas cv, boolean net, float cx, float cy, float z, int col) {
        // Draws outlines only and leaves p in FILL style on return.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(Math.max(2, z * 0.13f));
        p.setColor(col);
        if (net) {
            // Three circles and a rounded base are unioned into one path, so the stroke traces the
            // cloud's silhouette without the overlaps inside it.
            Path cloud = new Path();
            cloud.addCircle(cx - z * 0.50f, cy + z * 0.03f, z * 0.30f, Path.Direction.CW);
            Path q = new Path();
            q.addCircle(cx + z * 0.02f, cy - z * 0.20f, z * 0.45f, Path.Direction.CW);
            cloud.op(q, Path.Op.UNION);
            q.rewind();
            q.addCircle(cx + z * 0.52f, cy + z * 0.07f, z * 0.28f, Path.Direction.CW);
            cloud.op(q, Path.Op.UNION);
            q.rewind();
            q.addRoundRect(new RectF(cx - z * 0.80f, cy, cx + z * 0.80f, cy + z * 0.35f),
                    z * 0.175f, z * 0.175f, Path.Direction.CW);
            cloud.op(q, Path.Op.UNION);
            p.setStrokeJoin(Paint.Join.ROUND);
            cv.drawPath(cloud, p);
            p.setStrokeWidth(Math.max(2, z * 0.13f));
            // Down arrow: a shaft through the centre and two diagonals meeting at its tip.
            cv.drawLine(cx, cy - z * 0.28f, cx, cy + z * 0.20f, p);
            cv.drawLine(cx - z * 0.20f, cy, cx, cy + z * 0.22f, p);
            cv.drawLine(cx + z * 0.20f, cy, cx, cy + z * 0.22f, p);
            // Restores the default MITER join so later strokes aren't rounded.
            p.setStrokeJoin(Paint.Join.MITER);
        } else {
            // Plug: a rounded body with a bar across it, a narrower head above, and two prong
            // lines inside the head.
            RectF b = new RectF(cx - z * 0.38f, cy - z * 0.05f, cx + z * 0.38f, cy + z * 0.95f);
            cv.drawRoundRect(b, z * 0.12f, z * 0.12f, p); // body
            RectF pl = new RectF(cx - z * 0.24f, cy - z * 0.62f, cx + z * 0.24f, cy - z * 0.05f);
            cv.drawRoundRect(pl, z * 0.06f, z * 0.06f, p); // plug
            cv.drawLine(cx - z * 0.10f, cy - z * 0.42f, cx - z * 0.10f, cy - z * 0.25f, p);
            cv.drawLine(cx + z * 0.10f, cy - z * 0.42f, cx + z * 0.10f, cy - z * 0.25f, p);
            cv.drawLine(cx - z * 0.18f, cy + z * 0.45f, cx + z * 0.18f, cy + z * 0.45f, p);
        }
        p.setStyle(Paint.Style.FILL);
    }

    private static String fmtScale(float s) { return String.valueOf(Math.round(s)); }
}
