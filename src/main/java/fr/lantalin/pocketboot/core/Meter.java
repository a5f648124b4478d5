package fr.lantalin.pocketboot.core;

import java.util.concurrent.atomic.AtomicLong;

/** Compteurs de volume : octets reçus du réseau et octets écrits sur la clé. */
public final class Meter {

    /**
     * The counters are atomic because prefetch threads and callers add to them at the same time.
     */
    private static final AtomicLong NET = new AtomicLong();
    private static final AtomicLong USB = new AtomicLong();

    private Meter() {}

    public static void net(long n) { NET.addAndGet(n); }
    public static void usb(long n) { USB.addAndGet(n); }

    public static long netBytes() { return NET.get(); }
    public static long usbBytes() { return USB.get(); }

    /** Remise à zéro des deux compteurs. */
    public static void reset() { NET.set(0); USB.set(0); }
}
