package fr.lantalin.pocketboot.app;

/**
 * JNI bridge to the bundled libusb and the pbuas native library (USB Attached SCSI).
 * Call {@link #available()} first; if false (the library failed to load) nothing else is callable.
 */
final class UasNative {

    // 0 = not tried, 1 = loaded ok, -1 = load failed (never retried).
    private static int state;
    static String loadError = "";   // the load failure text when state == -1, for diagnostics

    private UasNative() {
    }

    /**
     * Synchronized so concurrent first calls load only once; a failed load is cached and not
     * retried.
     */
    static synchronized boolean available() {
        if (state == 0) {
            try {
                // libusb must load before pbuas so that pbuas's dependency resolves.
                System.loadLibrary("usb1.0");   // the bundled libusb dependency first
                System.loadLibrary("pbuas");
                state = 1;
            } catch (Throwable t) {
                // Throwable is caught because a failed load raises UnsatisfiedLinkError, which is
                // an Error and not an Exception.
                loadError = String.valueOf(t);
                state = -1;
            }
        }
        return state == 1;
    }

    static native long nOpen(int fd);

    static native void nClose(long handle);

    static native int nExec(long handle, byte[] cdb, int cdbLen, boolean dataIn, byte[] data, int dataOffset,
                            int dataLen, int timeoutMs, byte[] senseOut, int[] out);

    static native int nStreams(long handle);

    static native int nRw(long handle, boolean write, int op, long lba, int nblocks, int blockSize,
                          byte[] buf, int bufOff, int blocksPerStream, int slotsPerStream, int timeoutMs,
                          byte[] senseOut, int[] out);

    static native String nError();
}
