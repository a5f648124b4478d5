/*
 * Builds a modal dialog entirely from code views, styled from the Skin fields and the three
 * typefaces given to the Builder. Setter calls only record fields; show() reads them all at once
 * and builds a card with an optional accent bar, a title, a scrollable body (message, custom view,
 * item rows) and up to three buttons. It then attaches the card to a new Dialog and sizes the
 * window from display metrics and a trial measurement. Item rows and buttons close over the Dialog
 * instance created in that same show() call.
 */
package fr.lantalin.pocketboot.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Self-contained, fully themeable dialog that replaces android.app.AlertDialog.
 * Renders entirely in code (no layout XML, no framework theme inheritance) so the
 * skin of the app applies everywhere.
 */
final class PbDialog {

    /**
     * The private constructor means no instance of the outer class exists; only the nested Builder
     * is used.
     */
    private PbDialog() {}

    /** Fluent builder mirroring the small AlertDialog.Builder surface we use. */
    static final class Builder {
        /**
         * The activity resolves strings and display metrics and is the context of every view
         * created. The skin and typefaces are fixed at construction and read by each styling
         * helper.
         */
        private final Activity ctx;
        private final Skin sk;
        private final Typeface fTitle, fBody, fMono;

        private CharSequence title, message;
        private View view;
        private String[] items;
        /**
         * setItems sets this false and setSingleChoiceItems sets it true; whichever runs last
         * wins, because both overwrite items and itemL.
         */
        private boolean single;
        private int checked = -1;          // -1 = none pre-selected
        private boolean fullHeight = false; // true = use all available screen height
        private CharSequence posText, negText, neuText;
        private DialogInterface.OnClickListener posL, negL, neuL, itemL;
        private boolean cancelable = true;
        private DialogInterface.OnCancelListener cancelL;
        private Check posCheck;            // if set, positive only dismisses when it validates
        /**
         * The check receives the dialog itself, so it can read views inside it before deciding;
         * returning false leaves the dialog open.
         */
        interface Check { boolean ok(DialogInterface d); }

        Builder(Activity a, Skin s, Typeface tf, Typeface tb, Typeface tm) {
            ctx = a; sk = s; fTitle = tf; fBody = tb; fMono = tm;
        }

        Builder setFullHeight(boolean v)            { fullHeight = v; return this; }
        // Positive button that stays open unless the check passes.
        Builder setPositiveChecked(int r, Check c)  { posText = ctx.getString(r); posCheck = c; return this; }
        Builder setTitle(int r)                     { title = ctx.getString(r); return this; }
        Builder setTitle(CharSequence t)            { title = t; return this; }
        Builder setMessage(int r)                   { message = ctx.getString(r); return this; }
        Builder setMessage(CharSequence m)          { message = m; return this; }
        Builder setView(View v)                     { view = v; return this; }
        /**
         * These rows behave like a menu: a tap dismisses the dialog and then reports the row
         * index. The checked field is left as it was, but it has no effect while single is false.
         */
        Builder setItems(String[] i, DialogInterface.OnClickListener l) {
            items = i; single = false; itemL = l; return this;
        }
        /**
         * c is the pre-selected index; -1, or any index outside 0..length-1, leaves every row
         * unselected. Taps restyle the rows and call the listener without closing.
         */
        Builder setSingleChoiceItems(String[] i, int c, DialogInterface.OnClickListener l) {
            items = i; single = true; checked = c; itemL = l; return this;
        }
        /**
         * The int overloads resolve the string from ctx immediately, not when show() runs.
         */
        Builder setPositiveButton(int r, DialogInterface.OnClickListener l) {
            posText = ctx.getString(r); posL = l; return this;
        }
        /**
         * This does not clear posCheck, so a check set earlier by setPositiveChecked still governs
         * the positive click.
         */
        Builder setPositiveButton(CharSequence t, DialogInterface.OnClickListener l) { posText = t; posL = l; return this; }
        Builder setNegativeButton(int r, DialogInterface.OnClickListener l) {
            negText = ctx.getString(r); negL = l; return this;
        }
        Builder setNegativeButton(CharSequence t, DialogInterface.OnClickListener l) { negText = t; negL = l; return this; }
        Builder setNeutralButton(int r, DialogInterface.OnClickListener l) {
            neuText = ctx.getString(r); neuL = l; return this;
        }
        Builder setNeutralButton(CharSequence t, DialogInterface.OnClickListener l) { neuText = t; neuL = l; return this; }
        /**
         * show() uses this one flag for both back-key cancelling and cancelling by a touch outside
         * the card.
         */
        Builder setCancelable(boolean c)            { cancelable = c; return this; }
        Builder setOnCancelListener(DialogInterface.OnCancelListener l) { cancelL = l; return this; }

        /**
         * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(22) = 60.5,
         * which rounds to 61 px.
         */
        private int dp(int v) { return Math.round(v * ctx.getResources().getDisplayMetrics().density); }
        // Corner radius depends on the skin style.
        private float radius() {
            // At density 2, PLAN gives 12 px, VERRE 56 px, BRUTAL square corners, and any unlisted
            // style 40 px.
            switch (sk.style) {
                case Skin.TERMINAL: return dp(4);
                case Skin.PLAN: return dp(6);
                case Skin.VERRE: return dp(28);
                case Skin.BRUTAL: return 0f;
                default:return dp(20);
            }
        }
        /**
         * sw is a stroke width in dp; 0 or less draws no border, and the stroke color is then
         * ignored.
         */
        private GradientDrawable box(int fill, int stroke, int sw, float r) {
            GradientDrawable g = new GradientDrawable();
            g.setColor(fill); g.setCornerRadius(r);
            if (sw > 0) g.setStroke(dp(sw), stroke);
            return g;
        }
        /**
         * The single-argument setTextSize reads sp as scaled pixels, so text follows the user's
         * font scale.
         */
        private TextView text(CharSequence s, int sp, int color, Typeface tf) {
            TextView t = new TextView(ctx);
            t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setTypeface(tf);
            return t;
        }

        private TextView button(CharSequence s, int role, DialogInterface.OnClickListener l,
                                final Dialog dlg, final int which) {
            // Each role branch below sets the text color.
            TextView b = text(s, 15, 0, fTitle);
            b.setGravity(Gravity.CENTER);
            b.setAllCaps(false);
            b.setMinHeight(dp(50));
            b.setPadding(dp(18), dp(10), dp(18), dp(10));
            // Button corners are 60% of the card radius but never under 10dp. The default style
            // gives dp(20)*0.6 = 12dp, while PLAN gives 3.6dp, which is raised to 10dp. BRUTAL and
            // TERMINAL then force square corners.
            float r = Math.max(dp(10), radius() * 0.6f);
            if (sk.style == Skin.BRUTAL || sk.style == Skin.TERMINAL) r = 0f;
            // Primary buttons are filled with the accent color; only BRUTAL adds a 3dp border in
            // the edge color.
            if (role == 0) {                       // primary
                b.setTextColor(sk.onAccent);
                b.setBackground(box(sk.accent, sk.style == Skin.BRUTAL ? sk.edge : sk.accent,
                        sk.style == Skin.BRUTAL ? 3 : 0, r));
            } else if (role == 1) {                // neutral
                b.setTextColor(sk.accent);
                b.setBackground(box(Skin.alpha(sk.accent, 22), sk.accent, 2, r));
            } else {                                // negative / cancel
                // A fill of 0 is a fully transparent color int and the stroke width is 0, so this
                // button shows only its dim text.
                b.setTextColor(sk.dim);
                b.setBackground(box(0, sk.edge, 0, r));
            }
            b.setClickable(true);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // When a check is set, the positive button dismisses only if ok() returns
                    // true, and posL is not called on that path. Every other button dismisses
                    // first and then reports its which constant.
                    if (which == DialogInterface.BUTTON_POSITIVE && posCheck != null) {
                        if (posCheck.ok(dlg)) dlg.dismiss();
                    } else {
                        dlg.dismiss();
                        if (l != null) l.onClick(dlg, which);
                    }
                }
            });
            return b;
        }

        /**
         * Each call builds a new Dialog and view tree from the current builder fields, so a setter
         * called afterwards does not change a dialog already shown.
         */
        Dialog show() {
            final Dialog dlg = new Dialog(ctx);
            // Removing the framework title area leaves the card below as the only visible content.
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

            float r = radius();
            final LinearLayout card = new LinearLayout(ctx);
            card.setOrientation(LinearLayout.VERTICAL);
            // The card border is 3dp in BRUTAL and 1dp in every other style.
            card.setBackground(box(sk.card, sk.edge, sk.style == Skin.BRUTAL ? 3 : 1, r));
            card.setPadding(dp(22), dp(22), dp(22), dp(18));

            // Gradient accent bar above the title.
            View bar = new View(ctx);
            GradientDrawable gb = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{sk.accent, sk.highlight, sk.subtle});
            gb.setCornerRadius(dp(2));
            bar.setBackground(gb);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(54), dp(4));
            bp.bottomMargin = dp(14);
            // The bar is built for every style but is attached only when the style is not BRUTAL.
            if (sk.style != Skin.BRUTAL) card.addView(bar, bp);

            // A null or empty title adds no view, so the body starts right under the bar.
            if (title != null && title.length() > 0) {
                TextView t = text(title, 21, sk.txt, fTitle);
                t.setLineSpacing(0, 1.05f);
                card.addView(t, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // Scrollable body so long content never overflows the screen.
            LinearLayout body = new LinearLayout(ctx);
            body.setOrientation(LinearLayout.VERTICAL);
            if (message != null && message.length() > 0) {
                TextView m = text(message, 15, sk.txt, fBody);
                m.setLineSpacing(0, 1.20f);
                m.setPadding(0, dp(12), 0, 0);
                body.addView(m, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (view != null) {
                // A View can have only one parent, and addView throws if it already has one.
                // Detaching it first lets a second show() on the same builder reuse the view.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                vp.topMargin = dp(12);
                body.addView(view, vp);
            }
            if (items != null) {
                // marks keeps each row's mark view so that a tap can restyle every row. sel is a
                // one-element array so the anonymous listener can write the current selection.
                final TextView[] marks = new TextView[items.length];
                final int[] sel = {checked};
                for (int i = 0; i < items.length; i++) {
                    final int idx = i;
                    LinearLayout row = new LinearLayout(ctx);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setMinimumHeight(dp(58));
                    row.setPadding(dp(16), dp(8), dp(16), dp(8));
                    // A row can start selected only in single-choice mode, and only the row whose
                    // index equals checked.
                    final boolean on = single && (i == sel[0]);
                    row.setBackground(box(
                            on ? Skin.alpha(sk.accent, 30) : Skin.mix(sk.card, sk.accent, 0.07f),
                            on ? sk.accent : sk.edge, on ? 2 : 1,
                            Math.max(dp(10), r * 0.55f)));
                    TextView lbl = text(items[i], 16, sk.txt, fBody);
                    row.addView(lbl, new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    // Single-choice rows show a selected or an unselected mark; plain item rows
                    // all show the same trailing mark.
                    String mark = single ? (on ? "\u25CF" : "\u25CB") : "\u203A";
                    TextView mk = text(mark, 20, on ? sk.accent : sk.dim, fMono);
                    marks[i] = mk;
                    row.addView(mk);
                    row.setClickable(true);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            if (single) {
                                sel[0] = idx;
                                // Every row is restyled with the same formula used at creation,
                                // not just the old and new rows, so exactly one row looks selected
                                // after any tap.
                                for (int k = 0; k < marks.length; k++) {
                                    boolean s = (k == idx);
                                    marks[k].setText(s ? "\u25CF" : "\u25CB");
                                    marks[k].setTextColor(s ? sk.accent : sk.dim);
                                    // The mark's parent is its row, so the row background is
                                    // replaced through the mark.
                                    View rw = (View) marks[k].getParent();
                                    rw.setBackground(box(
                                            s ? Skin.alpha(sk.accent, 30)
                                              : Skin.mix(sk.card, sk.accent, 0.07f),
                                            s ? sk.accent : sk.edge, s ? 2 : 1,
                                            Math.max(dp(10), r * 0.55f)));
                                }
                                // Single-choice taps keep the dialog open, so closing is left to
                                // the buttons or to cancelling.
                                if (itemL != null) itemL.onClick(dlg, idx);
                            } else {
                                // Plain item taps dismiss before the listener runs, in the same
                                // order the buttons use.
                                dlg.dismiss();
                                if (itemL != null) itemL.onClick(dlg, idx);
                            }
                        }
                    });
                    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The first row gets a 14dp gap from the content above it; later rows get 8dp
                    // between rows.
                    rp.topMargin = dp(i == 0 ? 14 : 8);
                    body.addView(row, rp);
                }
            }
            ScrollView sv = new ScrollView(ctx);
            sv.setVerticalScrollBarEnabled(false);
            sv.addView(body, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // A height of 0 with weight 1 makes the scroll area take whatever card height remains
            // after the bar, title and buttons. This matters once the window height is capped
            // below.
            card.addView(sv, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            // Buttons: stacked vertically when there are more than two.
            int nb = (posText != null ? 1 : 0) + (negText != null ? 1 : 0) + (neuText != null ? 1 : 0);
            // With only a positive and a negative text, nb is 2 and the buttons sit in a row. With
            // all three texts, nb is 3 and they stack vertically.
            if (nb > 0) {
                LinearLayout btns = new LinearLayout(ctx);
                boolean vertical = nb > 2;
                btns.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                bl.topMargin = dp(20);
                card.addView(btns, bl);

                // A button is created only when its text was set; the loop below skips the null
                // entries.
                TextView pos = posText != null
                        ? button(posText, 0, posL, dlg, DialogInterface.BUTTON_POSITIVE) : null;
                TextView neu = neuText != null
                        ? button(neuText, 1, neuL, dlg, DialogInterface.BUTTON_NEUTRAL) : null;
                TextView neg = negText != null
                        ? button(negText, 2, negL, dlg, DialogInterface.BUTTON_NEGATIVE) : null;

                // Vertical stacks top-down (pos, neutral, cancel); horizontally the
                // primary sits at the right end (neg, neu, pos).
                TextView[] order = vertical
                        ? new TextView[]{pos, neu, neg} : new TextView[]{neg, neu, pos};
                for (TextView b : order) {
                    if (b == null) continue;
                    // Horizontal buttons share the width equally through zero width and weight 1;
                    // vertical buttons each fill the width.
                    LinearLayout.LayoutParams p = vertical
                            ? new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT)
                            : new LinearLayout.LayoutParams(
                                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    // The first button also receives this 8dp margin, because every placed button
                    // gets it.
                    if (vertical) p.topMargin = dp(8); else p.leftMargin = dp(8);
                    btns.addView(b, p);
                }
            }

            card.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            dlg.setContentView(card);

            dlg.setCancelable(cancelable);
            // Whether the dialog can be cancelled by a touch outside the card follows the same
            // cancelable flag.
            dlg.setCanceledOnTouchOutside(cancelable);
            // This listener runs only on a cancel (back key or outside touch). The dismiss() calls
            // from buttons and item taps do not trigger it.
            if (cancelL != null) dlg.setOnCancelListener(cancelL);

            Window w = dlg.getWindow();
            if (w != null) {
                // A transparent window background lets the card's rounded drawable define the
                // visible shape.
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                w.setDimAmount(0.72f);
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // The width is the screen width minus 16dp per side, capped at 460dp. At density 2
                // on a 1080 px screen, this gives min(1080-64, 920) = 920 px.
                int max = Math.min(
                        ctx.getResources().getDisplayMetrics().widthPixels - dp(32), dp(460));
                int sh = ctx.getResources().getDisplayMetrics().heightPixels;
                w.setLayout(max, ViewGroup.LayoutParams.WRAP_CONTENT);
                w.getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Content-fitted height unless the content is taller than the cap
                // (then the scroll body fills the capped card), or full-height forced.
                card.setMinimumHeight(0);
                // The card is measured off screen at the exact final width, with the screen height
                // as an upper bound, to learn its natural height before the window is shown.
                card.measure(View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(sh, View.MeasureSpec.AT_MOST));
                // On a 2000 px tall screen the cap is 1760 px. Taller content, or fullHeight, sets
                // the window to exactly that height; otherwise it keeps wrapping its content.
                int cap = Math.round(sh * 0.88f);
                if (fullHeight || card.getMeasuredHeight() > cap) {
                    w.setLayout(max, cap);
                }
            }
            dlg.show();
            return dlg;
        }
    }
}
