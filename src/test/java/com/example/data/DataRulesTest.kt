/*
 * Checks small data rules in isolation: how TunnelMode parses stored text, that SecureTokenCipher
 * rejects an altered payload, and that committed R ids resolve to resources.
 */
package com.example.data

import androidx.test.core.app.ApplicationProvider
import com.example.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {

    @Test
    fun tunnelModeRestoresStoredValuesButNeverShamOnly() {
        // Surrounding spaces and lower case are accepted, while the SHAM_ONLY name and null both
        // fall back to ALL_APPS.
        assertEquals(TunnelMode.SELECTED_APPS, TunnelMode.fromPrefValue(" selected_apps "))
        assertEquals(TunnelMode.ALL_APPS, TunnelMode.fromPrefValue("SHAM_ONLY"))
        assertEquals(TunnelMode.ALL_APPS, TunnelMode.fromPrefValue(null))
    }

    @Test
    fun tokenCipherRejectsATamperedPayload() {
        // The encrypted form is split on ':' into its iv and body parts.
        val (iv, body) = SecureTokenCipher.encrypt("session-token-1")!!.split(":")
        // Replaces the first character with 'A', or with 'B' when it already is 'A', so the body
        // always differs from the original.
        val flipped = body.replaceRange(0, 1, if (body[0] == 'A') "B" else "A")
        assertNull(SecureTokenCipher.decrypt("$iv:$flipped"))
    }

    @Test
    fun committedRIdsResolveToResources() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals("sy.syrabit.shamvpn", context.packageName)
        assertTrue(context.getString(R.string.app_name).isNotBlank())
        assertEquals("widget_sham_tunnel_4x2", context.resources.getResourceEntryName(R.layout.widget_sham_tunnel_4x2))
    }
}
