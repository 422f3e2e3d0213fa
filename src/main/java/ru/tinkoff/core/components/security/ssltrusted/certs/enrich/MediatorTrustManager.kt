/*
 * Checks certificate chains against three trust managers built by TrustManagerUtils, one created
 * with no KeyStore and two from root certificates stored as raw resources, and accepts a chain as
 * soon as any of them does. The managers are built lazily and kept in a mutable list whose order
 * decides which is tried first; a manager that passes a check is moved to the front, so later
 * checks usually succeed on the first try. Each check copies the list under the object lock and
 * walks that copy, so a reorder by one thread does not disturb another thread's walk. The
 * host-aware overload goes through X509TrustManagerExtensions, cached per manager, and returns the
 * validated chain.
 */
package ru.tinkoff.core.components.security.ssltrusted.certs.enrich

import android.content.Context
import android.net.http.X509TrustManagerExtensions
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.X509TrustManager
import ru.tinkoff.core.components.security.ssltrusted.certs.TrustedRootCertsProvider

internal class MediatorTrustManager(
    private val context: Context,
    private val trustedRootCertsProvider: TrustedRootCertsProvider
) : X509TrustManager {

    private val systemTrustManager by lazy {
        initSystemTrustManager()
    }

    private val tinkoffTrustManager by lazy {
        initTinkoffTrustManager()
    }

    private val ministryTrustManager by lazy {
        initMinistryTrustManager()
    }

    /**
     * The getter shares this object's monitor with the snapshot copies and with
     * putSuccessfulManagerOnFirstPosition, which mutates the list.
     */
    @get:Synchronized
    private val trustManagers by lazy {
        mutableListOf(systemTrustManager, tinkoffTrustManager, ministryTrustManager)
    }

    /**
     * ConcurrentHashMap lets concurrent host checks build and reuse one X509TrustManagerExtensions
     * per manager without taking the object lock.
     */
    private val extensionsCache = ConcurrentHashMap<X509TrustManager, X509TrustManagerExtensions>()

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Snapshot of the current order; index 0 is the manager that last succeeded, or
        // systemTrustManager before any reorder.
        val copyOfTrustManagers = synchronized(this) { trustManagers.toList() }
        try {
            copyOfTrustManagers[0].checkClientTrusted(chain, authType)
        } catch (e: CertificateException) {
            checkClientTrustedAlternatively(chain, authType, copyOfTrustManagers)
        }
    }

    @Throws(CertificateException::class)
    private fun checkClientTrustedAlternatively(
        chain: Array<out X509Certificate>?,
        authType: String?,
        copyOfTrustManagers: List<X509TrustManager>,
    ) {
        try {
            // The second and third managers are tried in turn; an exception from the third leaves
            // this method and rejects the chain, and only a manager that passes is moved to the
            // front.
            copyOfTrustManagers[1].checkClientTrusted(chain, authType)
            putSuccessfulManagerOnFirstPosition(copyOfTrustManagers[1])
        } catch (e: CertificateException) {
            copyOfTrustManagers[2].checkClientTrusted(chain, authType)
            putSuccessfulManagerOnFirstPosition(copyOfTrustManagers[2])
        }
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val copyOfTrustManagers = synchronized(this) { trustManagers.toList() }

        try {
            copyOfTrustManagers[0].checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            checkServerTrustedAlternatively(chain, authType, copyOfTrustManagers)
        }
    }

    @Throws(CertificateException::class)
    private fun checkServerTrustedAlternatively(
        chain: Array<out X509Certificate>?,
        authType: String?,
        copyOfTrustManagers: List<X509TrustManager>,
    ) {
        try {
            copyOfTrustManagers[1].checkServerTrusted(chain, authType)
            putSuccessfulManagerOnFirstPosition(copyOfTrustManagers[1])
        } catch (e: CertificateException) {
            copyOfTrustManagers[2].checkServerTrusted(chain, authType)
            putSuccessfulManagerOnFirstPosition(copyOfTrustManagers[2])
        }
    }

    @Throws(CertificateException::class)
    fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String, host: String?): List<X509Certificate> {
        val copyOfTrustManagers = synchronized(this) { trustManagers.toList() }

        return try {
            checkTrustManager(
                manager = this,
                certificates = chain,
                authType = authType,
                host = host,
                index = 0,
                list = copyOfTrustManagers
            )
        } catch (e: IllegalStateException) {
            // Reaching here means every manager in the snapshot rejected the chain; chain[0], the
            // leaf, names it in the message.
            throw CertificateException("Certificate ${chain[0]} wasn't trusted by any of the trust managers")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        // Concatenates the issuers of all three managers, which forces each lazy manager to be
        // built.
        return systemTrustManager.acceptedIssuers +
                tinkoffTrustManager.acceptedIssuers +
                ministryTrustManager.acceptedIssuers
    }

    private fun initSystemTrustManager(): X509TrustManager {
        return TrustManagerUtils.createTrustManager(null)
    }

    private fun initTinkoffTrustManager(): X509TrustManager {
        // Every raw resource listed by the provider is loaded and all go into one KeyStore, so
        // this manager accepts chains ending at any of those roots.
        val certificates = trustedRootCertsProvider.tinkoffRootCertsRes.map { certResId ->
            with(TrustManagerUtils) { context.resources.openRawResource(certResId).loadCertificate() }
        }
        val keyStore = with(TrustManagerUtils) { certificates.createKeyStore() }
        return TrustManagerUtils.createTrustManager(keyStore)
    }

    private fun initMinistryTrustManager(): X509TrustManager {
        // Only one resource is read here, so this KeyStore holds a single root.
        val certInputStream = context.resources.openRawResource(trustedRootCertsProvider.ministryRootCertRes)
        val certificate = with(TrustManagerUtils) { certInputStream.loadCertificate() }
        val keyStore = with(TrustManagerUtils) { certificate.createKeyStore() }
        return TrustManagerUtils.createTrustManager(keyStore)
    }

    // Moves the manager that last succeeded to the front so it is tried first next time
    @Synchronized
    private fun putSuccessfulManagerOnFirstPosition(successfulTrustManager: X509TrustManager) {
        // Removing before inserting keeps three entries with no duplicates; for order [A, B, C]
        // and a success on C the list becomes [C, A, B].
        trustManagers.remove(successfulTrustManager)
        trustManagers.add(index = 0, successfulTrustManager)
    }

    @Suppress("LongParameterList")
    private fun checkTrustManager(
        manager: MediatorTrustManager,
        certificates: Array<out X509Certificate>,
        authType: String,
        host: String?,
        index: Int,
        list: List<X509TrustManager>
    ): List<X509Certificate> {
        // Ends the recursion once index passes the last manager; with three managers, index 3
        // throws and the public overload turns that into a CertificateException.
        if (index !in list.indices) {
            throw IllegalStateException("Unable to find TrustManager")
        }

        val trustManager = list[index]

        return try {
            val extensions = manager.extensionsCache.getOrPut(trustManager) {
                X509TrustManagerExtensions(trustManager)
            }

            // The host-aware check returns the chain as validated, and that list becomes the
            // result of the public overload.
            val validatedServerCerts = extensions.checkServerTrusted(certificates, authType, host)
            manager.putSuccessfulManagerOnFirstPosition(trustManager)

            validatedServerCerts
        } catch (_: CertificateException) {
            // A rejected chain and an argument the extensions refuse are handled alike: both move
            // on to the next index in the same snapshot.
            checkTrustManager(
                manager = manager,
                certificates = certificates,
                authType = authType,
                host = host,
                index = index + 1,
                list = list
            )
        } catch (_: IllegalArgumentException) {
            checkTrustManager(
                manager = manager,
                certificates = certificates,
                authType = authType,
                host = host,
                index = index + 1,
                list = list
            )
        }
    }
}
