/*
 * Helpers that turn raw certificate streams into in-memory key stores, key stores into X509 trust
 * managers, and a trust manager into a TLS socket factory. Callers chain them: loadCertificate,
 * then createKeyStore, then createTrustManager, and optionally getSslSocketFactory.
 */
package ru.tinkoff.core.components.security.ssltrusted.certs.enrich

import java.io.InputStream
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object TrustManagerUtils {

    /**
     * load(null, null) initializes an empty store, and entries can't be added before it runs. A
     * single certificate uses the fixed alias ca.
     */
    fun Certificate.createKeyStore(): KeyStore {
        return KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("ca", this@createKeyStore)
        }
    }

    /**
     * Each alias is ca_ plus the list index, so entries stay distinct; an empty list yields an
     * empty, loaded store.
     */
    fun List<Certificate>.createKeyStore(): KeyStore {
        return KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            forEachIndexed { index, certificate ->
                setCertificateEntry("ca_$index", certificate)
            }
        }
    }

    /**
     * A null store uses the default trust source for the factory's algorithm. check throws
     * IllegalStateException unless the factory yields exactly one manager and that manager is an
     * X509TrustManager.
     */
    fun createTrustManager(keyStore: KeyStore?): X509TrustManager {
        val trustManagerFactory: TrustManagerFactory = TrustManagerFactory
            .getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)
        val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers
        check(trustManagers.size == 1 && trustManagers[0] is X509TrustManager) { "Expected a single X509TrustManager" }
        return trustManagers[0] as X509TrustManager
    }

    /**
     * With no key managers, no client certificate is offered; the null random source lets the
     * provider choose its default.
     */
    @JvmStatic
    fun getSslSocketFactory(trustManager: TrustManager): SSLSocketFactory {
        val sslContext: SSLContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf(trustManager), null)
        return sslContext.socketFactory
    }

    /**
     * use closes the buffered stream, and with it this stream, even when parsing throws a
     * CertificateException. generateCertificate reads a single certificate from the stream.
     */
    internal fun InputStream.loadCertificate(): Certificate {
        return buffered().use { certStream ->
            CertificateFactory
                .getInstance("X.509")
                .generateCertificate(certStream)
        }
    }
}
