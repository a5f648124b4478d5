/*
 * Builds the body of error and confirmation dialogs and hands it to a PbDialog builder. show tints
 * with the skin's error colour and adds a single positive button with no listener. confirm tints
 * with the warning colour, runs the caller's listener on the positive button and adds a negative
 * button with no listener. build stacks an icon area (two stroked oval rings behind an ALERT
 * vector), an accent-coloured title and a message. Its animations start when the box is attached
 * to a window and are cancelled on detach, so each attach replays the entry sequence from its
 * initial values.
 */
package fr.lantalin.pocketboot.app;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers de dialogues :
 * - {@link #show}    : alerte erreur, teintée avec la couleur d'erreur du skin.
 * - {@link #confirm} : demande de confirmation, teintée avec la couleur d'avertissement,
 *                      avec bouton positif / négatif.
 * Utilise {@link PbDialog}.
 * Icône d'alerte entourée d'anneaux pulsants en vague + pop/overshoot + shake,
 * rendu en vecteur.
 */
final class AlertPop {
    /**
     * Not instantiable; only the static helpers are used.
     */
    private AlertPop() {}

    /** Alerte erreur : icône/titre teintés avec la couleur d'erreur. */
    static void show(Activity a, Skin s, Typeface tfBold, Typeface tfReg, Typeface tfMono,
                     CharSequence title, CharSequence message, int okLabel) {
        new PbDialog.Builder(a, s, tfBold, tfReg, tfMono)
                .setView(build(a, s, tfBold, tfReg, title, message, s.err))
                .setPositiveButton(okLabel, null)
                .show();
    }

    /** Demande de confirmation : icône/titre teintés avec la couleur d'avertissement.
     *  Le bouton positif applique l'action ({@code onOk}), le négatif ferme. */
    static void confirm(Activity a, Skin s, Typeface tfBold, Typeface tfReg, Typeface tfMono,
                        CharSequence title, CharSequence message, int okLabel,
                        DialogInterface.OnClickListener onOk, int cancelLabel) {
        new PbDialog.Builder(a, s, tfBold, tfReg, tfMono)
                .setView(build(a, s, tfBold, tfReg, title, message, s.warn))
                .setPositiveButton(okLabel, onOk)
                .setNegativeButton(cancelLabel, null)
                .show();
    }

    /** Construit icône (vecteur + anneaux pulsants) + titre + message.
     *  {@code accent} teinte l'icône, les anneaux ET le titre. */
    private static View build(final Activity a, final Skin s,
                              Typeface tfBold, Typeface tfReg,
                              CharSequence title, CharSequence message, final int accent) {
        // Converts dp to pixels; at density 2.0, 96dp gives 192 px, and the int casts truncate any
        // fraction.
        final float dp = a.getResources().getDisplayMetrics().density;

        final LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding((int)(4*dp), (int)(6*dp), (int)(4*dp), 0);

        // Icône : conteneur 96dp qui centre l'icône et ses anneaux.
        final FrameLayout iconBox = new FrameLayout(a);
        int iconSize = (int)(96*dp);
        box.addView(iconBox, new LinearLayout.LayoutParams(iconSize, iconSize));

        // Rings are 60dp inside the 96dp container; at their peak pulse scale of 1.55 they reach
        // 93dp, which still fits within the container.
        final View[] rings = new View[2];
        for (int i = 0; i < 2; i++) {
            final View ring = new View(a);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setStroke((int)(3*dp), accent);
            // Transparent fill, so only the accent stroke is drawn.
            gd.setColor(0x00000000);
            ring.setBackground(gd);
            // Starts invisible so the rings show nothing until their pulse start delays (350 and
            // 1100 ms) elapse.
            ring.setAlpha(0f);
            int rs = (int)(60*dp);
            FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(rs, rs, Gravity.CENTER);
            iconBox.addView(ring, rlp);
            rings[i] = ring;
        }

        // Vecteur principal de l'icône d'alerte.
        final DriveIcon ic = new DriveIcon(a);
        ic.setShape(DriveIcon.Shape.ALERT, accent);
        int icSize = (int)(64*dp);
        iconBox.addView(ic, new FrameLayout.LayoutParams(icSize, icSize, Gravity.CENTER));

        // Titre teinté avec la couleur d'accent.
        TextView t = new TextView(a);
        t.setText(title);
        // The same accent as the icon and rings, while the message below uses the skin's normal
        // text colour.
        t.setTextColor(accent);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        t.setTypeface(tfBold, Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, (int)(8*dp), 0, (int)(8*dp));
        box.addView(t, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView m = new TextView(a);
        m.setText(message);
        m.setTextColor(s.txt);
        m.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        m.setTypeface(tfReg);
        m.setGravity(Gravity.CENTER);
        // Adds no extra spacing and multiplies line height by 1.15, easing the reading of
        // multi-line messages.
        m.setLineSpacing(0, 1.15f);
        box.addView(m, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // All motion is bound to window attachment, so nothing animates before the dialog is shown
        // and nothing keeps running after it goes away.
        box.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // Holds every started set so that detach can stop them; the breathe and pulse sets
            // repeat forever and would otherwise never end.
            private final List<Animator> running = new ArrayList<>();
            @Override public void onViewAttachedToWindow(View v) {
                // Forcing these values before the animators start keeps the icon hidden during
                // icIn's 150 ms delay and the box hidden before its first frame.
                ic.setScaleX(0f); ic.setScaleY(0f);
                box.setAlpha(0f); box.setScaleX(0.7f); box.setScaleY(0.7f);

                // ENTRÉE : apparition globale pop (alpha + léger overshoot).
                ObjectAnimator fA = ObjectAnimator.ofFloat(box, View.ALPHA, 0f, 1f);
                ObjectAnimator fX = ObjectAnimator.ofFloat(box, View.SCALE_X, 0.7f, 1f);
                ObjectAnimator fY = ObjectAnimator.ofFloat(box, View.SCALE_Y, 0.7f, 1f);
                // Tension 1.6 makes the box scale overshoot past 1 before settling. The alpha
                // animator keeps the default interpolator, so the fade does not overshoot.
                fX.setInterpolator(new OvershootInterpolator(1.6f));
                fY.setInterpolator(new OvershootInterpolator(1.6f));
                AnimatorSet pop = new AnimatorSet();
                pop.playTogether(fA, fX, fY); pop.setDuration(380); pop.start();
                running.add(pop);

                // ENTRÉE : icône qui "pop" (grossit puis se stabilise).
                ObjectAnimator iX = ObjectAnimator.ofFloat(ic, View.SCALE_X, 0f, 1.25f, 1f);
                ObjectAnimator iY = ObjectAnimator.ofFloat(ic, View.SCALE_Y, 0f, 1.25f, 1f);
                AnimatorSet icIn = new AnimatorSet();
                // The icon pop runs from 150 to 670 ms, going 0 → 1.25 → 1. It ends before
                // breathe, which animates the same scale properties, starts at 1100 ms.
                icIn.playTogether(iX, iY); icIn.setDuration(520); icIn.setStartDelay(150);
                icIn.setInterpolator(new DecelerateInterpolator()); icIn.start();
                running.add(icIn);

                // ENTRÉE : secousse horizontale.
                ObjectAnimator shake = ObjectAnimator.ofFloat(box, View.TRANSLATION_X,
                        0f, -18*dp/2, 18*dp/2, -12*dp/2, 12*dp/2, -6*dp/2, 6*dp/2, 0f);
                // The shake runs from 520 to 1040 ms, after the box pop (380 ms) has finished. Its
                // offsets are half of 18, 12 and 6 dp, so 9, 6 and 3 dp to each side, decaying
                // back to 0.
                shake.setDuration(520); shake.setStartDelay(520); shake.start();
                running.add(shake);

                // CONTINU : douce respiration de l'icône.
                ObjectAnimator bX = ObjectAnimator.ofFloat(ic, View.SCALE_X, 1f, 1.1f);
                ObjectAnimator bY = ObjectAnimator.ofFloat(ic, View.SCALE_Y, 1f, 1.1f);
                bX.setRepeatCount(ValueAnimator.INFINITE); bX.setRepeatMode(ValueAnimator.REVERSE);
                bY.setRepeatCount(ValueAnimator.INFINITE); bY.setRepeatMode(ValueAnimator.REVERSE);
                AnimatorSet breathe = new AnimatorSet();
                // Starts at 1100 ms, just after the shake ends. With REVERSE repeat, a full cycle
                // of 1 → 1.1 → 1 takes 1300 ms.
                breathe.playTogether(bX, bY); breathe.setDuration(650); breathe.setStartDelay(1100); breathe.start();
                running.add(breathe);

                // CONTINU : anneaux pulsants en vague, en décalage (stagger).
                for (int i = 0; i < rings.length; i++) {
                    final View ring = rings[i];
                    ObjectAnimator rX = ObjectAnimator.ofFloat(ring, View.SCALE_X, 0.80f, 1.55f);
                    ObjectAnimator rY = ObjectAnimator.ofFloat(ring, View.SCALE_Y, 0.80f, 1.55f);
                    ObjectAnimator rA = ObjectAnimator.ofFloat(ring, View.ALPHA, 0.80f, 0f);
                    // The default repeat mode is RESTART, so each cycle snaps back to scale 0.8
                    // and alpha 0.8, then expands to 1.55 while fading to 0.
                    for (ObjectAnimator an : new ObjectAnimator[]{rX, rY, rA}) an.setRepeatCount(ValueAnimator.INFINITE);
                    AnimatorSet pulse = new AnimatorSet();
                    // The delays are 350 and 1100 ms. The 750 ms offset is half the 1500 ms
                    // period, so the two rings pulse half a cycle apart.
                    pulse.playTogether(rX, rY, rA); pulse.setDuration(1500); pulse.setStartDelay(350 + i * 750);
                    pulse.start();
                    running.add(pulse);
                }
            }

            @Override public void onViewDetachedFromWindow(View v) {
                // Cancelling stops the infinite repeats. Clearing the list keeps the next attach,
                // which refills it, from cancelling stale sets.
                for (Animator an : running) an.cancel();
                running.clear();
            }
        });
        return box;
    }
}
