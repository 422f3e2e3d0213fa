package ru.tinkoff.core.components.security.ssltrusted.certs

/**
 * Raw resource ids of the root certificates trusted beside the system store. The library's caller
 * implements it and hands it to the trust managers.
 */
interface TrustedRootCertsProvider {
    val tinkoffRootCertsRes: List<Int>
    val ministryRootCertRes: Int
}
