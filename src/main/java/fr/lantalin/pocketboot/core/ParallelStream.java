package fr.lantalin.pocketboot.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Flux de [offset, end) d'une URL lu par plusieurs requêtes en plage simultanées, rendu dans l'ordre.
 *
 *  Chaque morceau de chunkBytes est une requête Range avec If-Range ; au plus {@code ahead} morceaux
 *  sont demandés d'avance, par {@code connections} connexions à la fois. Les octets reçus sont comptés
 *  par Meter.net. Une coupure ou un fichier changé (200 au lieu de 206, autre Content-Range) lève une
 *  IOException : l'appelant reprend depuis ce qu'il a reçu. */
public final class ParallelStream extends InputStream {
    private final String url, etag;
    private final long end, total;
    private final int chunkBytes, ahead;
    private final ExecutorService pool;
    private final ArrayDeque<Future<byte[]>> queue = new ArrayDeque<>();
    private final Set<HttpURLConnection> conns = new HashSet<>();
    private volatile boolean closed;
    private long next;     // début du prochain morceau à demander
    private byte[] chunk = new byte[0];
    private int cpos;

    public ParallelStream(String url, long offset, long end, long total, String etag,
                          int connections, int chunkBytes, int ahead) {
        this.url = url; this.end = end; this.total = total; this.etag = etag;
        this.chunkBytes = chunkBytes; this.ahead = ahead; this.next = offset;
        pool = Executors.newFixedThreadPool(connections, r -> {
            Thread t = new Thread(r, "telechargement-parallele"); t.setDaemon(true); return t;
        });
        fill();
    }

    private void fill() {
        while (queue.size() < ahead && next < end) {
            long a = next;
            int n = (int) Math.min(chunkBytes, end - a);
            queue.add(pool.submit(() -> fetch(a, n)));
            next += n;
        }
    }

    /** Un morceau entier, ou une IOException. */
    private byte[] fetch(long a, int n) throws IOException {
        if (closed) throw new IOException("Flux fermé");
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        Cancel.register(http);
        synchronized (conns) { conns.add(http); }
        boolean ok = false;
        try {
            http.setConnectTimeout(20000);
            http.setReadTimeout(30000);
            String range = a + "-" + (a + n - 1);
            http.setRequestProperty("Range", "bytes=" + range);
            if (etag != null && !etag.isEmpty()) http.setRequestProperty("If-Range", etag);
            int code = http.getResponseCode();
            ResumableDownload.checkLink(code);
            // un 200 ou une autre plage : le fichier a changé (ou le serveur ne suit pas la plage)
            String cr = http.getHeaderField("Content-Range");
            if (code != 206 || !("bytes " + range + "/" + total).equals(cr)) {
                throw new IOException("Réponse inattendue pour la plage " + range + " : HTTP " + code + " " + cr);
            }
            byte[] b = new byte[n];
            try (InputStream in = http.getInputStream()) {
                for (int got = 0, r; got < n; got += r) {
                    r = in.read(b, got, n - got);
                    if (r < 0) throw new IOException("Connexion coupée à " + (a + got) + " octets");
                    Meter.net(r);
                }
            }
            ok = true;
            return b;
        } finally {
            Cancel.unregister(http);
            synchronized (conns) { conns.remove(http); }
            // Morceau entier : la connexion reste réutilisable (keep-alive).
            if (!ok) http.disconnect();
        }
    }

    @Override public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        while (cpos >= chunk.length) {
            if (closed) throw new IOException("Flux fermé");
            Future<byte[]> f = queue.poll();
            if (f == null) return -1;
            fill();
            try {
                while (true) {
                    // Attente par tranches de 300 ms pour rester annulable.
                    try { chunk = f.get(300, TimeUnit.MILLISECONDS); break; } catch (TimeoutException t) { Cancel.check(); }
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt(); close(); throw new IOException("Interrompu");
            } catch (ExecutionException e) {
                // Après une erreur, le flux est fermé : aucun morceau suivant ne peut être rendu.
                close();
                throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
            } catch (IOException stop) {
                close(); throw stop;
            }
            cpos = 0;
        }
        int n = Math.min(len, chunk.length - cpos);
        System.arraycopy(chunk, cpos, b, off, n);
        cpos += n;
        return n;
    }

    /** Arrête les requêtes en cours et à venir. */
    @Override public void close() {
        closed = true;
        pool.shutdownNow();
        queue.clear();
        synchronized (conns) {
            for (HttpURLConnection c : conns)
                try { c.disconnect(); } catch (Exception ignored) {}
        }
    }
}
