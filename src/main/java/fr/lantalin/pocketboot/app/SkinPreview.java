/*
 * Renders a small rounded preview of a skin's screen: background, status bar, header card, hero
 * card with a ring, and a button. The three drawables come from SkinArt once at construction, and
 * onDraw places them with proportional bounds. The shared Paint and RectF are reset and reused for
 * every shape, so each block must set the style, colour, shader and path effect it needs and undo
 * any shader or effect afterwards. setState only stores the selection and lock flags and requests
 * a redraw; the border and veil follow from those flags.
 */
package fr.lantalin.pocketboot.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Custom-drawn miniature "device screen" that previews a skin. Draws the skin's
 * artwork via {@link SkinArt} plus skin-aware ring/card/button shapes.
 */
final class SkinPreview extends View {

    private final Skin skin;
    private final Drawable bg, card, btn;
    private final RectF r  = new RectF();      // reusable rect (no per-draw allocs)
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean selected, locked;

    SkinPreview(Context c, Skin sk) {
        super(c); skin = sk;
        float dp = c.getResources().getDisplayMetrics().density;
        // Built once, not in onDraw, because only their bounds change between frames.
        bg   = SkinArt.make(sk, SkinArt.BG, dp);
        card = SkinArt.make(sk, SkinArt.CARD, dp);
        btn  = SkinArt.make(sk, SkinArt.BTN, dp);
    }

    void setState(boolean sel, boolean locked) { this.selected = sel; this.locked = locked; invalidate(); }

    @Override protected void onDraw(Canvas g) {
        float W = getWidth(), H = getHeight();
        float dp = getResources().getDisplayMetrics().density;
        float rad = 12 * dp;

        g.save();
        // Everything up to restore is clipped to the rounded outline, so square drawables don't
        // show past the 12dp corners.
        Path clip = new Path(); r.set(0, 0, W, H); clip.addRoundRect(r, rad, rad, Path.Direction.CW);
        g.clipPath(clip);

        // background artwork
        bg.setBounds(0, 0, (int) W, (int) H); bg.draw(g);

        // mini status bar (icon + two bars)
        float pad = W * 0.07f, y = H * 0.045f, iw = W * 0.09f;
        // The offset shortens the header's title bar and moves the ring's centre up and left by
        // half of it.
        float punch = skin.style == Skin.BRUTAL ? 3 * dp : 0;   // extra offset for style 4
        p.setStyle(Paint.Style.FILL);
        p.setColor(skin.accent); r.set(pad, y, pad + iw, y + iw); g.drawRoundRect(r, 2 * dp, 2 * dp, p);
        r.set(pad + W * 0.13f, y + W * 0.012f, W * 0.52f + pad, y + W * 0.05f);
        g.drawRoundRect(r, 2 * dp, 2 * dp, p);
        p.setColor(skin.subtle);
        r.set(pad + W * 0.13f, y + W * 0.065f, pad + W * 0.34f, y + W * 0.085f);
        g.drawRoundRect(r, dp, dp, p);

        // header card
        y += W * 0.14f;
        float ch = H * 0.15f;
        card.setBounds((int) pad, (int) y, (int) (W - pad), (int) (y + ch)); card.draw(g);
        // avatar + two text bars
        p.setColor(skin.accent);
        r.set(pad + W * 0.06f, y + ch * 0.28f, pad + W * 0.26f, y + ch * 0.66f);
        g.drawRoundRect(r, 2 * dp, 2 * dp, p);
        p.setColor(skin.txt);
        r.set(pad + W * 0.33f, y + ch * 0.30f, W - pad - W * 0.14f - punch, y + ch * 0.42f);
        g.drawRoundRect(r, dp, dp, p);
        p.setColor(skin.dim);
        r.set(pad + W * 0.33f, y + ch * 0.55f, pad + W * 0.62f, y + ch * 0.65f);
        g.drawRoundRect(r, dp, dp, p);

        // hero card
        y += ch + H * 0.025f;
        float ch2 = H * 0.43f;
        card.setBounds((int) pad, (int) y, (int) (W - pad), (int) (y + ch2)); card.draw(g);
        // ring motif (style-aware) centred
        ring(g, W / 2 - punch / 2, y + ch2 / 2 - punch / 2, Math.min(W * 0.5f, ch2 * 0.78f), dp);

        // action button
        y += ch2 + H * 0.025f;
        float ch3 = H * 0.085f;
        btn.setBounds((int) pad, (int) y, (int) (W - pad), (int) (y + ch3)); btn.draw(g);

        // Restored before the border so the stroke is not clipped.
        g.restore();

        // border: accent when selected, hairline otherwise
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(selected ? 3 * dp : dp);
        p.setColor(selected ? 0xFF22E5FF : 0x66808080);
        // Insetting by half the stroke keeps the whole line inside the view. For example, a 3dp
        // selected stroke is inset 1.5dp.
        float inset = p.getStrokeWidth() / 2;
        r.set(inset, inset, W - inset, H - inset);
        g.drawRoundRect(r, rad, rad, p);

        // locked veil + lock glyph
        if (locked) {
            // The veil uses the same corner radius, so it matches the clipped shape even though it
            // is drawn after the clip is gone.
            p.setStyle(Paint.Style.FILL); p.setColor(0x99000000); r.set(0, 0, W, H);
            g.drawRoundRect(r, rad, rad, p);
            float lw = W * 0.22f, lx = W / 2 - lw / 2, ly = H * 0.42f, lh = lw;
            p.setColor(0xFFFFFFFF);                                  // body
            r.set(lx, ly + lh * 0.45f, lx + lw, ly + lh * 1.1f);
            g.drawRoundRect(r, 3 * dp, 3 * dp, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.2f * dp);   // shackle
            r.set(lx + lw * 0.2f, ly, lx + lw * 0.8f, ly + lh * 0.9f);
            // A 180° sweep starting at 180° draws the top half of the oval, which forms the
            // shackle over the body.
            g.drawArc(r, 180, 180, false, p);
        }
    }

    /** Icon ring with a centre label, varied per skin style. */
    private void ring(Canvas g, float cx, float cy, float size, float dp) {
        // For example, W=200 and H=400 give ch2=172, so size = min(100, 134.16) = 100, rad = 36
        // and w = 10. All styles start at -90°, which is 12 o'clock.
        float rad = size * 0.36f, w = size * 0.10f, sweep = 250;
        p.setStyle(Paint.Style.STROKE);
        r.set(cx - rad, cy - rad, cx + rad, cy + rad);
        switch (skin.style) {
            case Skin.TERMINAL:  // arc segments with gaps
                p.setStrokeWidth(w);
                // There are 24 slots of 15°. Each draws 11° starting 1.5° into its slot, leaving
                // 4° gaps, and the first 17 slots use the accent colour, covering about 255° near
                // the 250° sweep used elsewhere.
                for (int i = 0; i < 24; i++) {
                    p.setColor(i < 17 ? skin.accent : Skin.mix(skin.bg, skin.txt, 0.2f));
                    g.drawArc(r, -90 + i * 15f + 1.5f, 11f, false, p);
                }
                break;
            case Skin.PLAN: { // tick marks + dashed ring + solid arc
                p.setStrokeWidth(Math.max(1, dp)); p.setColor(Skin.alpha(0xFFFFFFFF, 85));
                // There are 36 ticks, one every 10°, each running radially from 1.22 to 1.34 times
                // the ring radius, just outside the dashed circle.
                for (int i = 0; i < 36; i++) {
                    double a = Math.toRadians(i * 10);
                    g.drawLine(cx + (float) Math.cos(a) * rad * 1.22f, cy + (float) Math.sin(a) * rad * 1.22f,
                               cx + (float) Math.cos(a) * rad * 1.34f, cy + (float) Math.sin(a) * rad * 1.34f, p);
                }
                p.setPathEffect(new DashPathEffect(new float[]{4 * dp, 3 * dp}, 0));
                p.setColor(skin.highlight); g.drawCircle(cx, cy, rad, p);   // dashed ring
                // Clearing the effect matters because the paint is shared. Without it, the arc,
                // the label and the later border would also be dashed.
                p.setPathEffect(null);
                p.setStrokeWidth(2.5f * dp); p.setColor(skin.accent);    // solid progress arc
                g.drawArc(r, -90, sweep, false, p);
                break; }
            case Skin.VERRE:  // translucent track + gradient progress w/ round caps
                p.setStrokeWidth(1.1f * w); p.setColor(0x33FFFFFF); g.drawCircle(cx, cy, rad, p);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setShader(new SweepGradient(cx, cy, new int[]{skin.accent, skin.highlight, skin.subtle, skin.accent}, null));
                // SweepGradient starts at 3 o'clock. Rotating by -90 makes both the colours and
                // the 0-degree arc start at 12 o'clock. Repeating accent at the end closes the colour
                // loop without a seam.
                g.save(); g.rotate(-90, cx, cy); g.drawArc(r, 0, sweep, false, p); g.restore();
                // The shader and cap are reset so the centre label and border draw in a flat
                // colour with square ends.
                p.setShader(null); p.setStrokeCap(Paint.Cap.BUTT);
                break;
            case Skin.BRUTAL: { // dropped-shadow ring with outline; outlined arc
                // The shadow offset is 3% of the ring size. The wide edge-coloured stroke is drawn
                // once shifted and once in place, then the narrower white stroke covers its
                // middle, leaving a 2dp outline on each side.
                float so = size * 0.03f;
                p.setStrokeWidth(w * 1.3f + 4 * dp); p.setColor(skin.edge);       // shadow
                g.save(); g.translate(so, so); g.drawCircle(cx, cy, rad, p); g.restore();
                g.drawCircle(cx, cy, rad, p);                                      // outline
                p.setStrokeWidth(w * 1.3f); p.setColor(0xFFFFFFFF);
                g.drawCircle(cx, cy, rad, p);                                      // white base
                p.setStrokeWidth(w * 1.3f + 4 * dp); p.setColor(skin.edge);  // outline-of-arc
                g.drawArc(r, -90, sweep, false, p);
                p.setStrokeWidth(w * 1.3f); p.setColor(skin.highlight);                   // arc
                g.drawArc(r, -90, sweep, false, p);
                break; }
            default: // plain gradient arc over track
                p.setStrokeWidth(w); p.setColor(Skin.mix(skin.bg, skin.txt, 0.12f)); g.drawCircle(cx, cy, rad, p);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setShader(new SweepGradient(cx, cy, new int[]{skin.accent, skin.highlight, skin.subtle, skin.accent}, null));
                g.save(); g.rotate(-90, cx, cy); g.drawArc(r, 0, sweep, false, p); g.restore();
                p.setShader(null); p.setStrokeCap(Paint.Cap.BUTT);
        }
        // centre label
        p.setStyle(Paint.Style.FILL); p.setColor(skin.txt);
        // The label is a small filled bar, 26% of the size wide, centred on the ring.
        r.set(cx - size * 0.13f, cy - size * 0.04f, cx + size * 0.13f, cy + size * 0.05f);
        g.drawRoundRect(r, 2 * dp, 2 * dp, p);
    }
}
