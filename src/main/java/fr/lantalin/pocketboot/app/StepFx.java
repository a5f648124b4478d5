package fr.lantalin.pocketboot.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import java.util.Random;

/**
 * Per-step overlay: hides a step whose action isn't available yet (locked), and plays a quick
 * "wow" reveal (light-sweep + expanding rings + particle burst) when an action unlocks it. It also
 * drives the on-screen data-flow traces: a source action lights a trace outward to the target, the
 * target lights a trace back. Traces hug the step border so they read on the rim, not over content.
 * In the overlay state a small lock sits in the corner; tapping a locked step asks why.
 */
public final class StepFx extends FrameLayout {

    /**
     * Starts locked, so a new step is covered, shows the lock and consumes taps until unlock() is
     * called.
     */
    private boolean locked = true;
    private float wow = 1f;   // reveal progress 0→1
    private float veil = 1f;  // solid "locked" alpha (eased out as the wow reveal plays)
    private boolean flowing;
    private boolean flowSource;
    private float flowT;
    private int bg, accent, accent2, txt;
    private float rad;
    private final float d;
    private float inset;

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private final Path path = new Path();

    private final DriveIcon lock;
    private Runnable onLockedTap;

    /**
     * Parallel per-particle arrays (position, velocity, size, color) for 28 particles; index i is
     * the same particle in all of them.
     */
    private final float[] sx = new float[28], sy = new float[28], svx = new float[28], svy = new float[28],
            ssz = new float[28];
    private final int[] sc = new int[28];

    public StepFx(Context c) {
        super(c);
        d = c.getResources().getDisplayMetrics().density;
        // Drawing happens inside this margin so the rings and particles can spread outward without
        // leaving the view bounds.
        inset = 8 * d;
        setWillNotDraw(false);
        lock = new DriveIcon(c);
        lock.setShape(DriveIcon.Shape.LOCK, 0xFF8A97C8);
        LayoutParams lp = new LayoutParams(Math.round(26 * d), Math.round(26 * d));
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.topMargin = Math.round(inset + 8 * d);
        lp.rightMargin = Math.round(inset + 10 * d);
        addView(lock, lp);
        // Consume touches while locked and forward the tap (the user wants to know how to unlock).
        setClickable(true);
        setOnClickListener(v -> {
            if (locked && onLockedTap != null) onLockedTap.run();
        });
    }

    public float inset() {
        return inset;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setOnLockedTap(Runnable r) {
        onLockedTap = r;
    }

    public void style(int bgC, int accentC, int accent2C, int textC, float radiusPx) {
        bg = bgC;
        accent = accentC;
        accent2 = accent2C;
        txt = textC;
        rad = radiusPx;
        // The lock is tinted 45% of the way from the text color toward the background, so it reads
        // as muted.
        lock.setShape(DriveIcon.Shape.LOCK, Skin.mix(textC, bgC, 0.45f));
        invalidate();
    }

    private ValueAnimator flowAnim;

    /** Turns the on-screen data flow for this step on/off. {@code source}=true traces outward to the
     *  target, false traces back. The trace rides the step border, so it only runs on unlocked steps. */
    public void flow(boolean on, boolean source) {
        // Only a change in either flag restarts the animator; a repeated call leaves the running
        // loop alone.
        if (on == flowing && source == flowSource) return;
        flowSource = source;
        if (flowAnim != null) {
            flowAnim.cancel();
            flowAnim = null;
        }
        flowing = on;
        if (!on) {
            // Once unlocked there is nothing left to draw after the flow stops; a locked step
            // stays visible for its veil.
            if (!locked) setVisibility(GONE);
            invalidate();
            return;
        }
        // flowSource has already been updated, but flowing is forced back off so onDraw skips the
        // trace.
        if (locked) {
            // A locked step is covered by its overlay and never flows.
            flowing = false;
            return;
        }
        // Taps go through to the step underneath while the trace runs.
        setClickable(false);
        setVisibility(VISIBLE);
        lock.setVisibility(GONE);
        flowAnim = ValueAnimator.ofFloat(0f, 1f);
        // The outward trace takes 2400 ms per lap and the return trace 1700 ms.
        flowAnim.setDuration(source ? 2400 : 1700);
        flowAnim.setRepeatCount(ValueAnimator.INFINITE);
        flowAnim.setInterpolator(new LinearInterpolator());
        flowAnim.addUpdateListener(a -> {
            flowT = (float) a.getAnimatedValue();
            invalidate();
        });
        flowAnim.start();
    }

    // Off the screen the endless flow would keep ticking and holding the view: it waits paused.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (flowAnim != null) flowAnim.pause();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (flowAnim != null) flowAnim.resume();
    }

    /** Snap to the locked state (overlay + lock back up) without replaying the unlock flash. */
    public void lockNow() {
        // Cancelled first so a running reveal cannot keep fading the veil or hide the view after
        // relocking.
        if (anim != null) anim.cancel();
        locked = true;
        veil = 1f;
        wow = 1f;
        if (flowAnim != null) { flowAnim.cancel(); flowAnim = null; }
        flowing = false;
        setClickable(true);
        setVisibility(VISIBLE);
        lock.setVisibility(VISIBLE);
        lock.setAlpha(1f);
        invalidate();
    }

    public void unlock(boolean animate) {
        // Idempotent: a second unlock neither replays the reveal nor reseeds the particles.
        if (!locked) return;
        locked = false;
        setClickable(false);
        if (!animate) {
            veil = 0f;
            setVisibility(GONE);
            return;
        }
        float w = getWidth() - 2 * inset;
        float h = getHeight() - 2 * inset;
        for (int i = 0; i < sx.length; i++) {
            // start on a random point of the perimeter so particles fly outward from the border
            float per = 2 * (w + h);
            float u = rnd.nextFloat() * per;
            float px, py, nx, ny;
            // Walks the perimeter clockwise (top, right, bottom, left), with (nx, ny) the outward
            // normal. Example: w=100, h=50, per=300, u=220 lands on the bottom edge at px=30,
            // py=50.
            if (u < w) {
                px = u; py = 0; nx = 0; ny = -1;
            } else if (u < w + h) {
                px = w; py = u - w; nx = 1; ny = 0;
            } else if (u < 2 * w + h) {
                px = 2 * w + h - u; py = h; nx = 0; ny = 1;
            } else {
                px = 0; py = per - u; nx = -1; ny = 0;
            }
            sx[i] = inset + px;
            sy[i] = inset + py;
            // Speed is 40–130 dp per unit of reveal progress, plus up to ±20 dp of sideways jitter
            // on each axis.
            float sp = (40 + rnd.nextFloat() * 90) * d;
            svx[i] = nx * sp + (rnd.nextFloat() - .5f) * 40 * d;
            svy[i] = ny * sp + (rnd.nextFloat() - .5f) * 40 * d;
            ssz[i] = (1.6f + rnd.nextFloat() * 2.2f) * d;
            // About half the particles take accent, a quarter accent2 and a quarter white.
            sc[i] = rnd.nextBoolean() ? accent : (rnd.nextBoolean() ? accent2 : 0xFFFFFFFF);
        }
        wow = 0f;
        if (anim != null) anim.cancel();
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(1100);
        anim.setInterpolator(new DecelerateInterpolator(1.2f));
        anim.addUpdateListener(a -> {
            wow = (float) a.getAnimatedValue();
            // The veil reaches 0 at wow ≈ 0.385, and the lock fades with it.
            veil = Math.max(0f, 1f - wow * 2.6f);  // fade the solid veil out over the first ~40%
            lock.setAlpha(veil);
            invalidate();
            // The view stays visible after the reveal if a flow started meanwhile, because the
            // trace is drawn here.
            if (wow >= 1f && !flowing) setVisibility(GONE);
        });
        anim.start();
    }

    private ValueAnimator anim;
    private final Random rnd = new Random();
    private final PathMeasure pm = new PathMeasure();
    private final Path seg = new Path();

    @Override
    protected void onDraw(Canvas cv) {
        float w = getWidth() - 2 * inset, h = getHeight() - 2 * inset;
        if (w <= 0 || h <= 0) return;
        r.set(inset, inset, inset + w, inset + h);

        // Persistent locked veil (fades to nothing as the unlock reveal plays, or stays while locked).
        if (veil > 0f) {
            p.setStyle(Paint.Style.FILL);
            p.setShader(null);
            p.setColor(bg);
            // The veil covers at most 175/255 of the content; the dashed rim is kept faint at
            // 60/255.
            p.setAlpha((int) (veil * 175));
            cv.drawRoundRect(r, rad, rad, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.5f * d);
            p.setPathEffect(new DashPathEffect(new float[]{6 * d, 5 * d}, 0));
            p.setColor(txt);
            p.setAlpha((int) (veil * 60));
            cv.drawRoundRect(r, rad, rad, p);
            p.setPathEffect(null);
        }

        // On-screen data flow: comet traces orbiting the step's rim (no chrome, it IS the border).
        if (flowing && veil <= 0f) drawFlow(cv);

        // Wow reveal (1 → 0 fades the whole effect out).
        if (wow >= 1f) return;
        float t = wow;

        // 1) skewed light sweep across the tile, clipped to its rounded rect
        cv.save();
        path.reset();
        path.addRoundRect(r, rad, rad, Path.Direction.CW);
        cv.clipPath(path);
        float band = w * 0.45f;
        // The band enters from one band-width left of the tile and finishes at t = 2/3, fully past
        // the right edge. Example: w=200 gives band=90, and x0 runs from inset−90 to inset+254.
        float x0 = inset - band + (w + band * 1.6f) * Math.min(1f, t * 1.5f);
        LinearGradient lg = new LinearGradient(x0, 0, x0 + band, 0,
                new int[]{0x00FFFFFF, Skin.alpha(0xFFFFFFFF, 110), 0x00FFFFFF},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        p.setShader(lg);
        p.setStyle(Paint.Style.FILL);
        p.setAlpha(255);
        cv.save();
        cv.skew(-0.35f, 0f);
        // skew moves each point left by 0.35·y; adding 0.175·h offsets half of that shift over the
        // tile's height.
        cv.drawRect(x0 + h * 0.35f * 0.5f, inset, x0 + band + h * 0.35f * 0.5f, inset + h, p);
        cv.restore();
        p.setShader(null);
        cv.restore();

        // 2) expanding glow rings
        p.setStyle(Paint.Style.STROKE);
        for (int i = 3; i >= 1; i--) {
            p.setColor(accent);
            // The envelope peaks at t ≈ 0.43 and is 0 from t ≈ 0.87. The widest ring (i=3) is the
            // faintest (40) and the narrowest (i=1) the brightest (140).
            p.setAlpha((int) ((40 + (3 - i) * 50) * (float) Math.sin(Math.min(1, t * 1.15f) * Math.PI)));
            p.setStrokeWidth(i * 2.4f * d);
            cv.drawRoundRect(r, rad, rad, p);
        }

        // 3) soft glow rings breathing out from the tile border
        for (int i = 0; i < 2; i++) {
            // Ring i starts at t = 0.08 + 0.16·i and takes 0.7 of the timeline. It grows at most
            // 0.95·inset, so it stays inside the view.
            float tt = Math.max(0, Math.min(1, (t - 0.08f - i * 0.16f) / 0.7f));
            if (tt <= 0 || tt >= 1) continue;
            float g = inset * tt * 0.95f;
            p.setColor(i == 0 ? accent : accent2);
            p.setAlpha((int) (200 * (1 - tt)));
            p.setStrokeWidth(2f * d);
            RectF rr = new RectF(r.left - g, r.top - g, r.right + g, r.bottom + g);
            cv.drawRoundRect(rr, rad + g, rad + g, p);
        }

        // 4) particles
        p.setStyle(Paint.Style.FILL);
        for (int i = 0; i < sx.length; i++) {
            float life = 1 - t;
            // Each particle moves along its velocity and also drops by 30 dp·t² as a downward
            // drift.
            float x = sx[i] + svx[i] * t * 1.10f, y = sy[i] + svy[i] * t * 1.10f + 30 * d * t * t; // gentle gravity
            p.setColor(sc[i]);
            // Opacity falls linearly and reaches 0 at t ≈ 0.93, just before the reveal ends.
            p.setAlpha((int) (255 * Math.max(0, life * 1.4f - 0.1f)));
            cv.drawCircle(x, y, ssz[i] * (1 - t * 0.5f), p);
        }
    }

    // Draw the dash covering path-lengths [a,b] (wraps past the perimeter seam so the arc is seamless).
    private void arc(Canvas cv, float len, float a, float b) {
        // Shifts [a,b] by whole perimeters until a lies in [0,len). b may then exceed len, and the
        // range is drawn as two pieces across the seam.
        while (a < 0) { a += len; b += len; }
        while (a >= len) { a -= len; b -= len; }
        seg.reset();
        // Relies on pm already measuring the current rim path, as set up by drawFlow.
        if (b <= len) pm.getSegment(a, b, seg, true);
        else {
            pm.getSegment(a, len, seg, true);
            pm.getSegment(0, b - len, seg, true);
        }
        cv.drawPath(seg, p);
    }

    /** Traveling "comet": a bright head plus a tapered tail tracing the rounded-rect perimeter in a
     *  single direction — from this step toward the partner when {@code flowSource}, back otherwise.
     *  Drawn as many overlapping segments, each thinner + fainter with distance, to fake a fade-out
     *  tail. The stroke is centered on the border, so it's a visible loop around the step. */
    private void drawFlow(Canvas cv) {
        path.reset();
        path.addRoundRect(r, rad, rad, Path.Direction.CW);
        // forceClosed lets arc() wrap segments across the start of the closed loop.
        pm.setPath(path, true);
        float len = pm.getLength();
        if (len <= 0) return;
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        // The source head advances along the clockwise path and the return head runs backwards, so
        // the two traces move in opposite directions.
        float head = (flowSource ? flowT : (1f - flowT)) * len;   // direction along the perimeter
        // The tail spans 34% of the perimeter and is cut into 14 slices below.
        float tail = len * 0.34f;                                  // comet length (a generous loop)
        final int steps = 14;
        for (int i = 0; i < steps; i++) {
            float f0 = i / (float) steps, f1 = (i + 1) / (float) steps;
            float u0 = f0 * tail, u1 = f1 * tail;
            float f = 1f - f0;                       // 1 at the head → 0 at the tail
            // segment spanning [u0,u1] behind the head, in the flow direction
            float a = flowSource ? (head - u1) : (head + u0);
            float b = flowSource ? (head - u0) : (head + u1);
            // The half nearest the head uses accent and the far half accent2.
            int col = i < steps / 2 ? accent : accent2;
            // soft outer blur (wide + faint) …
            p.setColor(col);
            p.setStrokeWidth(5.5f * d * (0.5f + 0.5f * f));
            // f runs from 1 down to 1/14, so the squared falloff leaves the last slice at about
            // 0.5% of the head's opacity.
            p.setAlpha((int) (70 * f * f));
            arc(cv, len, a, b);
            // … the inner core (narrow + brighter) …
            p.setStrokeWidth(2f * d * (0.5f + 0.5f * f));
            p.setAlpha((int) (210 * f * f));
            arc(cv, len, a, b);
            // … and a white-hot center, strongest near the head.
            p.setColor(0xFFFFFFFF);
            p.setStrokeWidth(1.2f * d);
            p.setAlpha((int) (150 * f * f * f));
            arc(cv, len, a, b);
        }
        // Paint p is shared with the veil and rings, so the default cap is restored for them.
        p.setStrokeCap(Paint.Cap.BUTT);
    }
}
