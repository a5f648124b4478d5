/*
 * Builds a full-screen settings dialog from one Skin's colours and two typefaces, and wires each
 * control to a Host callback. The constructor caches the skin colours and the screen density.
 * show() then stacks a heading and card for each section (license, theme strip, prerequisites,
 * ranking, referral, account, about) in a vertical scroll view and opens the dialog. Most action
 * callbacks dismiss the dialog before calling the host, so the host can move to another screen.
 * The link rows and the stats switch leave the dialog open. The skin is fixed for the instance, so
 * a theme change is reported through onSkinChanged and the caller is expected to rebuild.
 */
package fr.lantalin.pocketboot.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import fr.lantalin.pocketboot.R;

/**
 * Menu Réglages (roue dentée) : licence, thèmes, prérequis, classement,
 * parrainage, compte et à propos.
 *
 * Le menu ne dépend pas de l'écran de l'app : il reçoit ce dont il a besoin
 * (skin, état courant) et appelle des actions via {@link Host}.
 */
final class SettingsMenu {

    /** Ce dont le menu a besoin pour fonctionner. */
    interface Host {
        // Licence
        boolean isPaid();
        /**
         * licenseTitle and licenseSub are read once per show(). isPaid picks the title colour and
         * decides whether the buy button is added.
         */
        String licenseTitle();
        String licenseSub();
        String buyLabel();
        /**
         * buy() is reached from the buy button and also from tapping a skin that skinAllowed
         * rejects, in both cases after the dialog is dismissed.
         */
        void buy();
        void enterKey();
        // Skins
        boolean busy();
        /**
         * statsOn only seeds the switch when the dialog opens. setStats is called on every toggle
         * while the dialog is showing.
         */
        boolean statsOn();
        void setStats(boolean on);
        /**
         * skinIndex and the index passed to skinAllowed and chooseSkin are positions in Skin.ALL.
         */
        int skinIndex();
        boolean skinAllowed(int index);
        void chooseSkin(int index);
        // Liens
        void open(String url);
        /**
         * open is called only by rows built with a non-null url. version supplies the value shown
         * on the About row.
         */
        String version();
        // Classement + parrainage
        void openRanking();
        void openReferral();
    }

    /**
     * Used to create every view and to resolve every string resource.
     */
    private final Context ctx;
    private final Host host;
    private final Skin skin;

    /**
     * Shorthand copies of the skin palette, taken once in the constructor.
     */
    private final int bg, card, edge, accent, highlight, subtle, txt, dim;
    private final Typeface title, mono;
    /**
     * Display density, read once, turns dp values into pixels in toPixels.
     */
    private final float density;

    SettingsMenu(Context ctx, Host host, Skin skin, Typeface title, Typeface mono) {
        this.ctx = ctx;
        this.host = host;
        this.skin = skin;
        this.bg = skin.bg;
        this.card = skin.card;
        this.edge = skin.edge;
        this.accent = skin.accent;
        this.highlight = skin.highlight;
        this.subtle = skin.subtle;
        this.txt = skin.txt;
        this.dim = skin.dim;
        this.title = title;
        this.mono = mono;
        this.density = ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, 46 dp gives 126.5, which rounds
     * to 127 px.
     */
    private int toPixels(int v) {
        return Math.round(v * density);
    }

    /**
     * Size is in sp. Font padding is turned off so text sits tight against the spacing set by the
     * callers.
     */
    private TextView createText(String s, int sp, int color, Typeface tf) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(tf);
        t.setIncludeFontPadding(false);
        return t;
    }

    private GradientDrawable box(int fill, int stroke, int radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setStroke(toPixels(1), stroke);
        g.setCornerRadius(toPixels(radius));
        return g;
    }

    /** Titre de section suivi de la carte qui en reçoit le contenu (renvoyée). */
    private LinearLayout section(LinearLayout parent, String heading) {
        // Headings are upper-cased except on VERRE and TERMINAL. They are coloured txt on BRUTAL
        // and subtle on every other style.
        TextView h = createText(skin.style == Skin.VERRE || skin.style == Skin.TERMINAL ? heading
                : heading.toUpperCase(), 12,
                skin.style == Skin.BRUTAL ? txt : subtle, title);
        h.setLetterSpacing(0.10f);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.topMargin = toPixels(18);
        hp.bottomMargin = toPixels(8);
        hp.leftMargin = toPixels(4);
        parent.addView(h, hp);

        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        // The shadow pad is added only to the right and bottom padding, leaving room for what
        // SkinArt reserves on those edges.
        int sp = SkinArt.shadowPad(skin, density);
        c.setPadding(toPixels(16), toPixels(14), toPixels(16) + sp, toPixels(14) + sp);
        c.setBackground(SkinArt.make(skin, SkinArt.CARD, density));
        parent.addView(c, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The heading and then the card are appended to parent in that order. The card is returned
        // so the caller can fill it.
        return c;
    }

    /** Bouton cliquable dans le style du thème (accent ou contour). */
    private TextView button(String text, boolean primary, View.OnClickListener l) {
        // Label rules: TERMINAL wraps the upper-cased text, so "Buy" becomes "[ BUY ]". VERRE
        // keeps the text as given, and the other styles upper-case it.
        String label = skin.style == Skin.TERMINAL ? "[ " + text.toUpperCase() + " ]"
                : (skin.style == Skin.VERRE ? text : text.toUpperCase());
        // Primary buttons use onAccent, except on TERMINAL where they use accent. Secondary
        // buttons use txt on BRUTAL and accent elsewhere.
        int textColor = primary ? (skin.style != Skin.TERMINAL ? skin.onAccent : accent)
                : (skin.style == Skin.BRUTAL ? txt : accent);
        TextView t = createText(label, 12, textColor, title);
        t.setLetterSpacing(0.08f);
        t.setGravity(Gravity.CENTER);
        int sp = SkinArt.shadowPad(skin, density);
        // The minimum height and the right and bottom padding both grow by the shadow pad, so the
        // label stays centred on the button face rather than on face plus shadow.
        t.setMinHeight(toPixels(46) + sp);
        t.setPadding(0, 0, sp, sp);
        t.setClickable(true);
        t.setOnClickListener(l);
        // Fond/contour/ombre dessinés dans l'art (SkinArt.button pour l'accent,
        // .chip pour les boutons secondaires).
        t.setBackground(primary ? SkinArt.button(skin, density) : SkinArt.chip(skin, density));
        return t;
    }

    /** Ligne « libellé à gauche, valeur à droite » cliquable ou informative. */
    private View row(String left, String right, String url) {
        LinearLayout r = new LinearLayout(ctx);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setMinimumHeight(toPixels(44));
        TextView a = createText(left, 14, txt, mono);
        r.addView(a, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView b = createText(right, 13, dim, mono);
        r.addView(b);
        // With a url, the whole row becomes a link and its value turns accent. With null, the row
        // stays informative unless the caller attaches its own listener, as the ranking and
        // referral rows do.
        if (url != null) {
            r.setClickable(true);
            b.setTextColor(accent);
            r.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { host.open(url); }
            });
        }
        return r;
    }

    /** Filet séparateur. */
    private View divider() {
        // A full-width line, 1 dp high, in the edge colour, placed between rows inside a card.
        View v = new View(ctx);
        v.setBackgroundColor(edge);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, toPixels(1)));
        return v;
    }

    /** Affiche le menu. {@code onSkinChanged} est appelé (après fermeture) si le thème change. */
    void show(final Runnable onSkinChanged) {
        // Uses the device default full-screen theme without an action bar, so the menu covers the
        // app screen.
        final Dialog dlg = new Dialog(ctx, android.R.style.Theme_DeviceDefault_NoActionBar);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ScrollView sv = new ScrollView(ctx);
        // The scroll view carries the skin background. The root has extra bottom padding so the
        // last card is not flush with the screen edge.
        sv.setBackground(SkinArt.make(skin, SkinArt.BG, density));
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(toPixels(16), toPixels(14), toPixels(16), toPixels(28));
        sv.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ---- En-tête : roue dentée + titre + grand bouton X (46dp) ----
        LinearLayout bar = new LinearLayout(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        GearView g = new GearView(ctx);
        g.setColors(accent, subtle);
        bar.addView(g, new LinearLayout.LayoutParams(toPixels(30), toPixels(30)));
        TextView t = createText(ctx.getString(R.string.menu_title).toUpperCase(), 18, accent, title);
        t.setLetterSpacing(0.12f);
        t.setPadding(toPixels(10), 0, 0, 0);
        bar.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The close glyph gets a 46 dp square touch target and a content description for
        // accessibility services.
        TextView x = createText("✕", 20, txt, mono);
        x.setGravity(Gravity.CENTER);
        x.setContentDescription(ctx.getString(R.string.menu_close));
        x.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dlg.dismiss(); }
        });
        bar.addView(x, new LinearLayout.LayoutParams(toPixels(46), toPixels(46)));
        root.addView(bar);

        // ---- Licence ----
        LinearLayout lic = section(root, ctx.getString(R.string.menu_license));
        // The title uses the skin's ok colour once the license is paid.
        TextView lt = createText(host.licenseTitle(), 16,
                host.isPaid() ? skin.ok : txt, title);
        lic.addView(lt);
        TextView sub = createText(host.licenseSub(), 13, dim, mono);
        sub.setLineSpacing(0, 1.15f);
        sub.setPadding(0, toPixels(6), 0, toPixels(12));
        lic.addView(sub);
        // The buy button appears only when the license is unpaid, while the key-entry button below
        // it is always added.
        if (!host.isPaid()) {
            TextView buy = button(host.buyLabel(), true, new View.OnClickListener() {
                @Override public void onClick(View v) { dlg.dismiss(); host.buy(); }
            });
            lic.addView(buy, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView key = button(ctx.getString(R.string.lic_enter), false, new View.OnClickListener() {
            @Override public void onClick(View v) { dlg.dismiss(); host.enterKey(); }
        });
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        kp.topMargin = toPixels(8);
        lic.addView(key, kp);

        // ---- Thèmes ----
        LinearLayout app = section(root, ctx.getString(R.string.menu_skins));
        // busy() is sampled once when the menu opens. While locked, skin taps do nothing and the
        // strip is dimmed to 35% alpha.
        final boolean locked = host.busy();
        TextView note = createText(ctx.getString(
                locked ? R.string.menu_skins_locked : R.string.menu_skins_note), 12, dim, mono);
        note.setLineSpacing(0, 1.15f);
        note.setPadding(0, 0, 0, toPixels(12));
        app.addView(note);

        HorizontalScrollView hs = new HorizontalScrollView(ctx);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = new LinearLayout(ctx);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        hs.addView(strip);
        // Parallel arrays indexed like Skin.ALL let the loop after the cells set each preview's
        // state once every cell exists.
        final SkinPreview[] prev = new SkinPreview[Skin.ALL.length];
        final TextView[] names = new TextView[Skin.ALL.length];
        for (int i = 0; i < Skin.ALL.length; i++) {
            final int idx = i;
            LinearLayout cell = new LinearLayout(ctx);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            SkinPreview sp = new SkinPreview(ctx, Skin.ALL[i]);
            prev[i] = sp;
            cell.addView(sp, new LinearLayout.LayoutParams(toPixels(92), toPixels(168)));
            TextView n = createText(Skin.ALL[i].name.toUpperCase(), 11, dim, title);
            n.setLetterSpacing(0.10f);
            n.setPadding(0, toPixels(8), 0, 0);
            names[i] = n;
            cell.addView(n);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.rightMargin = toPixels(12);
            strip.addView(cell, cp);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (locked) return;
                    // A disallowed skin is never applied. Tapping it closes the menu and starts
                    // the purchase flow instead.
                    if (!host.skinAllowed(idx)) { dlg.dismiss(); host.buy(); return; }
                    // The order is apply, dismiss, then notify, so onSkinChanged runs after the
                    // dialog is closed, as the show() Javadoc states.
                    host.chooseSkin(idx);
                    dlg.dismiss();
                    if (onSkinChanged != null) onSkinChanged.run();
                }
            });
        }
        for (int i = 0; i < prev.length; i++) {
            // A cell shows as selected only if it is the current skin and still allowed, so a
            // current skin that is no longer allowed leaves no cell highlighted. The second
            // argument to setState flags disallowed skins.
            boolean sel = (i == host.skinIndex()) && host.skinAllowed(i);
            prev[i].setState(sel, !host.skinAllowed(i));
            if (sel) names[i].setTextColor(accent);
        }
        if (locked) hs.setAlpha(0.35f);
        app.addView(hs);

        // ---- Prérequis ----
        LinearLayout pr = section(root, ctx.getString(R.string.prereq_title));
        pr.addView(createText(ctx.getString(R.string.prereq_text), 12, dim, mono));

        // ---- Classement ----
        LinearLayout rk = section(root, ctx.getString(R.string.rk_title));
        rk.addView(createText(ctx.getString(R.string.rk_intro), 12, dim, mono));
        rk.addView(divider());
        // Built without a url, so its "›" keeps the dim colour. The listener set here makes it act
        // as a button that dismisses the dialog and opens the ranking.
        View rkRow = row(ctx.getString(R.string.rk_open), "›", null);
        rkRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dlg.dismiss(); host.openRanking(); }
        });
        rk.addView(rkRow);

        // ---- Parrainage ----
        LinearLayout rf = section(root, ctx.getString(R.string.rf_title));
        rf.addView(createText(ctx.getString(R.string.rf_intro), 12, dim, mono));
        rf.addView(divider());
        View rfRow = row(ctx.getString(R.string.rf_open), "›", null);
        rfRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dlg.dismiss(); host.openReferral(); }
        });
        rf.addView(rfRow);

        // ---- Compte (futur) ----
        LinearLayout acc = section(root, ctx.getString(R.string.menu_account));
        // An informative row with no action.
        acc.addView(row(ctx.getString(R.string.menu_account_soon), ctx.getString(R.string.menu_soon), null));

        // ---- À propos / analytics ----
        LinearLayout ab = section(root, ctx.getString(R.string.menu_about));
        ab.addView(row(ctx.getString(R.string.menu_version), host.version(), null));
        ab.addView(divider());
        // Link rows call host.open without dismissing, so the menu is still there when the user
        // returns.
        ab.addView(row(ctx.getString(R.string.menu_site), "vendor.example ›",
                "https://www.vendor.example/pocketboot/"));
        ab.addView(divider());
        ab.addView(row(ctx.getString(R.string.menu_code), "GitHub ›",
                "https://github.com/example-user/example-repo"));
        ab.addView(divider());
        // Analytics opt-in, bouton à droite (ON si actif).
        LinearLayout st = new LinearLayout(ctx);
        st.setGravity(Gravity.CENTER_VERTICAL);
        st.setMinimumHeight(toPixels(48));
        st.addView(createText(ctx.getString(R.string.menu_stats), 14, txt, mono),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The checked state is set before the listener is attached, so seeding from statsOn does
        // not call setStats.
        Switch sw = new Switch(ctx);
        sw.setChecked(host.statsOn());
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean on) { host.setStats(on); }
        });
        st.addView(sw);
        ab.addView(st);

        // The window is fetched after the content is set. getWindow may return null, hence the
        // guard before the status and navigation bars are tinted with bg.
        dlg.setContentView(sv);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setStatusBarColor(bg);
            w.setNavigationBarColor(bg);
        }
        dlg.show();
    }
}
