/*
 * Hands byte arrays straight to android.util.Base64, so the caller's flags alone choose alphabet,
 * padding and line wrapping.
 */
package ru.evmebex.core.tid.codeVerifier

import android.util.Base64

/** Base64 through android.util.Base64, with its flags. */
internal object AndroidEncoder {
    fun encodeToString(data: ByteArray, flags: Int): String = Base64.encodeToString(data, flags)

    fun decode(data: ByteArray, flags: Int): ByteArray = Base64.decode(data, flags)
}
