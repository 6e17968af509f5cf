/*
 * Checks WebAccess's public-key pinning against two local HTTPS servers, one with a self-signed
 * RSA certificate and one with an EC certificate, both made once per class by keytool. Each check
 * reapplies the pins with setupFix and sends one request; a 204 answer means the connection was
 * accepted, any exception means refused. The test pins hosts one way after another and asserts the
 * result of each.
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jp.co.cyvitec.plugin.util.LogMng;

@RunWith(RobolectricTestRunner.class)
// The JDK's own TLS on both ends: the local test server resets Conscrypt's handshakes.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebAccessTest {

    /**
     * Both servers run for the whole class and are stopped in stopServers.
     */
    static HttpsServer server, ecServer;
    /**
     * The DER-encoded public keys of the two server certificates, the form the pins are given in.
     */
    static byte[] serverKey, ecServerKey;
    /**
     * A fresh RSA public key no server holds, used to show that a wrong pin refuses the
     * connection.
     */
    static final byte[] otherKey = otherKey();

    @BeforeClass
    public static void startServers() throws Exception {
        KeyStore rsa = keys("RSA", "2048");
        serverKey = rsa.getCertificate("server").getPublicKey().getEncoded();
        server = serve(rsa);
        KeyStore ec = keys("EC", "256");
        ecServerKey = ec.getCertificate("server").getPublicKey().getEncoded();
        ecServer = serve(ec);
    }

    /** A self-signed certificate for CN=localhost, made here by keytool. */
    static KeyStore keys(String algorithm, String size) throws Exception {
        File store = new File(Files.createTempDirectory("webaccess").toFile(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", algorithm, "-keysize", size, "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start();
        // A non-zero exit means no key store was written.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        return keys;
    }

    /** A local HTTPS server with those keys. */
    static HttpsServer serve(KeyStore keys) throws Exception {
        // Only key managers are set: the server presents its certificate and does not check
        // clients.
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port; accepted reads it back from getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // 204 with length -1 sends a response without a body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @AfterClass
    public static void stopServers() {
        server.stop(0);
        ecServer.stop(0);
    }

    static byte[] otherKey() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
        } catch (Exception e) {
            // Wraps checked exceptions so the method can initialise a static final field.
            throw new AssertionError(e);
        }
    }

    /** Sets the pinning up as the game does, then makes one HTTPS request: true when it is accepted. */
    static boolean accepted() {
        return accepted(server);
    }

    static boolean accepted(HttpsServer server) {
        // Pins set since the last call take effect only through setupFix, so it runs before every
        // request.
        WebAccess.setupFix();
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/").openConnection();
            // Keeps a connection from being reused, so every call goes through a fresh TLS
            // handshake under the newest pins.
            connection.setRequestProperty("Connection", "close");
            return connection.getResponseCode() == 204;
        } catch (Exception refused) {
            return false;
        }
    }

    @Test
    public void pinnedKeysDecide() {
        // Debug logging is on only for this test and switched off at its end.
        LogMng.debug();
        WebAccess.initialize();
        // With the last argument true the matching key alone is enough for the self-signed
        // certificate.
        WebAccess.addVerifySSL("localhost", serverKey, true);
        assertTrue(accepted());

        // The new pin for the same host takes the place of the first, as the refusal shows.
        WebAccess.addVerifySSL("localhost", otherKey, true);
        assertFalse(accepted());

        // the certificate is self-signed, so a TLS check refuses it even with the right key
        WebAccess.addVerifySSL("localhost", serverKey, false);
        assertFalse(accepted());

        // A list of keys is gathered one by one and fixed for the host; one matching key among
        // them is enough.
        WebAccess.addVerifySSLKey_start();
        WebAccess.addVerifySSLKey_add(otherKey);
        WebAccess.addVerifySSLKey_add(serverKey);
        WebAccess.addVerifySSLKey_fix("localhost", true);
        assertTrue(accepted());

        WebAccess.addVerifySSL("*", serverKey, true);
        assertTrue(accepted());
        // Once "*" holds otherKey the request is refused, whatever the localhost list still holds.
        WebAccess.addVerifySSL("*", otherKey, true);
        assertFalse(accepted());

        // a certificate with an elliptic-curve key is pinned the same way
        WebAccess.addVerifySSL("localhost", ecServerKey, true);
        assertTrue(accepted(ecServer));
        LogMng.undebug();
    }
}
