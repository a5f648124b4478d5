package fr.lantalin.pocketboot.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Liens de téléchargement des ISO, lus dans le fichier « iso_links.txt » du dépôt. */
public final class IsoLinks {

    public static final String ORIGIN_REPO = "https://github.com/example-owner/Win11_usb_boot_key_any_terminal";
    public static final String ORIGIN_RAW  = "https://raw.githubusercontent.com/example-owner/Win11_usb_boot_key_any_terminal/main/iso_links.txt";

    /** Une ligne : « langue;build;expiry;url ». */
    public static final class Link {
        public final String language, build, url; public final long expiry;
        Link(String l, String b, long e, String u) { language = l; build = b; expiry = e; url = u; }
        /** Lien sans URL, à expiration lointaine. */
        public static Link onKey(String language, String build) {
            // Long.MAX_VALUE / 4 keeps expiry - nowEpoch in validFor from overflowing for any
            // non-negative current time.
            return new Link(language, build, Long.MAX_VALUE / 4, "");
        }
        /** Vrai s'il reste au moins minSeconds avant l'expiration. */
        public boolean validFor(long nowEpoch, long minSeconds) { return expiry - nowEpoch >= minSeconds; }
    }

    private IsoLinks() {}

    /** Index du lien le plus proche de la locale : langue-région exacte, puis même langue, puis en-US, puis le premier. */
    public static int bestIndex(List<Link> all, String language, String country, String script) {
        // Returns -1 only for an empty list; otherwise the result is always a valid index.
        if (all.isEmpty()) return -1;
        String lang = language == null ? "" : language.toLowerCase();
        String region = country == null ? "" : country.toLowerCase();
        String scr = script == null ? "" : script.toLowerCase();
        // Le norvégien « no » est listé sous « nb ».
        if (lang.equals("no")) lang = "nb";
        // Chinese is matched on script and region. Traditional script, or region TW, HK or MO,
        // gives "zh-tw"; anything else gives "zh-cn". Other languages use "lang-region", e.g.
        // "fr-be".
        final String exact = lang + "-" + ((lang.equals("zh"))
                ? ((!scr.equals("hant") && !region.equals("tw") && !region.equals("hk") && !region.equals("mo")) ? "cn" : "tw")
                : region);
        int family = -1, us = -1;
        for (int i = 0; i < all.size(); i++) {
            String l = all.get(i).language.toLowerCase();
            if (l.equals(exact)) return i;
            // The first entry of the same language is kept as a fallback, so fr-BE picks the first
            // "fr-…" entry when "fr-be" is absent.
            if (family < 0 && (l.equals(lang) || l.startsWith(lang + "-"))) family = i;
            // If en-us appears more than once, the last one is kept.
            if (l.equals("en-us")) us = i;
        }
        if (family >= 0) return family;
        if (us >= 0) return us;
        return 0;
    }

    public static List<Link> parse(String text) {
        List<Link> out = new ArrayList<>();
        // Both LF and CRLF line endings are accepted.
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Au plus 4 champs : l'URL garde ses éventuels « ; ».
            String[] f = line.split(";", 4);
            // Lines with fewer than four fields, or with a non-integer expiry, are dropped
            // silently so the rest of the file still loads.
            if (f.length < 4) continue;
            try {
                out.add(new Link(f[0].trim(), f[1].trim(), Long.parseLong(f[2].trim()), f[3].trim()));
            } catch (NumberFormatException ignore) {}
        }
        return out;
    }

    /** Liens publiés dans le dépôt, ou IOException en cas d'échec. */
    public static List<Link> fetch() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(ORIGIN_RAW).openConnection();
        // Connecting times out after 15 s and each read after 20 s. Either timeout surfaces as an
        // IOException.
        conn.setConnectTimeout(15000); conn.setReadTimeout(20000);
        // Évite de lire un fichier servi par un cache périmé.
        conn.setRequestProperty("Cache-Control", "no-cache");
        try (InputStream in = conn.getInputStream();
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = r.readLine()) != null) sb.append(line).append('\n');
            return parse(sb.toString());
        } finally { conn.disconnect(); }
    }
}
