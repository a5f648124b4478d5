/*
 * Sends one JSON POST per call, holding an action name, the device id and an optional extra pair,
 * and parses the reply into a JSONObject. Timeouts, I/O errors, unparsable replies and replies
 * carrying an "e" key all yield null. The class also builds a sharing link from a referral code
 * and maps a rank to a title string resource.
 */
package fr.lantalin.pocketboot.app;

import android.content.Context;

import fr.lantalin.pocketboot.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Community-referral client. */
final class Referral {

    private Referral() {}

    /** POST {a, id, extra...} to the referral endpoint; null on any failure. */
    static JSONObject call(Context ctx, String action, String k, String v) {
        HttpURLConnection c = null;
        try {
            // The action always goes under "a" and the device id under "id". One extra pair is
            // added only when k is non-null.
            JSONObject body = new JSONObject().put("a", action).put("id", License.deviceId(ctx));
            if (k != null) body.put(k, v);
            c = (HttpURLConnection)
                    new URL("https://www.vendor.example/app/ref.php").openConnection();
            // Timeouts are in milliseconds: 6 s to connect and 8 s per read. A timeout throws,
            // which is caught and turned into null.
            c.setConnectTimeout(6000);
            c.setReadTimeout(8000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // For a non-200 status the error stream is read, so its body is still parsed. A
            // non-200 reply without an "e" key is returned just like a success.
            InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
            if (in == null) return null;
            // Before each line is appended, reading stops once 100000 characters are held, so the
            // text can exceed that by one line. Line breaks are dropped, which JSON parsing
            // tolerates.
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null && sb.length() < 100_000) sb.append(line);
            }
            JSONObject o = new JSONObject(sb.toString());
            // An "e" key in the reply means the server reported an error.
            return o.has("e") ? null : o;
        } catch (Exception e) {
            return null;
        } finally {
            // The connection is released on every path, including the early null returns and
            // exceptions.
            if (c != null) c.disconnect();
        }
    }

    /**
     * The code is appended as given, with no URL encoding.
     */
    static String link(String refCode) {
        return "https://www.vendor.example/app/?r=" + refCode;
    }

    /** Tier title string resource for a rank. */
    static int titleRes(int rank) {
        // Rank 1 to 3 each get their own title. Every other rank up to 10, including 0 and
        // negative ranks, gets rf_t10, and rank 11 or higher gets rf_t.
        return rank == 1 ? R.string.rf_t1
             : rank == 2 ? R.string.rf_t2
             : rank == 3 ? R.string.rf_t3
             : rank <= 10 ? R.string.rf_t10 : R.string.rf_t;
    }
}
