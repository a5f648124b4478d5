package fr.lantalin.pocketboot.app;

import fr.lantalin.pocketboot.core.BulkTransport;

/**
 * BulkTransport plus a link class name and an explicit release.
 */
interface PbLink extends BulkTransport {
    /** Link class of the connection. */
    String linkClass();
    /** Releases the link. */
    void close();
}
