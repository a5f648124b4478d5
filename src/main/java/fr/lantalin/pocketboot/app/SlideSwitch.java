/*
 * Draws and animates an on/off pill switch whose handle moves by a float position eased toward 0
 * or 1. Clicks go through performClick into set with notification. setChecked changes the state
 * silently, and both restart a ValueAnimator from the current position. onDraw reads only the
 * clamped position and the three colours, blending between the off and on colours for the track,
 * glow and handle.
 */
package fr.lantalin.pocketboot.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * Custom handle-in-a-pill switch: a small accent-colored handle slides over a
 * track and glows softly when on. Self-contained (no XML attrs).
 */
public final class SlideSwitch extends View {

	/**
	 * These are the defaults until setColors replaces them.
	 */
	private int onCol = 0xFF22E5FF, offCol = 0xFF4A5885, bg = 0xFF111A36;
	private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF r = new RectF();

	private boolean on;
	private float pos;                  // 0 = off, 1 = on (animated)
	private ValueAnimator anim;
	/**
	 * Run only for changes made by a click, not by setChecked.
	 */
	private Runnable change;

	public SlideSwitch(Context c) {
		super(c);
		setClickable(true);
		setMinimumWidth(Math.round(46 * c.getResources().getDisplayMetrics().density));
	}

	public void setColors(int onColor, int offColor, int background) {
		onCol = onColor; offCol = offColor; bg = background; invalidate();
	}

	public void setOnChange(Runnable r) { change = r; }

	public boolean isChecked() { return on; }

	public void setChecked(boolean v) { set(v, false); }

	private void set(boolean v, boolean notify) {
		// Returning early for an unchanged state means no animation restarts and no callback
		// fires.
		if (v == on) return;
		on = v;
		if (anim != null) anim.cancel();
		// Starting from the current pos lets a reversal mid-animation continue from where the
		// handle is, without a jump.
		anim = ValueAnimator.ofFloat(pos, on ? 1f : 0f);
		anim.setDuration(220);
		// The overshoot carries pos slightly past 0 or 1, which onDraw clamps.
		anim.setInterpolator(new OvershootInterpolator(1.6f));
		anim.addUpdateListener(a -> { pos = (float) a.getAnimatedValue(); invalidate(); });
		anim.start();
		if (notify && change != null) change.run();
	}

	@Override public boolean performClick() { set(!on, true); return super.performClick(); }

	@Override protected void onMeasure(int w, int h) {
		float dp = getResources().getDisplayMetrics().density;
		// The measure specs are ignored, so the switch is always 46×26dp.
		setMeasuredDimension(Math.round(46 * dp), Math.round(26 * dp));
	}

	@Override protected void onDraw(Canvas g) {
		float w = getWidth(), h = getHeight();
		float rr = h / 2f;
		float t = Math.max(0f, Math.min(1f, pos));
		int accent = Skin.mix(offCol, onCol, t);

		// Soft accent glow around the pill when on (multi-layer stroke halo).
		if (t > 0.05f) {
			p.setStyle(Paint.Style.STROKE);
			// The strokes go from widest and faintest to narrowest and strongest. At t=1 the
			// widths are 0.48h, 0.32h and 0.16h, with alphas 24, 38 and 52.
			for (int i = 3; i >= 1; i--) {
				p.setColor(onCol);
				p.setAlpha((int) ((24 + (3 - i) * 14) * t));
				p.setStrokeWidth(i * h * 0.16f);
				r.set(1, 1, w - 1, h - 1);
				g.drawRoundRect(r, rr, rr, p);
			}
		}

		// Track: background tinted toward the accent as it turns on.
		p.setStyle(Paint.Style.FILL);
		p.setColor(Skin.mix(bg, onCol, 0.28f * t));
		// Forced opaque because the previous loop left the paint's alpha lowered.
		p.setAlpha(255);
		r.set(1, 1, w - 1, h - 1);
		g.drawRoundRect(r, rr, rr, p);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(Math.max(2f, h * 0.07f));
		p.setColor(accent);
		g.drawRoundRect(r, rr, rr, p);

		// Handle slides between the inner ends; soft accent shadow + solid knob.
		float knobR = rr - h * 0.20f;
		// The handle centre travels from rr to w−rr. At density 1, that is 13 to 33 with a knob
		// radius of 7.8.
		float cx = rr + (w - 2 * rr) * t;
		p.setStyle(Paint.Style.FILL);
		p.setColor(accent);
		p.setAlpha(70);
		// The halo grows from 0.81 to 1.35 times the knob radius as t goes from 0 to 1.
		g.drawCircle(cx, rr, knobR * (1.35f * (0.6f + 0.4f * t)), p);
		p.setAlpha(255);
		// The knob turns white past the halfway point of the slide.
		p.setColor(t > 0.5f ? 0xFFFFFFFF : accent);
		g.drawCircle(cx, rr, knobR, p);
	}
}
