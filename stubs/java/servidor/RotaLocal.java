// Part of the web server replacement: the setting that points the app at it. Once installed, every
// https request to a host under .example goes to the address in the system property
// wacbras.servidor (the replacement on this machine), with the same path and query; the app's
// URLs stay as they are. Other https hosts can't be reached here.
package servidor;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

public final class RotaLocal extends URLStreamHandler {

    public static final String PROPRIEDADE = "wacbras.servidor";

    private RotaLocal() {
    }

    /** Sets the address and installs the route; the JVM takes a factory once, later calls keep it. */
    public static void apontarPara(String endereco) {
        System.setProperty(PROPRIEDADE, endereco);
        try {
            URL.setURLStreamHandlerFactory(protocolo -> protocolo.equals("https") ? new RotaLocal() : null);
        } catch (Error jaInstalada) {
            // installed earlier in this JVM: it reads the property on every request
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String endereco = System.getProperty(PROPRIEDADE);
        if (endereco == null || !url.getHost().endsWith(".example")) {
            throw new UnknownHostException(url.getHost());
        }
        return new URL(endereco + url.getFile()).openConnection();
    }
}
