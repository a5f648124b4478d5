package fr.lantalin.pocketboot.app;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import fr.lantalin.pocketboot.core.Trace;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carnet de bord d'une session : on y note chaque étape avec son horodatage en mémoire,
 * puis, à la fermeture de la session, on envoie le carnet au serveur (marque et modèle
 * d'appareil compris).
 * L'envoi se fait en fond (thread daemon) pour ne pas bloquer la session.
 */
final class DiagLog {

    // Identifiant aléatoire de cette session (8 octets en hexadécimal).
    private static final String SID = hex(8);

    /**
     * Cap on stored lines. Once it is reached, each new line evicts the oldest line after the
     * first HEAD lines, so the list stays at 300.
     */
    private static final int MAX_LINES = 300;
    private static final int HEAD = 90;              // lignes gardées au début (contexte) quand la fin déborde

    /**
     * This state is read and written only inside methods synchronized on the class. devices() is
     * not synchronized, so it only writes through ev().
     */
    private static final List<String> lines = new ArrayList<>();
    private static long t0;
    private static String what = "";
    private static int dropped;
    private static boolean active;

    private DiagLog() {}

    /**
     * n random bytes give 2n lowercase hex digits, and the mask prints byte -1 as "ff". SID is
     * drawn once per process and shared by every session and every quick() message.
     */
    private static String hex(int n) {
        byte[] b = new byte[n]; new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.US, "%02x", x & 0xff));
        return s.toString();
    }

    /** Nouvelle session de diagnostic + branchement du suivi de la pile (Trace.sink). */
    static synchronized void begin(String w) {
        // Opening over a live session first sends that session with result "interrompu", so its
        // lines still go out.
        if (active) endLocked("interrompu", false);
        what = w;
        lines.clear();
        dropped = 0;
        t0 = System.nanoTime();
        active = true;
        // Trace lines go through ev(), which drops them once no session is active.
        Trace.sink = new Trace.Sink() { public void line(String l) { ev(l); } };
    }

    /** Y a-t-il une session de diagnostic ouverte ? */
    static synchronized boolean isActive() { return active; }

    /** Ouvre une session à l'étape "what", sauf si une session est déjà ouverte
     *  (évite d'écraser son étiquette et de doubler les lignes de suivi). */
    static synchronized void beginIfIdle(String what) { if (!active) begin(what); }

    /** Note un événement horodaté ; au-delà de MAX_LINES, les lignes du milieu sont supprimées. */
    static synchronized void ev(String l) {
        if (!active) return;
        if (lines.size() >= MAX_LINES) {
            if (dropped == 0) lines.set(HEAD, "[…lignes du milieu supprimées…]");
            lines.remove(HEAD + 1);
            dropped++;
        }
        // nanoTime is monotonic, so a wall-clock change cannot skew the stamp. 1 500 000 000 ns
        // since begin() gives "+1500 ...".
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        lines.add("+" + ms + " " + (l.length() > 300 ? l.substring(0, 300) : l));
    }

    /** Photographie du bus USB vu par Android (pour distinguer "rien de branché" de "refusé"). */
    static void devices(UsbManager um) {
        try {
            Collection<UsbDevice> all = um.getDeviceList().values();
            ev("périphériques USB : " + all.size());
            for (UsbDevice d : all) {
                StringBuilder sb = new StringBuilder();
                // Vendor and product ids are printed as four hex digits: 0x1234 and 0xab give
                // "1234:00ab".
                sb.append(String.format(Locale.US, "%04x:%04x", d.getVendorId(), d.getProductId()))
                  .append(" classe=").append(d.getDeviceClass())
                  .append(" permission=").append(um.hasPermission(d));
                String pn, mn;
                // These getters can throw. "?" records a failure, and an empty value records a
                // missing name.
                try { pn = d.getProductName() == null ? "" : d.getProductName(); } catch (Exception e) { pn = "?"; }
                try { mn = d.getManufacturerName() == null ? "" : d.getManufacturerName(); } catch (Exception e) { mn = "?"; }
                sb.append(" produit=").append(pn).append(" fab=").append(mn);
                for (int i = 0; i < d.getInterfaceCount(); i++) {
                    UsbInterface f = d.getInterface(i);
                    sb.append(" [if").append(i).append(' ').append(f.getInterfaceClass()).append('/')
                      .append(f.getInterfaceSubclass()).append('/').append(f.getInterfaceProtocol())
                      .append(" ep=").append(f.getEndpointCount()).append(']');
                }
                // True when UsbTransport.findInterface returns an interface for this device.
                sb.append(" stockage=").append(UsbTransport.findInterface(d) != null);
                ev(sb.toString());
            }
        } catch (Exception e) {
            ev("liste USB illisible : " + e);
        }
    }

    /** Ferme la session et envoie le carnet en fond, silencieusement. */
    static synchronized void end(String result) {
        // A second end(), or an end() without begin(), sends nothing.
        if (!active) return;
        endLocked(result, true);
    }

    /** Envoi immédiat d'une ligne seule, hors session. */
    static void quick(String w, String msg) {
        // Leaves the session state untouched. The result is "msg", and the single line is stamped
        // +0 and cut to 300 characters.
        JSONObject j = base(w, "msg");
        try {
            JSONArray a = new JSONArray();
            a.put("+0 " + (msg.length() > 300 ? msg.substring(0, 300) : msg));
            j.put("lines", a);
        } catch (Exception ignore) {}
        postAsync(j);
    }

    /**
     * JSONObject.put throws a checked exception. If it throws, the fields set before it are still
     * sent.
     */
    private static JSONObject base(String what, String result) {
        JSONObject j = new JSONObject();
        try {
            j.put("sid", SID);
            j.put("what", what);
            j.put("result", result);
            j.put("app", "0.23.40");
            j.put("brand", Build.MANUFACTURER);
            j.put("model", Build.MODEL);
            j.put("sdk", Build.VERSION.SDK_INT);
        } catch (Exception ignore) {}
        return j;
    }

    /**
     * The caller must hold the class lock. The lines are copied into the JSON before the list is
     * cleared. Sending runs on its own thread, so no network I/O happens under the lock.
     */
    private static void endLocked(String result, boolean clearSink) {
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        JSONObject j = base(what, result.length() > 400 ? result.substring(0, 400) : result);
        try {
            j.put("ms", ms);
            JSONArray a = new JSONArray();
            for (String l : lines) a.put(l);
            j.put("lines", a);
        } catch (Exception ignore) {}
        active = false;
        lines.clear();
        Trace.sink = null;
        postAsync(j);
    }

    /** Envoi fond et silencieux, dans un thread jetable : une panne réseau ne dérange jamais le flux. */
    private static void postAsync(final JSONObject j) {
        // Daemon thread, so a pending send never keeps the process alive. Each attempt waits at
        // most 6 s to connect and 6 s per read.
        Thread t = new Thread(new Runnable() { public void run() {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL("https://diag.example/pocketboot/diag.php").openConnection();
                c.setConnectTimeout(6000);
                c.setReadTimeout(6000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(j.toString().getBytes(StandardCharsets.UTF_8));
                }
                c.getResponseCode();   // on déclenche réellement la requête
            } catch (Exception ignore) {
                // pas de réseau, serveur indisponible… le carnet se perd, sans conséquence
            } finally {
                if (c != null) c.disconnect();
            }
        }});
        t.setDaemon(true);
        t.start();
    }
}
