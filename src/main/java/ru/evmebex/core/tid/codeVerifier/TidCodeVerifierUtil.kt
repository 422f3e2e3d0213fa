/*
 * Produces PKCE code verifiers and the challenges derived from them. A verifier is random bytes
 * written as URL-safe, unpadded Base64. Its challenge is the SHA-256 digest of the verifier,
 * encoded the same way, or the verifier itself when no SHA-256 source works.
 * getCodeVerifierChallengeMethod probes the same two SHA-256 sources, so its answer matches the
 * kind of challenge derived.
 */
package ru.evmebex.core.tid.codeVerifier

import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

internal object TidCodeVerifierUtil {

    const val CODE_CHALLENGE_METHOD_S256 = "S256"
    const val CODE_CHALLENGE_METHOD_PLAIN = "plain"

    private const val DEFAULT_CODE_VERIFIER_ENTROPY = 64
    private const val PKCE_BASE64_ENCODE_SETTINGS =
        Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP

    fun generateRandomCodeVerifier(): String {
        val random = SecureRandom()
        // 64 bytes give 512 bits, which unpadded Base64 renders as 86 characters.
        val bytes = ByteArray(DEFAULT_CODE_VERIFIER_ENTROPY)
        random.nextBytes(bytes)
        return Base64.encodeToString(bytes, PKCE_BASE64_ENCODE_SETTINGS)
    }

    fun deriveCodeVerifierChallenge(codeVerifier: String): String {
        // A Base64 verifier is all ASCII, so ISO-8859-1 yields exactly one byte per character.
        val data = codeVerifier.toByteArray(Charsets.ISO_8859_1)
        // Kept as the result when neither digest source works, which gives a plain challenge.
        var retval: String = codeVerifier
        val messageDigest = try {
            MessageDigest.getInstance("SHA-256")
        } catch (ignored: NoSuchAlgorithmException) {
            null
        }

        // Falls back to the bundled SHA-256 implementation when the platform lacks one
        val digestBytes: ByteArray? = if (messageDigest != null) {
            messageDigest.update(data)
            messageDigest.digest()
        } else {
            try {
                SHA256Utils.hash(data)
            } catch (ignored: RuntimeException) {
                null
            }
        }

        if (digestBytes != null) {
            // A 32-byte SHA-256 digest becomes a 43-character string.
            retval = Base64Encoder.encodeToString(digestBytes, PKCE_BASE64_ENCODE_SETTINGS)
        }

        return retval
    }

    /**
     * S256 whenever the platform or the bundled implementation provides SHA-256, otherwise plain.
     */
    fun getCodeVerifierChallengeMethod(): String {
        return try {
            MessageDigest.getInstance("SHA-256")
            CODE_CHALLENGE_METHOD_S256
        } catch (ignored: NoSuchAlgorithmException) {
            try {
                SHA256Utils.hash(ByteArray(0))
                CODE_CHALLENGE_METHOD_S256
            } catch (ignored: RuntimeException) {
                CODE_CHALLENGE_METHOD_PLAIN
            }
        }
    }
}
