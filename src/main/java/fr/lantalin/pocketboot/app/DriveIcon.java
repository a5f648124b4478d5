/*
 * Draws a neon pictogram for a drive or a status, chosen by a Shape value and tinted with a
 * caller-supplied color. Every shape is laid out in a unit square, scaled by the smaller side of
 * the view and centred. The helpers rr, circ, poly and ln stroke each primitive twice, first with
 * the wide blurred glow paint and then with the thin line paint, optionally over a translucent
 * fill. onDraw resets the colors, widths and effects of all three paints before each frame, so a
 * change one case makes to a paint lasts only for that frame.
 */
package fr.lantalin.pocketboot.app;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Pictogramme néon d'un lecteur ou d'un état, dessiné dans la couleur passée avec la forme.
 * La forme NONE est dessinée en pointillés gris, sans halo.
 */
public final class DriveIcon extends View {

    /**
     * Each value selects one case of onDraw; NONE reuses the FLASH outline but in a fixed grey.
     */
    public enum Shape { NONE, FLASH, SSD, HDD, DISK, PHONE, ISO, BATTERY, CLOCK, ALERT, PLUG, CHART, FORGE, CLOUD, HELP, LOCK, TOOLS }

    /**
     * Thin crisp stroke drawn last, on top of glow and fill.
     */
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Wider, semi-transparent stroke; onDraw gives it a blur mask to form the halo.
     */
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Translucent body color; some cases switch it to the full color partway through to draw solid
     * dots.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle shared by rr and the arc cases, so drawing allocates no rectangles.
     */
    private final RectF r = new RectF();
    private Shape shape = Shape.NONE;
    private int color = 0xFF22E5FF;
    /**
     * Fraction filled by the BATTERY bar; only setBattery changes it, and setShape leaves it as it
     * was.
     */
    private float level = 1f;
    private boolean charging;

    public DriveIcon(Context c) {
        super(c);
        // BlurMaskFilter is not supported under hardware acceleration, so without the software
        // layer the halo would not blur.
        setLayerType(LAYER_TYPE_SOFTWARE, null);   // halos flous
        line.setStyle(Paint.Style.STROKE); line.setStrokeCap(Paint.Cap.ROUND);
        glow.setStyle(Paint.Style.STROKE); glow.setStrokeCap(Paint.Cap.ROUND);
        fill.setStyle(Paint.Style.FILL);
    }

    /** Change la forme affichée et sa couleur. */
    public void setShape(Shape s, int col) { shape = s; color = col; invalidate(); }

    /** Indicateur de charge : niveau 0..1 et éclair si la charge est en cours. */
    public void setBattery(float lvl, boolean chg, int col) {
        // Level is clamped to 0..1 so the bar can never pass the body: 1.4 becomes 1, and -0.2
        // becomes 0, which gives an empty bar.
        shape = Shape.BATTERY; level = Math.max(0f, Math.min(1f, lvl)); charging = chg; color = col; invalidate();
    }

    /**
     * Coordinates and corner radius are fractions of s; flag f adds the fill under the two
     * strokes.
     */
    private void rr(Canvas cv, float l, float t, float rt, float b, float rad, float s, boolean f) {
        r.set(l * s, t * s, rt * s, b * s);
        if (f) cv.drawRoundRect(r, rad * s, rad * s, fill);
        cv.drawRoundRect(r, rad * s, rad * s, glow);
        cv.drawRoundRect(r, rad * s, rad * s, line);
    }
    private void circ(Canvas cv, float cx, float cy, float rad, float s, boolean f) {
        if (f) cv.drawCircle(cx * s, cy * s, rad * s, fill);
        cv.drawCircle(cx * s, cy * s, rad * s, glow);
        cv.drawCircle(cx * s, cy * s, rad * s, line);
    }
    /**
     * Reads xy as x,y pairs and closes the path back to the first point; a trailing odd value is
     * ignored.
     */
    private void poly(Canvas cv, float s, float... xy) {
        Path p = new Path();
        p.moveTo(xy[0] * s, xy[1] * s);
        for (int i = 2; i + 1 < xy.length; i += 2) p.lineTo(xy[i] * s, xy[i + 1] * s);
        p.close();
        cv.drawPath(p, fill);
        cv.drawPath(p, glow);
        cv.drawPath(p, line);
    }

    private void ln(Canvas cv, float x1, float y1, float x2, float y2, float s) {
        cv.drawLine(x1 * s, y1 * s, x2 * s, y2 * s, glow);
        cv.drawLine(x1 * s, y1 * s, x2 * s, y2 * s, line);
    }

    @Override protected void onDraw(Canvas cv) {
        // Unit coordinates map onto the largest centred square: a 200x120 view gets s = 120 and is
        // shifted 40 px right.
        float s = Math.min(getWidth(), getHeight());
        // Stroke width is 3.5% of s, but at least 2 px: s = 100 gives 3.5, and s = 40 gives 2.
        float sw = Math.max(2f, s * 0.035f);
        // NONE always uses the grey color, whatever color setShape passed.
        int c = shape == Shape.NONE ? 0xFF4A5885 : color;
        line.setColor(c);   line.setStrokeWidth(sw);
        // Only NONE is dashed, with 2.5 stroke widths drawn and 2 skipped; the effect is cleared
        // for the other shapes.
        line.setPathEffect(shape == Shape.NONE
                ? new DashPathEffect(new float[]{sw * 2.5f, sw * 2f}, 0) : null);
        // Keeps the RGB and forces alpha 0x99, about 60% opacity, on a stroke 2.4 times wider;
        // with the blur it forms the halo.
        glow.setColor((c & 0xFFFFFF) | 0x99000000); glow.setStrokeWidth(sw * 2.4f);
        glow.setMaskFilter(shape == Shape.NONE ? null
                : new BlurMaskFilter(sw * 2.2f, BlurMaskFilter.Blur.NORMAL));
        // Resets the fill to the same RGB at alpha 0x26, about 15%, undoing any full-color fill
        // left by the previous frame.
        fill.setColor((c & 0xFFFFFF) | 0x26000000);
        cv.save();
        // Every case below works in the translated square, and restore undoes the shift after the
        // switch.
        cv.translate((getWidth() - s) / 2f, (getHeight() - s) / 2f);
        switch (shape) {
            case FLASH:   // clé USB : corps, capuchon avec contacts, anneau
            case NONE: {
                rr(cv, 0.28f, 0.30f, 0.72f, 0.94f, 0.06f, s, true);
                rr(cv, 0.36f, 0.06f, 0.64f, 0.30f, 0.02f, s, false);
                // From here on the fill is opaque, so the two contacts are solid while the earlier
                // body stayed translucent.
                fill.setColor(c);
                rr(cv, 0.41f, 0.12f, 0.47f, 0.22f, 0.01f, s, true);
                rr(cv, 0.53f, 0.12f, 0.59f, 0.22f, 0.01f, s, true);
                circ(cv, 0.5f, 0.82f, 0.045f, s, false);   // anneau porte-clé
                ln(cv, 0.36f, 0.50f, 0.64f, 0.50f, s);
                ln(cv, 0.36f, 0.60f, 0.58f, 0.60f, s);
                break;
            }
            case SSD: {   // puce + pistes
                rr(cv, 0.08f, 0.3f, 0.92f, 0.7f, 0.08f, s, true);
                rr(cv, 0.08f, 0.44f, 0.15f, 0.56f, 0.02f, s, false);
                rr(cv, 0.26f, 0.40f, 0.42f, 0.60f, 0.02f, s, false);
                rr(cv, 0.48f, 0.40f, 0.64f, 0.60f, 0.02f, s, false);
                ln(cv, 0.26f, 0.64f, 0.64f, 0.64f, s);
                fill.setColor(c); circ(cv, 0.82f, 0.56f, 0.028f, s, true);
                ln(cv, 0.74f, 0.44f, 0.86f, 0.44f, s);
                break;
            }
            case HDD: {   // disque dur + bras de lecture
                rr(cv, 0.12f, 0.18f, 0.88f, 0.82f, 0.07f, s, true);
                circ(cv, 0.43f, 0.50f, 0.21f, s, false);
                circ(cv, 0.43f, 0.50f, 0.05f, s, false);
                ln(cv, 0.76f, 0.28f, 0.54f, 0.44f, s);
                fill.setColor(c); circ(cv, 0.78f, 0.72f, 0.028f, s, true);
                break;
            }
            case DISK: {  // boîtier + lignes d'étiquette + voyant
                rr(cv, 0.16f, 0.14f, 0.84f, 0.86f, 0.09f, s, true);
                ln(cv, 0.30f, 0.30f, 0.70f, 0.30f, s);
                ln(cv, 0.30f, 0.40f, 0.70f, 0.40f, s);
                ln(cv, 0.30f, 0.50f, 0.70f, 0.50f, s);
                fill.setColor(c); circ(cv, 0.50f, 0.74f, 0.03f, s, true);
                break;
            }
            case PHONE: {  // téléphone
                rr(cv, 0.30f, 0.06f, 0.70f, 0.94f, 0.08f, s, true);
                ln(cv, 0.44f, 0.13f, 0.56f, 0.13f, s);
                ln(cv, 0.44f, 0.86f, 0.56f, 0.86f, s);
                break;
            }
            case BATTERY: { // corps + borne + niveau + éclair
                rr(cv, 0.08f, 0.28f, 0.82f, 0.72f, 0.07f, s, false);
                rr(cv, 0.82f, 0.42f, 0.92f, 0.58f, 0.02f, s, true);
                // Bar fill uses alpha 0xCC so the level reads clearly against the translucent
                // terminal.
                fill.setColor((c & 0xFFFFFF) | 0xCC000000);
                // The bar's right edge is 0.13 + 0.64 x level: level 0.5 ends at 0.45, and level 1
                // ends at 0.77, just inside the body's inner edge.
                rr(cv, 0.13f, 0.33f, 0.13f + 0.64f * level, 0.67f, 0.03f, s, true);
                if (charging) {
                    // Turns the bolt white for this frame only; line.setColor at the start of
                    // onDraw restores it next time.
                    line.setColor(0xFFFFFFFF);
                    ln(cv, 0.50f, 0.34f, 0.40f, 0.52f, s);
                    ln(cv, 0.40f, 0.52f, 0.52f, 0.52f, s);
                    ln(cv, 0.52f, 0.52f, 0.44f, 0.68f, s);
                }
                break;
            }
            case CLOCK: {  // horloge
                circ(cv, 0.5f, 0.5f, 0.4f, s, true);
                ln(cv, 0.5f, 0.5f, 0.5f, 0.26f, s);
                ln(cv, 0.5f, 0.5f, 0.68f, 0.60f, s);
                break;
            }
            case ALERT: {  // triangle d'alerte
                ln(cv, 0.50f, 0.12f, 0.92f, 0.84f, s);
                ln(cv, 0.92f, 0.84f, 0.08f, 0.84f, s);
                ln(cv, 0.08f, 0.84f, 0.50f, 0.12f, s);
                ln(cv, 0.50f, 0.38f, 0.50f, 0.60f, s);
                fill.setColor(c); circ(cv, 0.50f, 0.72f, 0.03f, s, true);
                break;
            }
            case PLUG: {   // prise + cordon
                rr(cv, 0.26f, 0.34f, 0.74f, 0.66f, 0.06f, s, true);
                ln(cv, 0.38f, 0.10f, 0.38f, 0.34f, s);
                ln(cv, 0.62f, 0.10f, 0.62f, 0.34f, s);
                ln(cv, 0.50f, 0.66f, 0.50f, 0.90f, s);
                break;
            }
            case CHART: {  // axe + barres
                ln(cv, 0.10f, 0.88f, 0.90f, 0.88f, s);
                rr(cv, 0.18f, 0.56f, 0.34f, 0.88f, 0.02f, s, true);
                rr(cv, 0.42f, 0.34f, 0.58f, 0.88f, 0.02f, s, true);
                rr(cv, 0.66f, 0.14f, 0.82f, 0.88f, 0.02f, s, true);
                break;
            }
            case FORGE: {  // rouage + éclair
                // Eight spokes, 45 degrees apart, run from the gear rim at radius 0.32 out to 0.45
                // to form the teeth.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    ln(cv, 0.5f + 0.32f * (float) Math.cos(a), 0.5f + 0.32f * (float) Math.sin(a),
                            0.5f + 0.45f * (float) Math.cos(a), 0.5f + 0.45f * (float) Math.sin(a), s);
                }
                circ(cv, 0.5f, 0.5f, 0.32f, s, true);
                ln(cv, 0.55f, 0.30f, 0.43f, 0.51f, s);
                ln(cv, 0.43f, 0.51f, 0.57f, 0.51f, s);
                ln(cv, 0.57f, 0.51f, 0.45f, 0.72f, s);
                break;
            }
            case TOOLS: {  // clé à molette + tournevis croisés
                ln(cv, 0.18f, 0.82f, 0.58f, 0.42f, s);   // clé à molette (manche)
                // Four points, closed by poly, form the open wrench jaws.
                poly(cv, s, 0.79f, 0.45f, 0.69f, 0.55f, 0.45f, 0.31f, 0.55f, 0.21f); // mâchoires ouvertes
                ln(cv, 0.20f, 0.20f, 0.60f, 0.60f, s);   // tournevis
                ln(cv, 0.15f, 0.26f, 0.26f, 0.15f, s);   //  + pointe
                poly(cv, s, 0.65f, 0.55f, 0.89f, 0.79f, 0.79f, 0.89f, 0.55f, 0.65f); // manche du tournevis
                break;
            }
            case CLOUD: {  // nuage + flèche vers le bas
                // 2 lobes + base
                circ(cv, 0.36f, 0.50f, 0.15f, s, true);
                circ(cv, 0.58f, 0.42f, 0.19f, s, true);
                rr(cv, 0.20f, 0.46f, 0.80f, 0.64f, 0.09f, s, true);
                ln(cv, 0.50f, 0.52f, 0.50f, 0.88f, s);            // flèche de téléchargement
                ln(cv, 0.50f, 0.88f, 0.39f, 0.76f, s);
                ln(cv, 0.50f, 0.88f, 0.61f, 0.76f, s);
                break;
            }
            case HELP:
                circ(cv, 0.5f, 0.5f, 0.42f, s, true);
                // Arc starts at 200 degrees, measured clockwise from 3 o'clock, and sweeps 260
                // degrees, forming the hook of the question mark above the stem.
                r.set(0.36f * s, 0.24f * s, 0.64f * s, 0.50f * s);
                cv.drawArc(r, 200f, 260f, false, glow); cv.drawArc(r, 200f, 260f, false, line);
                ln(cv, 0.52f, 0.50f, 0.50f, 0.60f, s);
                fill.setColor(c); circ(cv, 0.50f, 0.74f, 0.035f, s, true);
                break;
            case LOCK: {   // anse + corps de cadenas
                r.set(0.34f * s, 0.14f * s, 0.66f * s, 0.62f * s);
                // A 180 degree arc from 180 degrees draws the top half of the oval, the shackle;
                // the two lines below extend its legs down to the body.
                cv.drawArc(r, 180f, 180f, false, glow); cv.drawArc(r, 180f, 180f, false, line);
                ln(cv, 0.34f, 0.38f, 0.34f, 0.50f, s);
                ln(cv, 0.66f, 0.38f, 0.66f, 0.50f, s);
                rr(cv, 0.24f, 0.46f, 0.76f, 0.88f, 0.07f, s, true);
                fill.setColor(c); circ(cv, 0.50f, 0.64f, 0.04f, s, true);
                ln(cv, 0.50f, 0.66f, 0.50f, 0.76f, s);
                break;
            }
            case ISO: {    // disque optique : trou central + reflet
                circ(cv, 0.5f, 0.5f, 0.4f, s, true);
                circ(cv, 0.5f, 0.5f, 0.12f, s, false);
                r.set(0.22f * s, 0.22f * s, 0.78f * s, 0.78f * s);
                // Reflection is a short 60 degree arc drawn with the line paint only, so it has no
                // halo.
                cv.drawArc(r, 200f, 60f, false, line);
                break;
            }
        }
        cv.restore();
    }
}
