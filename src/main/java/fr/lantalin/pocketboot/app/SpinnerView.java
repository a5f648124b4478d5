/*
 * Spins a 100° accent arc around a full track ring, one turn every 900 ms. The animator exists
 * only while attached: onAttachedToWindow starts it and copies each angle into turn before
 * invalidating, and onDetachedFromWindow cancels it so a detached view requests no frames.
 */
package fr.lantalin.pocketboot.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Small rotating progress wheel: an accent arc over a track ring. */
final class SpinnerView extends View {

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private ValueAnimator anim;
    private float turn;

    SpinnerView(Context c, int accent, int track, float strokePx) {
        super(c);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(strokePx);
        ring.setColor(track);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(strokePx);
        arc.setColor(accent);
        arc.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Goes from 0 to 360 degrees linearly and repeats forever, a steady 400° per second.
        anim = ValueAnimator.ofFloat(0, 360);
        anim.setDuration(900);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                turn = (float) a.getAnimatedValue();
                invalidate();
            }
        });
        anim.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (anim != null) {
            // A new animator is built on the next attach.
            anim.cancel();
            anim = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas cv) {
        // Inset by the stroke width so the ring's stroke stays inside the view bounds.
        float pad = ring.getStrokeWidth();
        box.set(pad, pad, getWidth() - pad, getHeight() - pad);
        cv.drawOval(box, ring);
        // Subtracting 90 starts the arc at 12 o'clock when turn is 0, as Canvas angles begin at 3
        // o'clock.
        cv.drawArc(box, turn - 90, 100, false, arc);
    }
}
