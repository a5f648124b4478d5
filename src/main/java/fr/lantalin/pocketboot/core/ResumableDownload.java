package fr.lantalin.pocketboot.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Téléchargement complet REPRENABLE. Un fichier .part (+ .part.meta : taille totale + ETag)
// est conservé ; à chaque coupure on reprend via Range: bytes=<reçu>- si le serveur le veut
// bien (code 206), sinon on recommence proprement.
public final class ResumableDownload {
    /**
     * Number of consecutive attempts allowed without gaining bytes on disk, since the counter
     * resets whenever the .part grew.
     */
    private final int maxAttempts;
    /**
     * First retry delay, doubled on each further attempt and capped at 30 s.
     */
    private final long baseDelayMs;

    public ResumableDownload(int maxAttempts, long baseDelayMs) {
        this.maxAttempts = maxAttempts;
        this.baseDelayMs = baseDelayMs;
    }

    public static File partFile(File dest) { return new File(dest.getPath() + ".part"); }

    private static File metaFile(File dest) { return new File(dest.getPath() + ".part.meta"); }

    /**
     * Returns 0 when there is no .part file, so callers can show resume progress before calling
     * download.
     */
    public static long partialBytes(File dest) {
        File p = partFile(dest);
        return p.isFile() ? p.length() : 0;
    }

    // Erreur DEFINITIVE (acces refuse, lien mort) → inutile de retenter.
    public static final class FatalException extends IOException {
        public FatalException(String m) { super(m); }
    }

    /** 403, 404 ou 410 : lien refusé ou expiré, sans nouvel essai. */
    public static void checkLink(int code) throws FatalException {
        if (code == 403 || code == 404 || code == 410)
            throw new FatalException("Lien refusé ou expiré (HTTP " + code + ")");
    }

    public interface Events {
        /**
         * downloaded includes the bytes already on disk before this run, not just those received
         * now.
         */
        void progress(long downloaded, long total);
        void retry(String message);
    }

    public void download(String url, File dest, Events ev) throws IOException {
        File part = partFile(dest);
        File meta = metaFile(dest);

        long total = -1;       // taille totale connue (via meta ou Content-Length)
        String etag = "";

        // reprise : reprends un .part existant seulement s'il a un .meta lisible.
        if (meta.isFile() && part.isFile()) {
            try {
                java.util.List<String> l = java.nio.file.Files.readAllLines(
                        meta.toPath(), java.nio.charset.StandardCharsets.UTF_8);
                // First meta line is the total size and the second the ETag. A file with only a
                // size line resumes without If-Range.
                total = Long.parseLong(l.get(0).trim());
                etag = l.size() > 1 ? l.get(1).trim() : "";
            } catch (Exception mal) {
                // un .part sans .meta exploitable n'est pas reutilisable.
                total = -1;
                etag = "";
                part.delete();
            }
        } else if (part.isFile()) {
            // A .part with no .meta has no known total or ETag to check the resumed bytes against,
            // so it is dropped.
            part.delete();
        }

        int attempt = 0;
        while (true) {
            // Disk length is the resume point. If a previous run stopped after completion but
            // before the rename, this exits without any request.
            long before = part.isFile() ? part.length() : 0;
            // (boucle quittée par break quand le fichier est entier)
            if (total > 0 && before == total) break;
            HttpURLConnection http = null;
            try {
                http = (HttpURLConnection) new URL(url).openConnection();
                Cancel.register(http);
                http.setConnectTimeout(20000);
                http.setReadTimeout(30000);
                long offset = before;
                if (offset > 0) {
                    http.setRequestProperty("Range", "bytes=" + offset + "-");
                    // « If-Range » : si le fichier a changé, le serveur renvoie le fichier entier (200)
                    if (!etag.isEmpty()) http.setRequestProperty("If-Range", etag);
                }

                int code = http.getResponseCode();
                // These codes bypass the retry loop entirely.
                checkLink(code);
                if (code == 416) {
                    // plage refusée : on repart de zéro
                    part.delete(); meta.delete();
                    total = -1;
                    etag = "";
                    // Restarting here does not count as an attempt. The finally block still
                    // disconnects before the next pass.
                    continue;
                }
                if (code != 200 && code != 206) {
                    throw new IOException("Réponse HTTP inattendue : " + code);
                }

                long declaredTotal = http.getContentLengthLong();
                if (code == 206) {
                    // le serveur reprend réellement : on continue le fichier partiel
                    String cr = http.getHeaderField("Content-Range"); // bytes 1500-9999/10000
                    long rangeTotal = -1;
                    long start = -1;
                    if (cr != null && cr.startsWith("bytes ")) {
                        String[] sl = cr.substring(6).split("[-/]");
                        start = Long.parseLong(sl[0].trim());
                        if (sl.length > 2 && !sl[2].trim().equals("*")) {
                            rangeTotal = Long.parseLong(sl[2].trim());
                        }
                    }
                    // un 206 doit reprendre exactement à l'octet demandé, sinon on recommence
                    if (start != before) {
                        part.delete();
                        meta.delete();
                        total = -1;
                        etag = "";
                        continue;
                    }
                    if (rangeTotal > 0) total = rangeTotal;
                } else {
                    // le serveur renvoie tout depuis le début
                    if (offset > 0) { part.delete(); offset = 0; }
                    // Without Content-Length this is -1, which the size check below turns into a
                    // fatal error.
                    total = declaredTotal;
                    String e2 = http.getHeaderField("ETag");
                    etag = e2 != null ? e2 : "";
                }
                if (total <= 0) {
                    throw new FatalException("Taille du fichier inconnue");
                }
                // mémorise taille totale + ETag pour une reprise ultérieure
                java.nio.file.Files.write(meta.toPath(), (total + "\n" + etag + "\n")
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));

                // gros reliquat (> 8 Mo) sur un serveur qui accepte les Range : téléchargement parallèle
                boolean acceptsRange = (code == 206)
                        || "bytes".equalsIgnoreCase(http.getHeaderField("Accept-Ranges"));
                InputStream in;
                // 8 << 20 is 8 MiB of remaining bytes.
                if (acceptsRange && (total - offset) > (8 << 20)) {
                    // la connexion HTTP initiale ne sera plus lue : on la ferme d'abord
                    Cancel.unregister(http);
                    http.disconnect();
                    in = new ParallelStream(url, offset, total,
                            total, etag, 8, 4 << 20, 12);
                } else {
                    in = http.getInputStream();
                }
                try (InputStream inS = in;
                     java.io.OutputStream os = new java.io.FileOutputStream(part, true)) {
                    byte[] buf = new byte[1 << 18];
                    int r;
                    long done = offset;
                    while ((r = inS.read(buf)) > 0) {
                        Cancel.check();
                        os.write(buf, 0, r);
                        // le flux parallèle compte lui-même ses octets
                        if (!(inS instanceof ParallelStream)) Meter.net(r); done += r;
                        if (ev != null) ev.progress(done, total);
                    }
                }
                // la vérité est la taille disque, pas le compteur local.
                long diskState = part.length();
                // A short file is an ordinary IOException and gets retried from the new disk
                // length.
                if (diskState < total) {
                    throw new IOException("Connexion coupée à " + diskState + " / " + total
                            + " octets");
                }
                if (diskState > total) {
                    throw new FatalException("Fichier reçu plus grand que prévu");
                }
                break; // complet
            } catch (FatalException fatal) {
                throw fatal;
            } catch (IOException coupe) {
                if (Cancel.requested()) throw new Cancel.Stopped();
                // nouvelle tentative ; le compteur repart de zéro si on a gagné quelque chose
                long now = part.isFile() ? part.length() : 0;
                // Example with maxAttempts 5: five failures in a row with no new bytes abort, but
                // any progress restarts the count at 1.
                attempt = (now > before ? 0 : attempt) + 1;
                if (attempt > maxAttempts) {
                    throw new IOException("Téléchargement abandonné après " + maxAttempts
                            + " tentatives : " + coupe.getMessage());
                }
                // backoff exponentiel (base, 2×, 4×, … plafonné à 30 s)
                long wait = Math.min(30000L, baseDelayMs << Math.min(attempt - 1, 6));
                if (ev != null) ev.retry("Connexion perdue à " + (now / (1024 * 1024)) + " Mo"
                        + " — reprise dans " + Math.max(1, wait / 1000) + " s"
                        + " (tentative " + attempt + ")");
                // The interrupt flag is restored before aborting, so callers can still see it.
                try { Thread.sleep(wait); } catch (InterruptedException i) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrompu");
                }
            } finally {
                // Runs on break and continue too. On the parallel path the connection was already
                // disconnected once.
                if (http != null) {
                    Cancel.unregister(http);
                    http.disconnect();
                }
            }
        }

        // finalise : .part → dest, meta effacé.
        if (dest.exists() && !dest.delete()) {
            throw new IOException("Impossible de remplacer l'ancien fichier");
        }
        if (!part.renameTo(dest)) {
            throw new IOException("Impossible de finaliser le fichier téléchargé");
        }
        // Meta is removed only after a successful rename. If the rename fails, a later call finds
        // the .part complete and goes straight to finalizing.
        meta.delete();
    }
}
