package fr.lantalin.pocketboot.core;

/** Avancement : reçoit le nombre d'octets traités depuis le dernier appel. */
public interface Progress {
    void bytes(long n);
}
