/*
 * Draws a small neon gear, rotates it on demand, and can show a filled colored dot in its
 * top-right corner. The setters store colors or the dot flag and then invalidate, so onDraw picks
 * up the change on the next frame.
 */
package fr.lantalin.pocketboot.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/** Petit rouage néon, avec une pastille de couleur optionnelle. */
final class GearView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int color = 0xFF22E5FF;
    private int badge = 0xFFFF2BD6;
    private boolean showBadge;

    GearView(Context c) {
        super(c);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
        // Drawn in a software layer, in which the shadow layer set in onDraw is rendered around
        // the strokes.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setContentDescription("Réglages");
    }

    void setColors(int color, int badge) { this.color = color; this.badge = badge; invalidate(); }
    void setBadge(boolean show) { this.showBadge = show; invalidate(); }

    /**
     * The rotation is relative, so each call adds 90 degrees to the current angle; the outline
     * repeats every 45 degrees, so it comes to rest looking the same.
     */
    void spin() {
        animate().rotationBy(90).setDuration(700)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    @Override protected void onDraw(Canvas cv) {
        float w = getWidth(), h = getHeight();
        float s = Math.min(w, h);
        float cx = w / 2f, cy = h / 2f;
        float ro = s * 0.42f, ri = s * 0.30f;
        int points = 16;
        path.reset();
        for (int i = 0; i < points; i++) {
            // Points alternés : sommet de dent, puis creux.
            float r1 = i % 2 == 0 ? ro : ri + (ro - ri) * 0.18f;
            double ang = i * (Math.PI * 2) / points;
            float x = cx + (float) Math.cos(ang) * r1, y = cy + (float) Math.sin(ang) * r1;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
        paint.setStrokeWidth(s * 0.07f); paint.setColor(color);
        paint.setShadowLayer(s * 0.10f, 0, 0, color);
        cv.drawPath(path, paint);
        cv.drawCircle(cx, cy, s * 0.13f, paint);
        // Clearing the shadow here keeps the badge free of glow.
        paint.clearShadowLayer();
        if (showBadge) {
            paint.setStyle(Paint.Style.FILL); paint.setColor(badge);
            cv.drawCircle(w - s * 0.16f, s * 0.16f, s * 0.11f, paint);
            // Restores the stroke style that the gear outline expects on the next draw.
            paint.setStyle(Paint.Style.STROKE);
        }
    }
}
