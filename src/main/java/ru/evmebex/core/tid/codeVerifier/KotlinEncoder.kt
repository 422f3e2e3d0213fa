package ru.evmebex.core.tid.codeVerifier

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/** URL-safe Base64 without padding, from the Kotlin standard library, for where Android's is missing. */
@OptIn(ExperimentalEncodingApi::class)
internal object KotlinEncoder {
    private val encoder = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)
    private val decoder = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

    fun encodeToString(data: ByteArray): String = encoder.encode(data)

    fun decode(data: ByteArray): ByteArray = decoder.decode(data)
}
