// Stand-in: les quatre serveurs que le code nomme — raw.githubusercontent.com (iso_links.txt et les ISO), api.example (licence, refuse toujours), www.vendor.example (parrainage), diag.example (journaux).
package fr.lantalin.pocketboot.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.lantalin.pocketboot.core.IsoLinks;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Serveur local sur 127.0.0.1 ; l'hôte visé est le premier segment du chemin (voir LoopbackUrls). */
public final class WebStandIn {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    // Même lecture de la langue que Installer.langOf : « ABC_FR-FR_X » donne « fr-fr ».
    private static final Pattern LANG = Pattern.compile("_([A-Za-z]{2,3}-[A-Za-z]{2,4})(?:_|$)");

    private final HttpServer srv;
    private final ExecutorService pool;
    private final File isoDir, diagDir;
    private final Map<String, Long> expiry = new ConcurrentHashMap<>();
    private final AtomicInteger licence = new AtomicInteger(), diag = new AtomicInteger();

    /** Un appareil du parrainage, dans l'ordre d'inscription. */
    private static final class Device {
        String code, pseudo = "", usedBy;
        int n, order;
    }
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final SecureRandom rnd = new SecureRandom();

    private WebStandIn(File isoDir, File diagDir) throws IOException {
        this.isoDir = isoDir;
        this.diagDir = diagDir;
        srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
        srv.setExecutor(pool);
        srv.createContext("/", x -> {
            try {
                route(x);
            } catch (Exception e) {
                // un client parti en route : rien d'autre à faire
            } finally {
                x.close();
            }
        });
    }

    /** Démarre le serveur (ISO lues dans isoDir, corps reçus par diag.php écrits dans diagDir) et pose le port. */
    public static WebStandIn start(File isoDir, File diagDir) throws IOException {
        WebStandIn w = new WebStandIn(isoDir, diagDir);
        w.srv.start();
        System.setProperty(LoopbackUrls.PORT, String.valueOf(w.srv.getAddress().getPort()));
        return w;
    }

    public void stop() {
        System.clearProperty(LoopbackUrls.PORT);
        srv.stop(0);
        pool.shutdownNow();
    }

    /** Expiration (secondes epoch) imposée au lien d'un fichier, au lieu d'un jour devant. */
    public void setExpiry(String isoName, long epochSeconds) { expiry.put(isoName, epochSeconds); }

    /** Nombre de requêtes reçues par le serveur de licence. */
    public int licenceCalls() { return licence.get(); }

    private void route(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String rest = slash < 0 ? "/" : path.substring(slash);
        byte[] body = x.getRequestBody().readAllBytes();
        if (host.equals("raw.githubusercontent.com") && rest.equals(new URI(IsoLinks.ORIGIN_RAW).getPath())) {
            send(x, 200, links().getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("raw.githubusercontent.com") && rest.startsWith("/iso/")) {
            iso(x, rest.substring(5));
        } else if (host.equals("api.example") && rest.equals("/pocketboot/license.php")) {
            // Aucune clé de signature ici : toute demande est refusée.
            licence.incrementAndGet();
            send(x, 403, "{\"e\":\"refus\"}".getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("www.vendor.example") && rest.equals("/app/ref.php")) {
            JSONObject out;
            synchronized (devices) {
                out = referral(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            }
            send(x, 200, out.toString().getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("diag.example") && rest.equals("/pocketboot/diag.php")
                && x.getRequestMethod().equals("POST")) {
            Files.write(new File(diagDir, String.format("%04d.json", diag.incrementAndGet())).toPath(), body);
            send(x, 200, new byte[0]);
        } else {
            send(x, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange x, int code, byte[] b) throws IOException {
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }

    /** iso_links.txt : une ligne « langue;build;expiry;url » par ISO du dossier. */
    private String links() throws IOException {
        StringBuilder sb = new StringBuilder();
        File[] all = isoDir.listFiles((d, n) -> n.endsWith(".iso"));
        if (all == null) return "";
        java.util.Arrays.sort(all);
        for (File f : all) {
            byte[] v = new byte[32];
            try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
                r.seek(32768 + 40);
                r.readFully(v);
            }
            Matcher m = LANG.matcher(new String(v, StandardCharsets.US_ASCII).trim());
            String lang = m.find() ? m.group(1).toLowerCase(java.util.Locale.ROOT) : "?";
            String name = f.getName();
            long exp = expiry.getOrDefault(name, System.currentTimeMillis() / 1000 + 86400);
            sb.append(lang).append(';').append(name, 0, name.length() - 4).append(';').append(exp)
                    .append(";https://raw.githubusercontent.com/iso/").append(name).append('\n');
        }
        return sb.toString();
    }

    /** Une ISO du dossier : Content-Length, ETag, Accept-Ranges, 206/416 pour une plage, If-Range. */
    private void iso(HttpExchange x, String name) throws IOException {
        File f = new File(isoDir, name);
        if (name.contains("/") || !f.isFile()) { send(x, 404, new byte[0]); return; }
        long len = f.length(), from = 0, to = len - 1;
        String tag = "\"" + Long.toHexString(len) + "-" + Long.toHexString(f.lastModified()) + "\"";
        Headers h = x.getResponseHeaders();
        h.set("ETag", tag);
        h.set("Accept-Ranges", "bytes");
        // An If-Range holding a date, which HTTP allows beside an ETag, never equals the tag here,
        // so it always gets the whole file with 200.
        String range = x.getRequestHeaders().getFirst("Range"), ifRange = x.getRequestHeaders().getFirst("If-Range");
        // Only a single "bytes=N-" or "bytes=N-M" matches; suffix ranges such as "bytes=-500" and
        // lists of ranges get the whole file with 200, as HTTP lets a server ignore Range.
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        int code = 200;
        // If-Range différent : le fichier a changé, on renvoie tout (200).
        if (m != null && m.matches() && (ifRange == null || ifRange.equals(tag))) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            if (from >= len || to < from) {
                h.set("Content-Range", "bytes */" + len);
                send(x, 416, new byte[0]);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        long n = to - from + 1;
        h.set("Content-Length", String.valueOf(n));
        if (x.getRequestMethod().equals("HEAD") || n == 0) { x.sendResponseHeaders(code, -1); return; }
        x.sendResponseHeaders(code, n);
        try (FileChannel ch = FileChannel.open(f.toPath()); OutputStream os = x.getResponseBody()) {
            ch.transferTo(from, n, Channels.newChannel(os));
        }
    }

    /** ref.php : {a, id, [k: v]} — actions me, board, use (code), pseudo (pseudo). */
    private JSONObject referral(JSONObject q) throws Exception {
        String id = q.getString("id");
        Device me = devices.get(id);
        if (me == null) {
            me = new Device();
            me.order = devices.size();
            do {
                StringBuilder c = new StringBuilder();
                for (int i = 0; i < 6; i++) c.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(rnd.nextInt(36)));
                me.code = c.toString();
            } while (owner(me.code) != null);
            devices.put(id, me);
        }
        List<Device> board = new ArrayList<>();
        for (Device d : devices.values()) if (d.n > 0 || !d.pseudo.isEmpty()) board.add(d);
        board.sort((a, b) -> a.n != b.n ? b.n - a.n : a.order - b.order);
        switch (q.getString("a")) {
            case "me":
                return new JSONObject().put("code", me.code).put("pseudo", me.pseudo)
                        .put("n", me.n).put("rank", board.indexOf(me) + 1);
            case "board":
                JSONArray rows = new JSONArray();
                for (int i = 0; i < board.size(); i++) {
                    Device d = board.get(i);
                    rows.put(new JSONObject().put("pseudo", d.pseudo.isEmpty() ? d.code : d.pseudo)
                            .put("n", d.n).put("rank", i + 1).put("me", d == me));
                }
                return new JSONObject().put("rows", rows);
            case "use":
                Device o = owner(q.optString("code").trim().toUpperCase(java.util.Locale.ROOT));
                String st = o == null ? "unknown" : o == me ? "self" : me.usedBy != null ? "already"
                        : me.order < o.order ? "early" : "ok";
                if (st.equals("ok")) { me.usedBy = o.code; o.n++; }
                return new JSONObject().put("st", st);
            case "pseudo":
                String p = q.optString("pseudo");
                boolean ok = p.matches("[A-Za-z0-9_-]{3,16}");
                for (Device d : devices.values()) if (d != me && d.pseudo.equalsIgnoreCase(p)) ok = false;
                if (ok) me.pseudo = p;
                return new JSONObject().put("ok", ok);
            default:
                return new JSONObject().put("e", "bad action");
        }
    }

    private Device owner(String code) {
        for (Device d : devices.values()) if (d.code.equals(code)) return d;
        return null;
    }
}
