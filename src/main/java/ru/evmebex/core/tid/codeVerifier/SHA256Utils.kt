/*
 * Hashes a byte array to its 32-byte SHA-256 digest. hash pads the whole message into 64-byte
 * blocks, expands each block into a 64-word schedule, runs 64 rounds over eight working words and
 * adds them into the running state. Both constant tables are parsed once from hex text by toWords.
 */
package ru.evmebex.core.tid.codeVerifier

/** SHA-256 (FIPS 180-4) in plain Kotlin, for platforms whose MessageDigest lacks it. */
internal object SHA256Utils {

    /**
     * Sixty-four words, one used per round as ROUND_CONSTANTS[t].
     */
    private val ROUND_CONSTANTS = (
        "428a2f98 71374491 b5c0fbcf e9b5dba5 3956c25b 59f111f1 923f82a4 ab1c5ed5 " +
            "d807aa98 12835b01 243185be 550c7dc3 72be5d74 80deb1fe 9bdc06a7 c19bf174 " +
            "e49b69c1 efbe4786 0fc19dc6 240ca1cc 2de92c6f 4a7484aa 5cb0a9dc 76f988da " +
            "983e5152 a831c66d b00327c8 bf597fc7 c6e00bf3 d5a79147 06ca6351 14292967 " +
            "27b70a85 2e1b2138 4d2c6dfc 53380d13 650a7354 766a0abb 81c2c92e 92722c85 " +
            "a2bfe8a1 a81a664b c24b8b70 c76c51a3 d192e819 d6990624 f40e3585 106aa070 " +
            "19a4c116 1e376c08 2748774c 34b0bcb5 391c0cb3 4ed8aa4a 5b9cca4f 682e6ff3 " +
            "748f82ee 78a5636f 84c87814 8cc70208 90befffa a4506ceb bef9a3f7 c67178f2"
        ).toWords()

    private val INITIAL_HASH =
        "6a09e667 bb67ae85 3c6ef372 a54ff53a 510e527f 9b05688c 1f83d9ab 5be0cd19".toWords()

    fun hash(data: ByteArray): ByteArray {
        // The message, a 1 bit, zeros, and the bit length in the last 8 bytes of a 64-byte block.
        val padded = ByteArray((data.size + 8) / 64 * 64 + 64)
        // Worked sizes: 55 bytes pad to 64, but 56 bytes need 128, since 56 + the 0x80 marker + 8
        // length bytes overflows one block.
        data.copyInto(padded)
        padded[data.size] = 0x80.toByte()
        val bitLength = data.size.toLong() * 8
        // Writes the bit length big-endian: i = 0 puts its lowest byte in the very last slot.
        for (i in 0 until 8) padded[padded.size - 1 - i] = (bitLength ushr (8 * i)).toByte()

        // A copy, so the shared INITIAL_HASH is unchanged for later calls.
        val h = INITIAL_HASH.copyOf()
        val w = IntArray(64)
        for (block in padded.indices step 64) {
            for (t in 0 until 16) {
                val i = block + t * 4
                w[t] = (padded[i].toInt() and 0xff shl 24) or (padded[i + 1].toInt() and 0xff shl 16) or
                    (padded[i + 2].toInt() and 0xff shl 8) or (padded[i + 3].toInt() and 0xff)
            }
            for (t in 16 until 64) {
                val s0 = w[t - 15].rotateRight(7) xor w[t - 15].rotateRight(18) xor (w[t - 15] ushr 3)
                val s1 = w[t - 2].rotateRight(17) xor w[t - 2].rotateRight(19) xor (w[t - 2] ushr 10)
                // Int addition wraps modulo 2^32, which is exactly what these sums need.
                w[t] = w[t - 16] + s0 + w[t - 7] + s1
            }
            // Destructuring takes the first four state words; the eighth is called k because h
            // already names the state array.
            var (a, b, c, d) = h
            var e = h[4]
            var f = h[5]
            var g = h[6]
            var k = h[7]
            for (t in 0 until 64) {
                val t1 = k + (e.rotateRight(6) xor e.rotateRight(11) xor e.rotateRight(25)) +
                    ((e and f) xor (e.inv() and g)) + ROUND_CONSTANTS[t] + w[t]
                val t2 = (a.rotateRight(2) xor a.rotateRight(13) xor a.rotateRight(22)) +
                    ((a and b) xor (a and c) xor (b and c))
                k = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2
            }
            h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e; h[5] += f; h[6] += g; h[7] += k
        }
        // Serialises the state big-endian: byte 5 is h[1] ushr 16, the second-highest byte of the
        // second word.
        return ByteArray(32) { (h[it / 4] ushr (24 - it % 4 * 8)).toByte() }
    }

    /**
     * Parses through Long because words such as b5c0fbcf exceed Int.MAX_VALUE; toInt then keeps
     * the low 32 bits.
     */
    private fun String.toWords(): IntArray = split(" ").map { it.toLong(16).toInt() }.toIntArray()
}
