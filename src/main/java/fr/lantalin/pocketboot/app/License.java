/*
 * Checks a licence with a remote server and verifies each reply with an embedded ECDSA P-256
 * public key. call builds a JSON request holding the action, a hashed device id, a fresh nonce
 * and, when given, a key or a vote, then posts it. From the reply it reads ok, paid, rev and left,
 * and joins them with the request's action, id and nonce into a canonical string whose signature
 * must verify before Result is filled. Any network, parse or signature failure gives a Result with
 * reached false and default fields. keyValid checks a key offline with the same public key. All
 * calls block, so they must run off the main thread.
 */
package fr.lantalin.pocketboot.app;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

/**
 * Licence vérifiée par le serveur :
 *  - la réponse est signée ECDSA par le serveur, vérifiée ici avec la clé
 *    PUBLIQUE embarquée ;
 *  - l'identité est un SHA-256 salé de l'android_id (jamais en clair) ;
 *  - le nonce fait partie du message signé (anti-rejeu).
 * Exécuter sur un thread de fond (appels réseau bloquants).
 */
final class License {

    private License() {}

    /** Clé PUBLIQUE ECDSA P-256 (SPKI, base64) qui vérifie les signatures. */
    private static final String PUB =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEHTLv6nSJu/08jWXrLYD0z9cc"
            + "1bEbYW+wfb5/jCiAlCZEz16WP/nxJBE6ZBGfavJFKbi/W1tC6EPWawbREaBTxA==";

    /** id stable = SHA-256(android_id + sel statique de l'app). */
    static String deviceId(Context c) {
        // ANDROID_ID may be null; it is replaced by an empty string, so hashing still yields a
        // 64-character hex id.
        String aid = Settings.Secure.getString(
                c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The same device always hashes to the same id, so the server can recognise it across
        // calls.
        return sha256Hex((aid == null ? "" : aid) + "|bootpaste");
    }

    /**
     * Makes 16 random bytes as 32 lowercase hex characters; the nonce is part of the signed
     * message, so a reply meant for another request fails verify.
     */
    static String nonce() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        // %02x gives two hex digits even for negative bytes; for example, -1 becomes "ff".
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Délai de grâce : 30 jours. */
    static final long GRACE_MS = 30L * 86_400_000L;
    static final int FREE = 3;

    private static String sha256Hex(String in) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(in.getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            // The 32 digest bytes become 64 hex characters.
            for (byte x : d) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static byte[] b64u(String s) {
        // Signatures and key parts use the URL-safe alphabet without padding, unlike PUB, which is
        // decoded with DEFAULT.
        return Base64.decode(s, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Returns false instead of throwing for a bad public key, bad base64 or a non-matching
     * signature, so callers treat every error as an invalid signature.
     */
    private static boolean verify(byte[] msg, String sigB64u) {
        try {
            KeyFactory kf = KeyFactory.getInstance("EC");
            PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(
                    Base64.decode(PUB, Base64.DEFAULT)));
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(pub);
            v.update(msg);
            return v.verify(b64u(sigB64u));
        } catch (Exception e) {
            return false;
        }
    }

    /** Validité offline de la forme de clé + signature valide (fallback hors-ligne). */
    static boolean keyValid(String key) {
        // The pattern requires the prefix BP1- and then two non-empty base64url parts joined by
        // one dot, as in "BP1-abc.def".
        if (key == null || !key.matches("^BP1-[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$")) return false;
        // After the 4-character prefix is dropped, parts[0] is the signed payload and parts[1] its
        // signature; the pattern ensures exactly two parts.
        String[] parts = key.substring(4).split("\\.");
        try {
            return verify(b64u(parts[0]), parts[1]);
        } catch (Exception e) { return false; }
    }

    /**
     * reached is true only when the server answered 200 and its signature checked out; otherwise
     * every other field keeps its default.
     */
    static final class Result {
        boolean reached, ok, paid, rev;
        int left;
        long freeUntil;
        boolean early;
        String code = "";
        String priceEarly = "3,99";        // texte, EUR
        String price = "4,99";             // texte, EUR
    }

    /** Appel serveur bloquant (thread de fond) ; vérifie la signature et le nonce. */
    static Result call(Context c, String act, String nonce, String key) {
        return call(c, act, nonce, key, null);
    }

    /** Appel "intent" avec un vote yes/no. */
    static Result intent(Context c, boolean payClick) {
        // Each intent call gets its own nonce and an empty key, so no key is sent.
        return call(c, "intent", nonce(), "", payClick ? "yes" : "no");
    }

    private static Result call(Context c, String act, String nonce, String key,
                               String vote) {
        Result r = new Result();
        HttpURLConnection con = null;
        try {
            String id = deviceId(c);
            JSONObject req = new JSONObject();
            req.put("a", act); req.put("id", id); req.put("nonce", nonce);
            // A null or empty key is left out of the request.
            if (key != null && !key.isEmpty()) req.put("key", key);
            if (vote != null) req.put("v", vote);

            URL url = new URL("https://api.example/pocketboot/license.php");
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(8000); con.setReadTimeout(8000);
            con.setRequestMethod("POST"); con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = con.getOutputStream()) {
                os.write(req.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 returns the default Result, with reached false.
            if (con.getResponseCode() != 200) return r;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[1024]; int n; InputStream in = con.getInputStream();
            while ((n = in.read(b)) > 0 && bo.size() < 4096) bo.write(b, 0, n);
            JSONObject res = new JSONObject(bo.toString("UTF-8"));
            // getInt throws when a field is missing, which reaches the catch and leaves reached
            // false.
            int ok = res.getInt("ok"), paid = res.getInt("paid");
            int rev = res.getInt("rev"), left = res.getInt("left");

            // message canonique — EXACTEMENT celui signé côté serveur
            String msg = "BP1|" + act + "|" + id + "|" + nonce
                    + "|" + ok + "|" + paid + "|" + rev + "|" + left;
            if (!verify(msg.getBytes(StandardCharsets.UTF_8), res.getString("sig")))
                return r;

            r.reached = true; r.ok = ok == 1; r.paid = paid == 1;
            r.rev = rev == 1; r.left = left;
            // fu, early, code, pe and p are not in the signed message; each takes its default when
            // absent.
            r.freeUntil = res.optLong("fu", 0);
            r.early = res.optInt("early", 0) == 1;
            r.code = res.optString("code", "");
            r.priceEarly = res.optString("pe", "3,99");
            r.price = res.optString("p", "4,99");
        } catch (Exception e) {
            r.reached = false;
        } finally {
            // Runs on every path, including the early returns after a bad status or signature.
            if (con != null) con.disconnect();
        }
        return r;
    }
}
