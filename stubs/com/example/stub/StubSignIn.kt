/*
 * PLAIN STAND-IN for the sign-in provider, not a real identity service. The login page answers at
 * once with a redirect to the app's deep link carrying a one-time code bound to the PKCE challenge;
 * the browser is taken to have picked [StubSignIn.signInEmail]. The token exchange checks the code,
 * the redirect and the verifier.
 */
package com.example.stub

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

class StubSignIn {

    /** The account the browser signs in as. */
    @Volatile
    var signInEmail: String = "user@example.com"

    private class PendingCode(val email: String, val challenge: String, val redirectUri: String, val expiresAt: Long)

    private val codes = HashMap<String, PendingCode>()

    /** Answers the login URL: the Location of the 302, or null when the request is malformed. */
    @Synchronized
    fun login(challenge: String?, method: String?, redirectUri: String?): String? {
        if (challenge.isNullOrBlank() || method != "S256" || redirectUri.isNullOrBlank()) return null
        val code = randomToken(32)
        codes[code] = PendingCode(signInEmail, challenge, redirectUri, System.currentTimeMillis() + 5 * 60_000)
        return redirectUri + (if ('?' in redirectUri) "&" else "?") + "code=" + code
    }

    /** The email the code was issued for, when the code is unused, fresh and matches the verifier. */
    @Synchronized
    fun exchange(code: String, verifier: String, redirectUri: String?): String? {
        val pending = codes.remove(code) ?: return null
        if (pending.expiresAt < System.currentTimeMillis()) return null
        if (redirectUri != null && redirectUri != pending.redirectUri) return null
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        return if (expected == pending.challenge) pending.email else null
    }

    companion object {
        private val random = SecureRandom()

        fun randomToken(bytes: Int): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })
    }
}
