/*
 * Checks that the two mediator trust managers accept server certificates that chain to the roots
 * the caller supplies, and reject others. setup gives the library a context whose raw resources
 * serve fixed DER files for the root ids. Each manager is then run through both its plain
 * checkServerTrusted and its host-taking overload, which returns the validated chain. A real TLS
 * handshake over loopback then shows that the socket factory built on the manager enforces the
 * same verdict.
 */
package ru.tinkoff.core.components.security.ssltrusted.certs.enrich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.tinkoff.core.components.security.ssltrusted.certs.TrustedRootCertsProvider;

/** Root a is an extra (tinkoff) root, root b the ministry root; root u is unknown. Leaves are for localhost. */
@RunWith(RobolectricTestRunner.class)
public class MediatorTrustManagerTest {

    /**
     * Both check forms receive the same auth type, so any difference between them comes from the
     * chain alone.
     */
    private static final String AUTH_TYPE = "ECDHE_ECDSA";

    /**
     * Gives one shape to each manager's three-argument checkServerTrusted. A method reference
     * picks that overload, so one assertion routine serves both classes without a shared type.
     */
    interface HostAwareCheck {
        List<X509Certificate> check(X509Certificate[] chain, String authType, String host) throws CertificateException;
    }

    private Context context;
    /**
     * Ids 1 and 2 are not real resource ids. They only choose a file through the overridden
     * openRawResource below.
     */
    private final TrustedRootCertsProvider roots = new TrustedRootCertsProvider() {
        @Override public List<Integer> getTinkoffRootCertsRes() { return List.of(1); }
        @Override public int getMinistryRootCertRes() { return 2; }
    };

    /** The library's caller: its raw resources 1 and 2 are the two extra roots. */
    @Before
    public void caller() {
        Context app = RuntimeEnvironment.getApplication();
        // Built from the application's assets, metrics and configuration so that every other
        // lookup matches the app. Only raw resource reads are redirected.
        Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                // Id 1 gives root a, and every other id, including 2, gives root b.
                return MediatorTrustManagerTest.class.getResourceAsStream(id == 1 ? "/certs/root-a.der" : "/certs/root-b.der");
            }
        };
        // Only getResources is replaced. Everything else goes to the application.
        context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void mediatorTrustManager24TrustsLeavesOfTheExtraRootsOnly() throws Exception {
        MediatorTrustManager24 manager = new MediatorTrustManager24(context, roots);
        assertTrustsExtraRootsOnly(manager, manager::checkServerTrusted);
    }

    @Test
    public void mediatorTrustManagerTrustsLeavesOfTheExtraRootsOnly() throws Exception {
        MediatorTrustManager manager = new MediatorTrustManager(context, roots);
        assertTrustsExtraRootsOnly(manager, manager::checkServerTrusted);
    }

    @Test
    public void theSslSocketFactoryCompletesAHandshakeOnlyWithAnExtraRootsLeaf() throws Exception {
        MediatorTrustManager24 manager = new MediatorTrustManager24(context, roots);
        handshake(manager, "leaf-a");
        assertThrows(SSLException.class, () -> handshake(manager, "leaf-u"));
    }

    private static void assertTrustsExtraRootsOnly(X509TrustManager manager, HostAwareCheck hostAware) throws Exception {
        for (String leaf : new String[] {"leaf-a", "leaf-b"}) {
            // The two-argument form returns nothing and throws on rejection, so getting past this
            // line means the leaf is trusted.
            manager.checkServerTrusted(chain(leaf), AUTH_TYPE);
            List<X509Certificate> validated = hostAware.check(chain(leaf), AUTH_TYPE, "localhost");
            // The chain passed in holds only the leaf, so the validated chain must start with that
            // leaf and end with a root the manager added. For "leaf-a", charAt(5) is 'a', so the
            // last subject must be "CN=Test Root a".
            assertEquals(chain(leaf)[0], validated.get(0));
            assertEquals("CN=Test Root " + leaf.charAt(5),
                    validated.get(validated.size() - 1).getSubjectX500Principal().getName());
        }
        assertThrows(CertificateException.class, () -> manager.checkServerTrusted(chain("leaf-u"), AUTH_TYPE));
        assertThrows(CertificateException.class, () -> hostAware.check(chain("leaf-u"), AUTH_TYPE, "localhost"));
    }

    private static X509Certificate[] chain(String leaf) throws Exception {
        // Each call parses the file again. Certificate equality compares encoded forms, so a fresh
        // parse still equals the first element of the validated chain.
        try (InputStream in = MediatorTrustManagerTest.class.getResourceAsStream("/certs/" + leaf + ".der")) {
            return new X509Certificate[] {(X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in)};
        }
    }

    /** A TLS server on 127.0.0.1 presents the leaf; the client connects through the library's socket factory. */
    private static void handshake(X509TrustManager manager, String leaf) throws Exception {
        // The PKCS12 file holds the leaf's private key and certificate. Its password, "test",
        // unlocks both the store and the key.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = MediatorTrustManagerTest.class.getResourceAsStream("/certs/" + leaf + ".p12")) {
            keys.load(in, "test".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "test".toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        // Null trust managers and randomness take the JDK defaults. The server never asks for a
        // client certificate, so only the client's check of the server can fail.
        server.init(keyManagers.getKeyManagers(), null, null);
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread serverSide = new Thread(() -> {
                try (SSLSocket accepted = (SSLSocket) listener.accept()) {
                    accepted.startHandshake();
                } catch (Exception ignored) {
                    // The client reports the outcome.
                }
            });
            serverSide.start();
            try (SSLSocket client = (SSLSocket) TrustManagerUtils.getSslSocketFactory(manager)
                    .createSocket("127.0.0.1", listener.getLocalPort())) {
                // The read timeout turns a stalled handshake into an exception instead of a hung
                // test. A rejected chain surfaces from startHandshake as an SSLException.
                client.setSoTimeout(10_000);
                client.startHandshake();
            } finally {
                // Waits up to ten seconds for the server thread before the listener is closed.
                serverSide.join(10_000);
            }
        }
    }
}
