package fr.lantalin.pocketboot.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Tiny themed step guide — a themed popup sized + positioned from the
 * target's screen location, flipping above when it won't fit below, touch-outside to close.
 */
final class Tip {
    private Tip() {}

    /**
     * Holds at most one popup; show() always dismisses the previous one first.
     */
    static PopupWindow current;

    static void show(Context c, View anchor, Skin sk, Typeface fTitle, Typeface fBody, Typeface fMono,
                     String title, String body, String actionLbl, Runnable action) {
        dismiss();
        float d = c.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(14 * d);
        box.setPadding(pad, Math.round(11 * d), pad, Math.round(12 * d));
        GradientDrawable gd = new GradientDrawable();
        // Style 4 uses its ink edge color wherever other styles use the accent.
        int accent = sk.style == Skin.BRUTAL ? sk.edge : sk.accent;
        // Each style's signature surface, so a Tip feels of the same family as the card behind it.
        switch (sk.style) {
            case Skin.TERMINAL:   // flat, hard square, a blunt rule frame — a slip of bench paper
                gd.setColor(Skin.mix(sk.bg, sk.txt, 0.06f));
                gd.setCornerRadius(0);
                gd.setStroke(Math.round(1.5f * d), accent);
                break;
            case Skin.PLAN:   // page-cream slip with a tight rule — a ledger note
                gd.setColor(Skin.mix(sk.bg, sk.txt, 0.04f));
                gd.setCornerRadius(3 * d);
                gd.setStroke(Math.round(1.2f * d), accent);
                break;
            case Skin.VERRE:   // a pinned note over the drawing
                gd.setColor(Skin.alpha(Skin.mix(sk.bg, sk.txt, 0.12f), 235));
                gd.setCornerRadius(20 * d);
                gd.setStroke(Math.round(d), Skin.alpha(sk.txt, 70));
                break;
            case Skin.BRUTAL:   // white card ringed with the ink edge
                gd.setColor(0xFFFFFFFF);
                gd.setCornerRadius(0);
                gd.setStroke(Math.round(3 * d), sk.edge);
                break;
            default:  // solid tinted card
                gd.setColor(Skin.mix(sk.bg, sk.txt, 0.08f));
                gd.setCornerRadius(14 * d);
                gd.setStroke(Math.round(1.5f * d), accent);
                break;
        }
        box.setBackground(gd);
        // Style 4's bold ink sits over its white card; everything else uses the skin's own colors.
        int inkT = sk.style == Skin.BRUTAL ? 0xFF111111 : sk.txt;
        Typeface titleFace = sk.style == Skin.TERMINAL ? fMono : fTitle;
        if (title != null && title.length() > 0) {
            TextView t = new TextView(c);
            // Style 1 shows the title lowercased behind a "$ " prompt, in the mono face.
            t.setText(sk.style == Skin.TERMINAL ? "$ " + title.toLowerCase() : title);
            // An accent of 0 would make the title invisible, so it falls back to the ink color.
            t.setTextColor(accent != 0 && sk.style != Skin.BRUTAL ? accent : inkT);
            t.setTextSize(13);
            t.setTypeface(titleFace);
            t.setPadding(0, 0, 0, Math.round(5 * d));
            box.addView(t);
        }
        TextView b = new TextView(c);
        b.setText(body);
        b.setTextColor(inkT);
        b.setTextSize(13.5f);
        b.setTypeface(sk.style == Skin.TERMINAL ? fMono : fBody);
        b.setLineSpacing(0, 1.15f);
        box.addView(b);
        // The action row appears only when both a label and a callback are given.
        if (actionLbl != null && action != null) {
            TextView a = new TextView(c);
            a.setText(actionLbl);
            a.setTextColor(sk.style == Skin.BRUTAL ? inkT : sk.accent);
            a.setTextSize(13);
            a.setTypeface(titleFace);
            a.setPadding(0, Math.round(9 * d), 0, 0);
            a.setOnClickListener(v -> {
                // Dismissed before running the action, so the action can open another Tip without
                // it being closed straight after.
                Tip.dismiss();
                action.run();
            });
            box.addView(a);
        }

        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // Width is capped at 300 dp and at the screen width less 16 dp per side.
        int maxW = Math.min(dm.widthPixels - Math.round(32 * d), Math.round(300 * d));
        // A height spec of 0 is UNSPECIFIED, so the box takes as much height as its text needs.
        box.measure(View.MeasureSpec.makeMeasureSpec(maxW, View.MeasureSpec.AT_MOST), 0);
        PopupWindow pw = new PopupWindow(box, box.getMeasuredWidth(), box.getMeasuredHeight(), true);
        pw.setOutsideTouchable(true);
        // The transparent window background lets the rounded, stroked box drawable show as the
        // visible surface.
        pw.setBackgroundDrawable(new ColorDrawable(0));
        pw.setElevation(12 * d);

        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        int w = box.getMeasuredWidth(), h = box.getMeasuredHeight();
        int x = loc[0] + anchor.getWidth() / 2 - w / 2;
        // Keeps a 10 dp margin from both screen edges while staying centered under the anchor
        // where possible.
        x = Math.max(Math.round(10 * d), Math.min(dm.widthPixels - w - Math.round(10 * d), x));
        int y = loc[1] + anchor.getHeight() + Math.round(6 * d);
        // Flips above the anchor when the box would come within 24 dp of the screen bottom.
        if (y + h > dm.heightPixels - Math.round(24 * d)) y = loc[1] - h - Math.round(6 * d);
        // grow from the anchor's position, so the popup is spatially tied to it
        box.setAlpha(0f);
        box.setScaleX(0.85f);
        box.setScaleY(0.85f);
        // The pivot sits on the anchor's center, clamped into the popup, so the grow animation
        // starts from the anchor.
        box.setPivotX(Math.max(0, Math.min(w, loc[0] + anchor.getWidth() / 2 - x)));
        box.setPivotY(y < loc[1] ? h : 0);   // popup flipped above → grow from its bottom edge
        // If showing throws, the failure is swallowed and current stays null.
        try {
            pw.showAtLocation(anchor.getRootView(), Gravity.TOP | Gravity.START, x, y);
            box.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180)
                    .setInterpolator(new OvershootInterpolator(1.4f)).start();
            current = pw;
        } catch (Exception ignored) {
        }
    }

    /**
     * Can be called repeatedly; current is cleared even when dismiss() throws.
     */
    static void dismiss() {
        try {
            if (current != null) current.dismiss();
        } catch (Exception ignored) {
        }
        current = null;
    }
}
