package fr.lantalin.pocketboot.core;

/**
 * Journal informatif : trace détaillée, transmise au {@link #sink}
 * lorsqu'il est renseigné.
 */
public final class Trace {
    private Trace() {}

    /** Destination de la trace. */
    public interface Sink { void line(String s); }

    /** Destination courante ; null : la trace est ignorée. */
    public static volatile Sink sink;

    /** Écrit une ligne de trace. */
    public static void t(String s) { Sink k = Trace.sink; if (k != null) k.line(s); }

}
