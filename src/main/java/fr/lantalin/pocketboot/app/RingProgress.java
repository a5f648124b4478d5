/*
 * Draws a circular progress indicator in one of several skins selected by an integer style, with a
 * percentage, a subtitle below it and a label above it. Callers push state through the setters
 * (palette, skin, fonts, progress values, active flag), and each setter only stores values and
 * calls invalidate. onDraw then dispatches to one skin routine. The routines share the same Paint
 * objects, oval and matrix, so any routine that changes a cap, colour, path effect or mask filter
 * must restore or override it before the next skin uses that Paint. While active, a looping
 * animator advances rot, which rotates the gradient skins and drives the blinking cursor.
 */
package fr.lantalin.pocketboot.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Progress ring, five skins. Mode set with {@link #setSkin}; palette/live with the rest.
 *   0 Neon     : glowing tick ring + gradient arc
 *   1 Terminal : block-segment ring + blinking cursor
 *   2 Plan     : drafter compass + cardinal ruler (ticks follow the palette)
 *   3 Glass    : thick translucent track + palette gradient
 *   4 Brutal   : solid color, hard offset shadow
 */
public final class RingProgress extends View {

    /**
     * Defaults hold until setPalette or setSkin runs; the first two track and off-tick values
     * match what setSkin assigns for the neon style.
     */
    private int primaryColor = 0xFF22E5FF, secondaryColor = 0xFF7C5CFF, highlightColor = 0xFFFF2BD6;
    private int txtColor = 0xFFE6ECFF, dimColor = 0xFF7F8DB8;
    private int trackColor = 0xFF111A36, offTick = 0xFF18213F, edgeColor = 0xFF111111;
    /**
     * Chooses the draw routine in onDraw; a value matching none of the other Skin constants falls
     * through to the neon routine.
     */
    private int style = 0;

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tick = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint small = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint head = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Matrix matrix = new Matrix();

    private float frac;
    private String sub = "", label = "";
    private float rot;
    private ValueAnimator anim;

    public RingProgress(Context c) {
        super(c);
        // Software layer so the BlurMaskFilter glows on halo and head render, since
        // hardware-accelerated canvases do not support mask filters on older API levels.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        track.setStyle(Paint.Style.STROKE);
        track.setColor(trackColor);
        track.setStrokeCap(Paint.Cap.ROUND);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        halo.setStyle(Paint.Style.STROKE);
        halo.setStrokeCap(Paint.Cap.ROUND);
        tick.setStyle(Paint.Style.STROKE);
        tick.setStrokeCap(Paint.Cap.ROUND);
        big.setTextAlign(Paint.Align.CENTER);
        big.setColor(txtColor);
        small.setTextAlign(Paint.Align.CENTER);
        small.setColor(dimColor);
        head.setColor(Color.WHITE);
    }

    public void setPalette(int primary, int secondary, int highlight) {
        primaryColor = primary; secondaryColor = secondary; highlightColor = highlight;
        invalidate();
    }

    public void setSkin(Skin sk) {
        style = sk.style;
        txtColor = sk.txt; dimColor = sk.dim; edgeColor = sk.edge;
        // Neon keeps fixed dark shades; every other skin derives its track and off-tick colours by
        // blending the background toward the text colour, 14% for the track and 20% for off ticks.
        trackColor = (sk.style == Skin.NEON) ? 0xFF111A36 : Skin.mix(sk.bg, sk.txt, 0.14f);
        offTick = (sk.style == Skin.NEON) ? 0xFF18213F : Skin.mix(sk.bg, sk.txt, 0.20f);
        big.setColor(txtColor); small.setColor(dimColor); track.setColor(trackColor);
        invalidate();
    }

    public void setFonts(Typeface heading, Typeface body) {
        big.setTypeface(heading);
        small.setTypeface(body);
        invalidate();
    }

    public void set(float fraction, String subtitle, String lab) {
        // Clamps the fraction to 0..1, so 1.3 draws as 100% and -0.2 as 0%; null strings become
        // empty so drawText never receives null.
        frac = Math.max(0f, Math.min(1f, fraction));
        sub = subtitle == null ? "" : subtitle;
        label = (lab == null) ? "" : lab;
        invalidate();
    }

    /**
     * Repeated calls with the same flag do nothing, because creation is guarded by anim == null
     * and stopping by anim != null.
     */
    public void setActive(boolean on) {
        if (on && anim == null) {
            // Sweeps rot linearly from 0 to 360 degrees every 3.5 s, forever, redrawing on each
            // frame.
            anim = ValueAnimator.ofFloat(0f, 360f);
            anim.setDuration(3500);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(a -> { rot = (float) a.getAnimatedValue(); invalidate(); });
            anim.start();
        } else if (!on && anim != null) {
            // Stopping resets rot to 0 so the gradient returns to its unrotated position.
            anim.cancel(); anim = null; rot = 0f; invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the animator so its listener stops invalidating a detached view; anim is nulled
        // so a later setActive(true) builds a new one.
        if (anim != null) { anim.cancel(); anim = null; }
    }

    /**
     * Linear per-channel blend with opaque alpha; t = 0.5 between black and white gives 0 + 255 *
     * 0.5 = 127.5, truncated to 127 per channel.
     */
    private static int mix(int a, int b, float t) {
        return Color.argb(255,
                (int) (Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // All geometry scales from the shorter side, so on a 400x300 view s = 300 and the neon arc
        // radius is 99 px, centred at (200, 150).
        float s = Math.min(w, h), cx = w / 2f, cy = h / 2f;
        switch (style) {
            case Skin.TERMINAL:  drawTerminal(canvas, cx, cy, s); break;
            case Skin.PLAN:  drawPlan(canvas, cx, cy, s); break;
            case Skin.VERRE:  drawGlass(canvas, cx, cy, s); break;
            case Skin.BRUTAL:  drawBrutal(canvas, cx, cy, s); break;
            default: drawNeon(canvas, cx, cy, s); break;
        }
    }

    /**
     * Baselines sit relative to the centre: the big text just below cy, the subtitle 0.13 s lower
     * and the label 0.12 s above.
     */
    private void texts(Canvas canvas, float cx, float cy, float s, String bigText, float bigMul, int labelCol) {
        big.setColor(txtColor);
        big.setTextSize(s * bigMul);
        canvas.drawText(bigText, cx, cy + s * 0.040f, big);
        small.setColor(dimColor);
        small.setTextSize(s * 0.052f);
        canvas.drawText(sub, cx, cy + s * 0.13f, small);
        small.setColor(labelCol);
        small.setTextSize(s * 0.045f);
        canvas.drawText(label, cx, cy - s * 0.12f, small);
        // Leaves small in the dim colour so a label colour never leaks into later drawing.
        small.setColor(dimColor);
    }

    /**
     * Draws a radial segment at angle a in radians, from radius r1 out to r2.
     */
    private void polar(Canvas canvas, float cx, float cy, float a, float r1, float r2, Paint p) {
        canvas.drawLine(cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1,
                cx + (float) Math.cos(a) * r2, cy + (float) Math.sin(a) * r2, p);
    }

    /** 0 - NEON : tick ring + gradient arc. */
    private void drawNeon(Canvas canvas, float cx, float cy, float s) {
        // 72 ticks of 5 degrees each; index 0 starts at the top because 90 degrees are subtracted.
        float stroke = s * 0.075f, rad = s * 0.33f;
        int n = 72;
        tick.setStrokeWidth(Math.max(2f, s * 0.008f));
        for (int i = 0; i < n; i++) {
            double a = Math.toRadians(i * 360.0 / n - 90.0);
            // A tick lights when its midpoint is within the progress, so frac = 0.5 lights i + 0.5
            // <= 36, that is ticks 0..35.
            boolean filled = (i + 0.5f) / n <= frac;
            // Lit ticks fade from the primary to the highlight colour by position around the ring.
            tick.setColor(filled ? mix(primaryColor, highlightColor, i / (float) n) : offTick);
            // Every sixth tick, one per 30 degrees, reaches further out as a major mark.
            float r1 = s * 0.43f, r2 = s * (i % 6 == 0 ? 0.485f : 0.460f);
            canvas.drawLine(cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1,
                    cx + (float) Math.cos(a) * r2, cy + (float) Math.sin(a) * r2, tick);
        }
        oval.set(cx - rad, cy - rad, cx + rad, cy + rad);
        track.setStrokeWidth(stroke);
        canvas.drawArc(oval, 0, 360, false, track);
        if (frac > 0f) {
            SweepGradient g = new SweepGradient(cx, cy,
                    new int[]{primaryColor, secondaryColor, highlightColor, primaryColor},
                    new float[]{0f, 0.4f, 0.8f, 1f});
            // Rotating the gradient by rot makes the colours spin while the animator runs, without
            // moving the arc itself.
            matrix.setRotate(rot, cx, cy);
            g.setLocalMatrix(matrix);
            canvas.save();
            // Rotating the canvas -90 degrees makes angle 0 point up, so the arc and its head
            // start at the top.
            canvas.rotate(-90, cx, cy);
            arc.setShader(g);
            arc.setStrokeWidth(stroke);
            halo.setShader(g);
            halo.setStrokeWidth(stroke * 1.9f);
            // Alpha is set after the shader so the wide, blurred halo under the arc stays
            // translucent.
            halo.setAlpha(110);
            halo.setMaskFilter(new BlurMaskFilter(stroke * 0.9f, BlurMaskFilter.Blur.NORMAL));
            float sweep = 360f * frac;
            canvas.drawArc(oval, 0, sweep, false, halo);
            canvas.drawArc(oval, 0, sweep, false, arc);
            // The head angle is measured in the rotated frame, so it lands exactly on the arc's
            // end.
            double a = Math.toRadians(sweep);
            head.setMaskFilter(new BlurMaskFilter(stroke * 0.5f, BlurMaskFilter.Blur.NORMAL));
            canvas.drawCircle(cx + (float) Math.cos(a) * rad, cy + (float) Math.sin(a) * rad,
                    stroke * 0.38f, head);
            canvas.restore();
        }
        texts(canvas, cx, cy, s, Math.round(frac * 100) + "%", 0.19f, primaryColor);
    }

    /** 1 - TERMINAL : segment ring + blinking cursor. */
    private void drawTerminal(Canvas canvas, float cx, float cy, float s) {
        int n = 48;
        float rad = s * 0.36f, stroke = s * 0.075f;
        // BUTT caps keep neighbouring segments from bleeding into each other; ROUND is restored at
        // the end because tick is shared.
        tick.setStrokeCap(Paint.Cap.BUTT);
        tick.setStrokeWidth(stroke);
        oval.set(cx - rad, cy - rad, cx + rad, cy + rad);
        for (int i = 0; i < n; i++) {
            boolean on = (i + 0.5f) / n <= frac;
            // The last two segments use the highlight colour until completion, but they only light
            // once frac reaches 46.5 / 48, about 0.969.
            tick.setColor(on ? (i > n - 3 && frac < 1f ? highlightColor : primaryColor) : trackColor);
            // Each 7.5-degree slot draws 5.7 degrees starting 0.8 degrees in, leaving a 1.8-degree
            // gap between segments.
            canvas.drawArc(oval, -90f + i * 360f / n + 0.8f, 360f / n - 1.8f, false, tick);
        }
        tick.setStrokeCap(Paint.Cap.ROUND);
        // Toggles every 500 ms while active; when inactive the underscore stays on, because no
        // animator triggers redraws for the blink.
        boolean blink = (System.currentTimeMillis() / 500) % 2 == 0 || anim == null;
        String pct = Math.round(frac * 100) + "%" + (blink ? "_" : " ");
        texts(canvas, cx, cy, s, pct, 0.17f, primaryColor);
    }

    /** 2 - PLAN : compass ticks + rulers + dashed guide + butt-cap progress arc. */
    private void drawPlan(Canvas canvas, float cx, float cy, float s) {
        float rad = s * 0.34f, stroke = s * 0.028f;
        tick.setStrokeCap(Paint.Cap.BUTT);
        tick.setStrokeWidth(Math.max(1.5f, s * 0.006f));
        for (int i = 0; i < 72; i++) {
            float a = (float) Math.toRadians(-90 + i * 5.0);
            // Every ninth tick, one per 45 degrees, is a major tick starting further in at 0.40 s.
            boolean major = i % 9 == 0;
            tick.setColor((i + 0.5f) / 72f <= frac ? primaryColor : offTick);
            polar(canvas, cx, cy, a, s * (major ? 0.40f : 0.43f), s * 0.46f, tick);
        }
        tick.setColor(offTick);
        tick.setStrokeWidth(Math.max(1f, s * 0.004f));
        // Horizontal and vertical crosshair lines, slightly longer than the ring.
        canvas.drawLine(cx - s * 0.48f, cy, cx + s * 0.48f, cy, tick);
        canvas.drawLine(cx, cy - s * 0.48f, cx, cy + s * 0.48f, tick);
        // guide ring (dashes) then progress arc (butt caps)
        oval.set(cx - rad, cy - rad, cx + rad, cy + rad);
        track.setStrokeWidth(Math.max(1f, s * 0.005f));
        track.setColor(secondaryColor);
        // Dash 0.02 s, gap 0.015 s; the path effect and colour are reset right after because track
        // is shared with the other skins.
        track.setPathEffect(new DashPathEffect(new float[]{s * 0.02f, s * 0.015f}, 0));
        canvas.drawArc(oval, 0, 360f, false, track);
        track.setPathEffect(null);
        track.setColor(trackColor);
        arc.setShader(null);
        arc.setStrokeCap(Paint.Cap.BUTT);
        arc.setColor(primaryColor);
        arc.setStrokeWidth(stroke);
        // Starting at -90 reaches the top without rotating the canvas, unlike the neon and glass
        // routines.
        canvas.drawArc(oval, -90, 360f * frac, false, arc);
        arc.setStrokeCap(Paint.Cap.ROUND);
        // small drafter head at arc end
        float a = (float) Math.toRadians(-90 + 360f * frac);
        // Clears any blur left from the neon routine; the head is drawn even at 0%, sitting at the
        // top.
        head.setMaskFilter(null);
        head.setColor(highlightColor);
        canvas.drawCircle(cx + (float) Math.cos(a) * rad, cy + (float) Math.sin(a) * rad,
                s * 0.022f, head);
        head.setColor(Color.WHITE);
        texts(canvas, cx, cy, s, Math.round(frac * 100) + "%", 0.17f, highlightColor);
    }

    /** 3 - GLASS : thick translucent track + gradient progress. */
    private void drawGlass(Canvas canvas, float cx, float cy, float s) {
        float rad = s * 0.34f, stroke = s * 0.105f;
        oval.set(cx - rad, cy - rad, cx + rad, cy + rad);
        track.setStrokeWidth(stroke);
        // Alpha 0x26 is about 15% opacity, giving the translucent glass track.
        track.setColor(0x26FFFFFF);
        canvas.drawArc(oval, 0, 360, false, track);
        track.setColor(trackColor);
        if (frac > 0f) {
            SweepGradient g = new SweepGradient(cx, cy,
                    new int[]{primaryColor, secondaryColor, highlightColor, primaryColor},
                    new float[]{0f, 0.4f, 0.8f, 1f});
            matrix.setRotate(rot, cx, cy);
            g.setLocalMatrix(matrix);
            canvas.save();
            canvas.rotate(-90, cx, cy);
            halo.setShader(g);
            // Halo is 1.4 times the stroke width and fairly opaque, a softer and wider glow than
            // the neon halo.
            halo.setStrokeWidth(stroke * 1.4f);
            halo.setAlpha(150);
            halo.setMaskFilter(new BlurMaskFilter(stroke * 0.9f, BlurMaskFilter.Blur.NORMAL));
            canvas.drawArc(oval, 0, 360f * frac, false, halo);
            arc.setShader(g);
            arc.setStrokeWidth(stroke);
            canvas.drawArc(oval, 0, 360f * frac, false, arc);
            canvas.restore();
        }
        texts(canvas, cx, cy, s, Math.round(frac * 100) + "%", 0.19f, primaryColor);
    }

    /** 4 - BRUTAL : solid color ring + hard offset shadow. */
    private void drawBrutal(Canvas canvas, float cx, float cy, float s) {
        float rad = s * 0.33f, stroke = s * 0.120f, border = s * 0.022f, off = s * 0.03f;
        oval.set(cx - rad, cy - rad, cx + rad, cy + rad);
        track.setStrokeCap(Paint.Cap.BUTT);
        // offset border (hard shadow) then face, then progress arc
        track.setColor(edgeColor);
        track.setStrokeWidth(stroke + border * 2f);
        canvas.save();
        // The shadow ring is shifted by off on both axes before drawing, so it shows down and
        // right of the face.
        canvas.translate(off, off);
        canvas.drawArc(oval, 0, 360, false, track);
        canvas.restore();
        // The same wide ring drawn unshifted becomes the outline once the narrower white face
        // covers its middle, leaving a band of width border on each side.
        canvas.drawArc(oval, 0, 360, false, track);
        track.setColor(Color.WHITE);
        track.setStrokeWidth(stroke);
        canvas.drawArc(oval, 0, 360, false, track);
        if (frac > 0f) {
            arc.setShader(null);
            arc.setStrokeCap(Paint.Cap.BUTT);
            arc.setColor(edgeColor);
            arc.setStrokeWidth(stroke + border * 2f);
            // A wider edge-coloured arc under the progress arc gives it the same outline.
            canvas.drawArc(oval, -90, 360f * frac, false, arc);
            arc.setColor(secondaryColor);
            arc.setStrokeWidth(stroke);
            canvas.drawArc(oval, -90, 360f * frac, false, arc);
            arc.setStrokeCap(Paint.Cap.ROUND);
        }
        // Restores the shared track cap and colour for the other skins.
        track.setStrokeCap(Paint.Cap.ROUND);
        track.setColor(trackColor);
        texts(canvas, cx, cy, s, Math.round(frac * 100) + "%", 0.19f, primaryColor);
    }
}
