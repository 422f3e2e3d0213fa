/*
 * Encodes and decodes Base64, using URL-safe, unpadded, single-line output by default. Each call
 * first goes through AndroidEncoder with the given flags. If that throws AssertionError, it
 * retries with KotlinEncoder, which gets no flags. The string overloads turn text into UTF-8 bytes
 * before decoding, and decodeToString reads the decoded bytes back as UTF-8.
 */
package ru.evmebex.core.tid.codeVerifier

import android.util.Base64

internal object Base64Encoder {

    private const val ANDROID_BASE64_DEFAULT_FLAGS = Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE

    @Suppress("TooGenericExceptionCaught")
    fun encodeToString(data: ByteArray, encodingSettings: Int = ANDROID_BASE64_DEFAULT_FLAGS): String =
        try {
            AndroidEncoder.encodeToString(data, encodingSettings)
        } catch (ignored: AssertionError) {
            KotlinEncoder.encodeToString(data)
        }

    fun decodeToString(data: String, encodingSettings: Int = ANDROID_BASE64_DEFAULT_FLAGS): String =
        decode(data.encodeToByteArray(), encodingSettings).decodeToString()

    fun decode(data: String, encodingSettings: Int = ANDROID_BASE64_DEFAULT_FLAGS): ByteArray =
        decode(data.encodeToByteArray(), encodingSettings)

    @Suppress("TooGenericExceptionCaught")
    private fun decode(data: ByteArray, encodingSettings: Int = ANDROID_BASE64_DEFAULT_FLAGS): ByteArray = try {
        AndroidEncoder.decode(data, encodingSettings)
    } catch (ignored: AssertionError) {
        KotlinEncoder.decode(data)
    }
}
