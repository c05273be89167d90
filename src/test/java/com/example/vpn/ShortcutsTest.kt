/*
 * Reads the static shortcuts from res/xml/shortcuts. It launches MainActivity with the connect
 * shortcut's intent, then delivers the disconnect shortcut's intent to that same activity as a new
 * intent, awaiting the tunnel status after each.
 */
package com.example.vpn

import android.content.Intent
import com.example.MainActivity
import com.example.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class ShortcutsTest : StubBackendTest() {

    /** The launcher's intent for each static shortcut in shortcuts.xml, by shortcut id. */
    private fun shortcutIntents(): Map<String, Intent> {
        val ns = "http://schemas.android.com/apk/res/android"
        val parser = context.resources.getXml(R.xml.shortcuts)
        val intents = HashMap<String, Intent>()
        // Each intent element is filed under the id of the shortcut element read last before it,
        // so an intent placed ahead of any shortcut would be stored under an empty id.
        var id = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Only start tags matter; end tags and text events are skipped.
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "shortcut" -> id = parser.getAttributeValue(ns, "shortcutId")
                "intent" -> intents[id] = Intent(parser.getAttributeValue(ns, "action"))
                    .setClassName(parser.getAttributeValue(ns, "targetPackage"), parser.getAttributeValue(ns, "targetClass"))
            }
        }
        return intents
    }

    @Test
    fun shortcutsConnectAndDisconnect() {
        signIn(premium = true)
        ShadowVpnService.setPrepareResult(null)
        val shortcuts = shortcutIntents()

        val activity = Robolectric.buildActivity(MainActivity::class.java, shortcuts.getValue("connect")).setup()
        awaitStatus(VpnTunnelStatus.CONNECTED)
        activity.newIntent(shortcuts.getValue("disconnect"))
        awaitStatus(VpnTunnelStatus.DISCONNECTED)
        activity.pause().stop().destroy()
    }
}
