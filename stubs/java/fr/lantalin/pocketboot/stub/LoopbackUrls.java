// Stand-in: le DNS et le TLS d'Internet — chaque https://HÔTE/CHEMIN devient http://127.0.0.1:PORT/HÔTE/CHEMIN sur WebStandIn.
package fr.lantalin.pocketboot.stub;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/**
 * Fournisseur déclaré dans META-INF/services. La JVM garde le premier gestionnaire obtenu pour
 * « https » : il est donc rendu même sans la propriété PORT, et échoue alors comme le ferait une
 * résolution de nom avec le fichier hosts des tests (localhost seul).
 */
public final class LoopbackUrls extends URLStreamHandlerProvider {

    /** Port du stand-in web, posé par WebStandIn.start (ou la commande de lancement). */
    public static final String PORT = "pocketboot.web.port";

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equalsIgnoreCase(protocol)) return null;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                // Le port est relu à chaque connexion : le serveur peut redémarrer ailleurs.
                String port = System.getProperty(PORT);
                if (port == null) throw new UnknownHostException(u.getHost());
                return new URL("http", "127.0.0.1", Integer.parseInt(port),
                        "/" + u.getHost() + u.getFile()).openConnection();
            }
        };
    }
}
