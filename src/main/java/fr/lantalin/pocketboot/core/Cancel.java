package fr.lantalin.pocketboot.core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

/** Jeton d'arrêt demandé par l'utilisateur.
 *
 *  Deux étages :
 *   - le FLAG est un volatile partagé que les boucles consultent ;
 *   - les connexions HTTP s'enregistrent ici : request() appelle
 *     disconnect() dessus, ce qui débloque une lecture réseau bloquante. */
public final class Cancel {
    /**
     * Static, so one token serves the whole process. Call reset() before a new run, or the
     * previous stop still applies.
     */
    private static volatile boolean flag;
    private static final Set<HttpURLConnection> conns =
            new HashSet<>();
    private Cancel() {}

    public static void reset() { flag = false; }
    public static boolean requested() { return flag; }
    public static void check() throws IOException {
        if (flag) throw new Stopped();
    }

    public static void register(HttpURLConnection c) {
        synchronized (conns) { conns.add(c); }
    }
    public static void unregister(HttpURLConnection c) {
        synchronized (conns) { conns.remove(c); }
    }
    /** Pose le drapeau et coupe les connexions enregistrées. */
    public static void request() {
        // The flag is set before cutting connections, so a read unblocked by disconnect() sees it
        // when it checks.
        flag = true;
        // Iterating under the lock keeps register/unregister from changing the set mid-loop. One
        // failing disconnect does not skip the others.
        synchronized (conns) {
            for (HttpURLConnection c : conns)
                try { c.disconnect(); } catch (Exception ignored) {}
        }
    }

    /** Arrêt volontaire de l'utilisateur. */
    public static final class Stopped extends IOException {
        public Stopped() { super("Arrêté par l'utilisateur"); }
    }
}
