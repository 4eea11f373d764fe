/*
 * Keeps the Noise handshake's running transcript hash and chaining key. mixKey advances the
 * chaining key with hkdf2 and installs a fresh cipher. encryptAndHash and decryptAndHash use the
 * current hash as associated data and then absorb the ciphertext, so both peers must make the same
 * calls in the same order. split ends the handshake with the two transport ciphers.
 */
package dev.renbeza.core.relay

import kotlin.text.Charsets

/** Noise symmetric state: chaining key, transcript hash, and the current cipher. */
internal class SymmetricState(protocolName: String) {
    var chainingKey: ByteArray
    var hash: ByteArray
    var cipher = CipherState(null)

    init {
        // h starts as the protocol name zero-padded to 32 bytes, or its hash when the name is
        // longer, and ck starts equal to h.
        val name = protocolName.toByteArray(Charsets.US_ASCII)
        // For example, a 20-byte name gets 12 zero bytes appended, while a 40-byte name is
        // replaced by its SHA-256 digest.
        hash = if (name.size <= 32) name.copyOf(32) else sha256(name)
        chainingKey = hash.copyOf()
    }

    fun mixHash(data: ByteArray) {
        hash = sha256(hash, data)
    }

    fun mixKey(input: ByteArray) {
        val (nextChain, tempKey) = hkdf2(chainingKey, input)
        chainingKey = nextChain
        cipher = CipherState(tempKey)
    }

    fun encryptAndHash(plaintext: ByteArray): ByteArray {
        val ciphertext = cipher.encrypt(plaintext, hash)
        mixHash(ciphertext)
        return ciphertext
    }

    fun decryptAndHash(ciphertext: ByteArray): ByteArray {
        val plaintext = cipher.decrypt(ciphertext, hash)
        mixHash(ciphertext)
        return plaintext
    }

    /** The two transport ciphers derived from the chaining key. */
    fun split(): Pair<CipherState, CipherState> {
        // Split feeds empty input, so both keys depend only on the final chaining key.
        val (first, second) = hkdf2(chainingKey, ByteArray(0))
        return CipherState(first) to CipherState(second)
    }
}
