/*
 * Decides whether a certificate chain is trusted by asking three trust managers in turn: one built
 * from the provider's list of bundled root resources, one built from its single ministry root
 * resource, and the platform default store. Each check first retries the manager that last
 * succeeded, then walks the rest in list order, skipping that one. The first manager that does not
 * throw wins, and except in the host-aware check it is stored in lastSuccessful, which all checks
 * share. Only when every manager throws does the check throw a CertificateException of its own.
 * The managers are built lazily on the first check or issuer query, which is when the certificate
 * resources are read.
 */
package ru.tinkoff.core.components.security.ssltrusted.certs.enrich

import android.content.Context
import android.net.http.X509TrustManagerExtensions
import java.net.Socket
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager
import ru.tinkoff.core.components.security.ssltrusted.certs.TrustedRootCertsProvider

/**
 * Context is used only to open raw resources, and the provider only to supply their resource ids;
 * both are read once, when trustManagers is first touched.
 */
class MediatorTrustManager24(
    private val context: Context,
    private val trustedRootCertsProvider: TrustedRootCertsProvider,
) : X509ExtendedTrustManager() {

    @Volatile
    private var lastSuccessful: X509ExtendedTrustManager? = null

    /**
     * The order sets priority: bundled roots, then the ministry root, then the system store. lazy
     * in its default synchronized mode builds the list once. If a build throws, for example a
     * ClassCastException from a cast in an init method, the error reaches the caller and the next
     * access tries again.
     */
    private val trustManagers by lazy { listOf(initTinkoffTrustManager(), initMinistryTrustManager(), initSystemTrustManager()) }

    /**
     * Used only by the host-aware check, so a wrapper is built once per manager and then reused.
     * computeIfAbsent runs the constructor at most once per key even under concurrent handshakes,
     * and since keys come only from trustManagers, there are at most three entries.
     */
    private val extensionsCache = ConcurrentHashMap<X509ExtendedTrustManager, X509TrustManagerExtensions>()

    /**
     * This socket variant hands the socket to each manager so they can apply connection-bound
     * checks. Worked case: lastSuccessful is the system manager and it rejects the chain. The loop
     * then tries the bundled-roots manager, and if it accepts, stores it, so the next call starts
     * there.
     */
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String, socket: Socket?) {
        val lastManager = lastSuccessful
        // Holds one message per rejecting manager. It stays null until the first rejection, and
        // whether it is empty decides if the method throws.
        var causes: ArrayList<String?>? = null
        lastManager?.let { manager ->
            try {
                manager.checkClientTrusted(chain, authType, socket)
                return
            } catch (e: CertificateException) {
                causes = arrayListOf(e.message)
            }
        }
        // The identity skip keeps the remembered manager from being asked twice; since it is
        // always one of these three, at least two managers are tried here.
        for (trustManager in trustManagers) {
            if (trustManager === lastManager) {
                continue
            }
            try {
                trustManager.checkClientTrusted(chain, authType, socket)
                lastSuccessful = trustManager
                return
            } catch (e: CertificateException) {
                if (causes == null) {
                    // A capacity of 3 matches the number of managers.
                    causes = ArrayList(3)
                }
                causes!!.add(e.message)
            }
        }
        // This point is reached only after all three managers threw, so causes holds three
        // messages and the throw always happens; returning normally would mean the chain is
        // trusted. The message names only chain[0].
        causes?.let { collectedCauses ->
            if (collectedCauses.isNotEmpty()) {
                throw CertificateException("Certificate ${chain[0]} wasn't trusted by any of the trust managers")
            }
        }
    }

    /**
     * Follows the same order and shared memory as the socket variant, passing the SSLEngine
     * instead.
     */
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String, engine: SSLEngine?) {
        val lastManager = lastSuccessful
        var causes: ArrayList<String?>? = null
        lastManager?.let { manager ->
            try {
                manager.checkClientTrusted(chain, authType, engine)
                return
            } catch (e: CertificateException) {
                causes = arrayListOf(e.message)
            }
        }
        for (trustManager in trustManagers) {
            if (trustManager === lastManager) {
                continue
            }
            try {
                trustManager.checkClientTrusted(chain, authType, engine)
                lastSuccessful = trustManager
                return
            } catch (e: CertificateException) {
                if (causes == null) {
                    causes = ArrayList(3)
                }
                causes!!.add(e.message)
            }
        }
        causes?.let { collectedCauses ->
            if (collectedCauses.isNotEmpty()) {
                throw CertificateException("Certificate ${chain[0]} wasn't trusted by any of the trust managers")
            }
        }
    }

    /**
     * Variant without connection context, with the same fallback order and final exception.
     */
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        val lastManager = lastSuccessful
        var causes: ArrayList<String?>? = null
        lastManager?.let { manager ->
            try {
                manager.checkClientTrusted(chain, authType)
                return
            } catch (e: CertificateException) {
                causes = arrayListOf(e.message)
            }
        }
        for (trustManager in trustManagers) {
            if (trustManager === lastManager) {
                continue
            }
            try {
                trustManager.checkClientTrusted(chain, authType)
                lastSuccessful = trustManager
                return
            } catch (e: CertificateException) {
                if (causes == null) {
                    causes = ArrayList(3)
                }
                causes!!.add(e.message)
            }
        }
        causes?.let { collectedCauses ->
            if (collectedCauses.isNotEmpty()) {
                throw CertificateException("Certificate ${chain[0]} wasn't trusted by any of the trust managers")
            }
        }
    }

    /**
     * Server-side counterpart of the client checks: the same fallback, remembered manager and
     * final exception, calling checkServerTrusted on each manager.
     */
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String, socket: Socket?) {
        val lastManager = lastSuccessful
        var causes: ArrayList<String?>? = null
        lastManager?.let { manager ->
            try {
                manager.checkServerTrusted(chain, authType, socket)
                return
            } catch (e: CertificateException) {
                causes = arrayListOf(e.message)
            }
        }
        for (trustManager in trustManagers) {
            if (trustManager === lastManager) {
                continue
            }
            try {
                trustManager.checkServerTrusted(chain, authType, socket)
                lastSuccessful = trustManager
                return
            } catch (e: CertificateException) {
                if (causes == null) {
                    causes = ArrayList(3)
                }
                causes!!.add(e.message)
            }
        }
        causes?.let { collectedCauses ->
            if (collectedCauses.isNotEmpty()) {
                throw CertificateException("Certificate ${chain[0]} wasn't trusted by any of the trust managers")
            }
        }
    }

    /**
     * SSLEngine form of the server check, with the same fallback logic.
     */
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String, engine: SSLEngine?) {
        val lastManager = lastSuccessful
        var causes: ArrayList<String?>? = null
        lastManager?.let { manager ->
            try {
                manager.checkServerTrusted(chain, authType, engine)
                return
            } catch (e: CertificateException) {
                causes = arrayListOf(e.message)
            }
        }
        for (trustManager in trustManagers) {
            if (trustManager === lastManager) {
                continue
            }
            try {
                trustManager.checkServerTrusted(chain, authType, engine)
                lastSuccessful = trustManager
                return
            } catch (e: CertificateException) {
                if (causes == null) {
                    causes = ArrayList(3)
                }
                causes!!.add(e.message)
            }
        }
        causes?.let { collectedCauses ->
            if (collectedCauses.isNotEmpty()) {
                throw CertificateException("Certificate ${chain[0]} wasn't trusted by any of the trust managers")
            }
        }
    }

    /**
     * Server check without connection context, with the same fallback logic.
     */
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        val lastManager = lastSuccessful
        var causes: ArrayList<String?>? = null
        lastManager?.let { manager ->
            try {
                manager.checkServerTrusted(chain, authType)
                return
            } catch (e: CertificateException) {
                causes = arrayListOf(e.message)
            }
        }
        for (trustManager in trustManagers) {
            if (trustManager === lastManager) {
                continue
            }
            try {
                trustManager.checkServerTrusted(chain, authType)
                lastSuccessful = trustManager
                return
            } catch (e: CertificateException) {
                if (causes == null) {
                    causes = ArrayList(3)
                }
                causes!!.add(e.message)
            }
        }
        causes?.let { collectedCauses ->
            if (collectedCauses.isNotEmpty()) {
                throw CertificateException("Certificate ${chain[0]} wasn't trusted by any of the trust managers")
            }
        }
    }

    /**
     * Host-aware check built on the platform X509TrustManagerExtensions; it returns the chain that
     * the platform validated. It follows the same order, but a success here leaves lastSuccessful
     * unchanged, so it only follows the choice made by the other checks.
     */
    fun checkServerTrusted(
        chain: Array<out X509Certificate>,
        authType: String,
        host: String?,
    ): List<X509Certificate> {
        val lastManager = lastSuccessful
        var causes: ArrayList<String?>? = null
        lastManager?.let { manager ->
            try {
                // If the wrapper can't be made because its constructor throws
                // IllegalArgumentException, this becomes a CertificateException. That counts as a
                // rejection, so the search moves on to the next manager.
                val extension = try {
                    extensionsCache.computeIfAbsent(manager) { X509TrustManagerExtensions(it) }
                } catch (e: IllegalArgumentException) {
                    null
                } ?: throw CertificateException("Couldn't find X509TrustManagerExtensions for $manager")
                return extension.checkServerTrusted(chain, authType, host)
            } catch (e: CertificateException) {
                causes = arrayListOf(e.message)
            }
        }
        for (trustManager in trustManagers) {
            if (trustManager === lastManager) {
                continue
            }
            try {
                val extension = try {
                    extensionsCache.computeIfAbsent(trustManager) { X509TrustManagerExtensions(it) }
                } catch (e: IllegalArgumentException) {
                    null
                } ?: throw CertificateException("Couldn't find X509TrustManagerExtensions for $trustManager")
                // The first accepted chain is returned directly.
                return extension.checkServerTrusted(chain, authType, host)
            } catch (e: CertificateException) {
                if (causes == null) {
                    causes = ArrayList(3)
                }
                causes!!.add(e.message)
            }
        }
        causes?.let { collectedCauses ->
            if (collectedCauses.isNotEmpty()) {
                throw CertificateException("Certificate ${chain[0]} wasn't trusted by any of the trust managers")
            }
        }
        // impossible situation
        throw IllegalStateException("Not possible")
    }

    /**
     * Generic form of the same fallback, with checkAction run against each manager. crossinline
     * stops checkAction from returning out of the caller, so it finishing normally always means
     * the manager accepted.
     */
    @Throws(CertificateException::class)
    private inline fun checkCertificates(
        chain: Array<out X509Certificate>,
        crossinline checkAction: (X509ExtendedTrustManager) -> Unit,
    ) {
        val lastManager = lastSuccessful
        var causes: ArrayList<String?>? = null
        lastManager?.let { manager ->
            try {
                checkAction.invoke(manager)
                return
            } catch (e: CertificateException) {
                causes = arrayListOf(e.message)
            }
        }
        for (trustManager in trustManagers) {
            if (trustManager === lastManager) {
                continue
            }
            try {
                checkAction.invoke(trustManager)
                lastSuccessful = trustManager
                return
            } catch (e: CertificateException) {
                if (causes == null) {
                    causes = ArrayList(3)
                }
                causes!!.add(e.message)
            }
        }
        causes?.let { collectedCauses ->
            if (collectedCauses.isNotEmpty()) {
                throw CertificateException("Certificate ${chain[0]} wasn't trusted by any of the trust managers")
            }
        }
    }

    /**
     * Joins every manager's issuers in list order, keeping duplicates; for example, 2 bundled
     * roots, 1 ministry root and N system roots give 3 + N entries. Calling it also triggers the
     * lazy build.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> {
        var result = arrayOf<X509Certificate>()
        for (i in trustManagers.indices) {
            val acceptedIssuers = trustManagers[i].acceptedIssuers
            result = result.plus(acceptedIssuers)
        }
        return result
    }

    /**
     * A null key store makes the factory fall back to the platform default trust store. The cast
     * throws ClassCastException if the returned manager is not an X509ExtendedTrustManager.
     */
    private fun initSystemTrustManager(): X509ExtendedTrustManager {
        return TrustManagerUtils.createTrustManager(null) as X509ExtendedTrustManager
    }

    /**
     * Loads every bundled root resource into one key store with the aliases ca_0, ca_1 and so on;
     * an empty id list gives an empty store.
     */
    private fun initTinkoffTrustManager(): X509ExtendedTrustManager {
        val tinkoffCertificates = trustedRootCertsProvider.tinkoffRootCertsRes.map { rootCert ->
            with(TrustManagerUtils) { context.resources.openRawResource(rootCert).loadCertificate() }
        }
        val keyStore = with(TrustManagerUtils) { tinkoffCertificates.createKeyStore() }
        return TrustManagerUtils.createTrustManager(keyStore) as X509ExtendedTrustManager
    }

    /**
     * Same steps for the single ministry resource, stored under the alias ca.
     */
    private fun initMinistryTrustManager(): X509ExtendedTrustManager {
        val ministryCertificate = with(TrustManagerUtils) { context.resources.openRawResource(trustedRootCertsProvider.ministryRootCertRes).loadCertificate() }
        val keyStore = with(TrustManagerUtils) { ministryCertificate.createKeyStore() }
        return TrustManagerUtils.createTrustManager(keyStore) as X509ExtendedTrustManager
    }
}
