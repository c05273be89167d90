package com.example.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the session token at rest.
 *
 * Strategy:
 *  - AES/GCM/NoPadding with a 256-bit AES key stored in the Android Keystore
 *    under alias [KEY_ALIAS]. If the Keystore is unavailable, a random in-memory
 *    key is used for the lifetime of the process.
 *  - Ciphertext payload format: base64(IV) + ":" + base64(ciphertext+tag).
 */
object SecureTokenCipher {

    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "sham_tunnel_session_token_key_v1"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val GCM_TAG_LENGTH_BITS = 128
    private const val GCM_IV_LENGTH_BYTES = 12

    /**
     * Never persisted, so a payload encrypted with this key cannot be decrypted after the process
     * restarts; decrypt then returns null.
     */
    @Volatile
    private var jvmFallbackKey: SecretKey? = null

    /**
     * Encrypts [plainText] with the Keystore AES key.
     * @return base64(IV):base64(ciphertext+tag), or null when input was empty or encryption failed.
     */
    fun encrypt(plainText: String): String? {
        // Empty input returns null, the same as a failure, so callers cannot tell the two apart.
        if (plainText.isEmpty()) return null
        return runCatching {
            val key = getOrCreateSecretKey()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // Let the provider pick the IV first. If init without parameters throws, supply a
            // random 12-byte IV with a 128-bit tag instead.
            val iv = try {
                cipher.init(Cipher.ENCRYPT_MODE, key)
                cipher.iv
            } catch (e: Throwable) {
                val ivBytes = ByteArray(GCM_IV_LENGTH_BYTES).also { SecureRandom().nextBytes(it) }
                cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH_BITS, ivBytes))
                cipher.iv
            }
            val ciphertext = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(iv, Base64.NO_WRAP) +
                ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        }.getOrNull()
    }

    /**
     * Decrypts a payload previously produced by [encrypt].
     * @return plaintext token, or null if payload is malformed / tampered / key missing.
     */
    fun decrypt(encryptedPayload: String?): String? {
        if (encryptedPayload.isNullOrBlank()) return null
        val separatorIndex = encryptedPayload.indexOf(':')
        // Requires at least one character on each side of the separator, so ":abc" and "abc:"
        // return null without decoding.
        if (separatorIndex <= 0 || separatorIndex >= encryptedPayload.length - 1) return null
        return runCatching {
            val iv = Base64.decode(encryptedPayload.substring(0, separatorIndex), Base64.NO_WRAP)
            val ciphertext = Base64.decode(
                encryptedPayload.substring(separatorIndex + 1),
                Base64.NO_WRAP
            )
            val key = getOrCreateSecretKey()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // GCM checks the tag in doFinal; a tampered payload or a different key throws there,
            // and runCatching turns it into null.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
            String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        }.getOrNull()
    }

    /**
     * Synchronized so concurrent first calls cannot both generate a Keystore key or two different
     * fallback keys.
     */
    @Synchronized
    private fun getOrCreateSecretKey(): SecretKey {
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            // An entry under this alias that is not a secret-key entry casts to null, and
            // generation is attempted.
            val existing = keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry
            if (existing != null) return existing.secretKey

            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE
            )
            val spec = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            keyGenerator.init(spec)
            keyGenerator.generateKey()
        } catch (e: Throwable) {
            // Keystore unavailable: reuse or create a process-local key.
            val fallback = jvmFallbackKey
            // Any Keystore failure, including during generation, lands here; the first fallback
            // key is reused for the rest of the process.
            if (fallback != null) return fallback
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            SecretKeySpec(bytes, "AES").also { jvmFallbackKey = it }
        }
    }
}
