package fr.lantalin.pocketboot.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

/** Barre de progression néon : gradient arc-en-ciel qui défile, halo lumineux,
 *  reflet en haut. Selon le skin, d'autres styles (segments, curseur, cadre)
 *  remplacent le néon. */
public final class NeonBar extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rf = new RectF();
    private float frac;

    /** Skin courant : 1=segments, 2=curseur, 4=cadre, autres=néon. */
    private int style;
    private int edge = 0xFF111111;

    /** Palette qui défile en mode néon. */
    private static final int[] RAINBOW = {
            0xFF22E5FF, 0xFF4D7CFF, 0xFFB44CFF, 0xFFFF2BD6,
            0xFFFF8A2B, 0xFFFFE14D, 0xFF3DFF8A};
    private int fillColor = 0xFF22E5FF;
    private int highlightColor = 0xFFFF2BD6;

    public NeonBar(Context c) {
        super(c);
        track.setColor(0xFF111A36);
    }

    public void setSkin(Skin s) {
        style = s.style;
        edge = s.edge;
        // Style 0 keeps the original dark track; other skins derive it from their background and
        // text colors.
        track.setColor(s.style == Skin.NEON ? 0xFF111A36
                : Skin.mix(s.bg, s.txt, 0.16f));
        invalidate();
    }

    public void setFraction(float f) {
        // Clamped to 0..1, so out-of-range progress draws as empty or full.
        frac = Math.max(0f, Math.min(1f, f));
        invalidate();
    }

    /** Couleurs des styles segments/curseur (fill) et cadre (highlight). */
    public void setColors(int fill, int highlight) {
        fillColor = fill;
        highlightColor = highlight;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        float h = getHeight(), w = getWidth(), rad = h / 2f;

        if (style == Skin.TERMINAL) {
            // SEGMENTS : allumés selon la fraction
            float seg = h * 1.6f, gap = h * .5f;
            // When the view is narrower than one pitch n is 0 and nothing is drawn, so the
            // division below never sees it.
            int n = (int)(w / (seg + gap));
            for (int i = 0; i < n; i++) {
                float x = i * (seg + gap);
                // The fill paint is shared by all styles; clearing the shader keeps a leftover
                // gradient from hiding the solid color.
                fill.setShader(null);
                // A segment lights when its midpoint is reached: with n=7 and frac 0.5, segments 0
                // to 3 light.
                fill.setColor((i + 0.5f) / n <= frac ? fillColor
                        : track.getColor());
                canvas.drawRect(x, 0, x + seg, h, fill);
            }
            return;
        }
        if (style == Skin.BRUTAL) {
            // CADRE : bord couleur edge, intérieur blanc, remplissage depuis
            // la gauche
            fill.setShader(null);
            fill.setColor(edge);
            rf.set(0, 0, w, h);
            canvas.drawRect(rf, fill);
            // Border is 22% of height on each side; the inner width w - 2b is what frac scales.
            float b = h * .22f;
            fill.setColor(0xFFFFFFFF);
            canvas.drawRect(b, b, w - b, h - b, fill);
            fill.setColor(highlightColor);
            canvas.drawRect(b, b, b + (w - 2 * b) * frac, h - b, fill);
            return;
        }
        if (style == Skin.PLAN) {
            // CURSEUR : rail fin + remplissage + repères
            fill.setShader(null);
            fill.setColor(track.getColor());
            canvas.drawRect(0, h * .4f, w, h * .6f, fill);
            fill.setColor(fillColor);
            canvas.drawRect(0, h * .2f, w * frac, h * .8f, fill);
            // Eleven 2 px ticks at every tenth; the first and last are half outside the view.
            for (int i = 0; i <= 10; i++)
                canvas.drawRect(w * i / 10f - 1, 0, w * i / 10f + 1, h * .35f,
                        fill);
            return;
        }

        rf.set(0, 0, w, h);
        canvas.drawRoundRect(rf, rad, rad, track);
        if (frac <= 0f) return;

        // At least h wide so a tiny fraction still shows a full round cap.
        float fillW = Math.max(h, frac * w);
        // phase 0‥1 sur 4 s, liée à l'horloge : ne saute pas quand la
        // fraction change
        float ph = (SystemClock.uptimeMillis() % 4000L) / 4000f;
        int n = RAINBOW.length;
        int[] cols = new int[n + 1];
        float[] pos = new float[n + 1];
        // The first color is repeated at position 1 so REPEAT tiling wraps without a seam: 7
        // colors give 8 stops.
        for (int i = 0; i <= n; i++) {
            cols[i] = RAINBOW[i % n];
            pos[i] = (float) i / n;
        }
        // dégradé horizontal ancré à la largeur de la barre (pas au
        // remplissage), répété (REPEAT), puis décalé selon la phase
        float span = Math.max(w, 6f * h);
        Matrix mx = new Matrix();
        // Shifting by a whole span per 4 s cycle means the wrap from phase 1 to 0 is invisible.
        mx.setTranslate(ph * span, 0);
        LinearGradient shader = new LinearGradient(0, 0, span, 0, cols, pos,
                Shader.TileMode.REPEAT);
        shader.setLocalMatrix(mx);
        fill.setShader(shader);
        halo.setShader(shader);

        // halo : 3 couches, plus opaques vers l'intérieur
        for (int i = 3; i >= 1; i--) {
            // Layers i=3,2,1 get alpha 28, 38, 48 and grow by 0.28h each, so the widest is
            // faintest.
            halo.setAlpha(28 + (3 - i) * 10);
            float g = h * .28f * i;
            rf.set(-g * .2f, -g, fillW + g * .2f, h + g);
            canvas.drawRoundRect(rf, rad + g, rad + g, halo);
        }
        halo.setAlpha(255);
        // corps
        rf.set(0, 0, fillW, h);
        canvas.drawRoundRect(rf, rad, rad, fill);
        // reflet : bande claire translucide en haut (sans shader)
        fill.setShader(null);
        fill.setColor(0x55FFFFFF);
        // The right edge is clamped to the left one so a short fill never gives an inverted
        // rectangle.
        rf.set(rad * .6f, h * .14f, Math.max(rad * .6f, fillW - rad * .6f),
                h * .38f);
        canvas.drawRoundRect(rf, h * .12f, h * .12f, fill);

        // défilement continu tant que la barre n'est pas pleine et reste visible
        if (frac < 1f && isShown()) postInvalidateOnAnimation();
    }
}
