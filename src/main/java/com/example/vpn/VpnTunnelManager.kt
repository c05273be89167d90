/*
 * Runs one WireGuard tunnel through a single lazily created GoBackend and exposes its status and
 * traffic counters as StateFlows. startTunnel parses raw config text, rebuilds the interface with
 * per-app include or exclude rules for the chosen TunnelMode, gives each peer a persistent
 * keepalive and brings the tunnel up; stopTunnel and disconnectFromNotification take it down.
 * Every status change goes through updateStatusInternal, which clears traffic when not connected
 * and forwards to an optional broadcast callback. isStoppingIntentionally must be set before a
 * deliberate DOWN so the tunnel's state callback does not report it as a drop.
 */
package com.example.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import com.example.data.AuthRepository
import com.example.data.TunnelMode
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import java.io.BufferedReader
import java.io.StringReader
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A process-wide singleton, so every caller shares the same backend, flows, cached context and
 * callbacks.
 */
object VpnTunnelManager {
    const val FIRST_HANDSHAKE_TIMEOUT_SECONDS: Int = 40
    /**
     * Used by isConnectedTunnelHandshakeStale: 90 seconds since the later of the connect time and
     * the last handshake.
     */
    const val STALE_HANDSHAKE_TIMEOUT_MILLIS: Long = 90_000L
    const val TARGET_PACKAGE: String = "com.shmacash.shamcash"
    /**
     * openTargetAppInStore tries this store-app URI first and falls back to the web URL below.
     */
    const val PLAY_STORE_MARKET_URI: String = "market://details?id=com.shmacash.shamcash"
    const val PLAY_STORE_WEB_URL: String =
        "https://play.google.com/store/apps/details?id=com.shmacash.shamcash"

    /**
     * Used when the caller passes a blank own package name to buildInterfaceForMode.
     */
    const val DEFAULT_OWN_PACKAGE: String = "sy.syrabit.shamvpn"
    /**
     * Applied to every peer by buildConfigForMode, replacing any keepalive the raw config carried.
     */
    const val DEFAULT_PERSISTENT_KEEPALIVE: Int = 25
    private const val TUNNEL_NAME = "Sham VPN"
    const val VPN_SESSION_NAME: String = TUNNEL_NAME

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later launches from
     * disconnectFromNotification still run.
     */
    private val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Stays null until getOrCreateBackend runs, so the teardown calls written as
     * goBackend?.setState do nothing before the first start.
     */
    @Volatile internal var goBackend: GoBackend? = null

    private val _tunnelStatus = MutableStateFlow(VpnTunnelStatus.DISCONNECTED)
    val tunnelStatus: StateFlow<VpnTunnelStatus> = _tunnelStatus.asStateFlow()

    private val _trafficSnapshot = MutableStateFlow(VpnTrafficSnapshot())
    val trafficSnapshot: StateFlow<VpnTrafficSnapshot> = _trafficSnapshot.asStateFlow()

    /** Tunnel handle passed to the backend; an unexpected DOWN while connected is reported as a drop. */
    val wireGuardTunnel: Tunnel = object : Tunnel {
        override fun getName(): String = TUNNEL_NAME
        // Only a DOWN while the status is CONNECTED is acted on; a DOWN during CONNECTING or
        // FAILED, and every UP, is ignored here.
        override fun onStateChange(newState: Tunnel.State) {
            if (newState == Tunnel.State.DOWN &&
                _tunnelStatus.value == VpnTunnelStatus.CONNECTED
            ) {
                // Counters are cleared before either branch, so the UI drops its speeds even when
                // the drop callback sets no status itself.
                _trafficSnapshot.value = VpnTrafficSnapshot()
                // An unexpected drop goes to the callback when one is set, which can then decide
                // the status, for example by reconnecting; otherwise it falls back to
                // DISCONNECTED.
                if (!isStoppingIntentionally) {
                    val cb = onUnexpectedTunnelDropCallback
                    if (cb != null) cb()
                    else updateStatusInternal(appContextRef, VpnTunnelStatus.DISCONNECTED)
                } else {
                    // On a deliberate stop the status is still set here, and stopTunnel sets its
                    // own target status afterwards.
                    updateStatusInternal(appContextRef, VpnTunnelStatus.DISCONNECTED)
                }
            }
        }
    }

    /** Single source of truth for status updates — sets flow value first, then fires broadcast. */
    internal fun updateStatusInternal(context: Context?, status: VpnTunnelStatus) {
        // The first non-null context is cached so the tunnel callback, which receives no context,
        // can still broadcast later.
        if (context != null && appContextRef == null) {
            appContextRef = context.applicationContext
        }
        _tunnelStatus.value = status
        // Any status other than CONNECTED zeroes the traffic snapshot, so speeds from an old
        // session never remain on screen.
        if (status != VpnTunnelStatus.CONNECTED) {
            _trafficSnapshot.value = VpnTrafficSnapshot()
        }
        // The passed context wins over the cached one. With neither, the flow is still updated but
        // no broadcast is sent.
        val ctx = context?.applicationContext ?: appContextRef
        if (ctx != null) {
            onStatusBroadcastCallback?.invoke(ctx, status)
        }
    }

    /**
     * The cached application context, also overwritten by getOrCreateBackend, startTunnel and
     * stopTunnel.
     */
    @Volatile internal var appContextRef: Context? = null

    /**
     * True while the tunnel is being taken down on purpose, so the DOWN callback in
     * [wireGuardTunnel] isn't treated as an unexpected drop. Cleared when [startTunnel]
     * brings the tunnel up.
     */
    @Volatile internal var isStoppingIntentionally: Boolean = false

    /**
     * Invoked when the tunnel goes down unexpectedly while connected; if unset, the status
     * becomes [VpnTunnelStatus.DISCONNECTED].
     */
    @Volatile
    var onUnexpectedTunnelDropCallback: (() -> Unit)? = null

    /** Invoked with the application context on every status update. */
    @Volatile
    var onStatusBroadcastCallback: ((Context, VpnTunnelStatus) -> Unit)? = null

    /**
     * Invoked by disconnectFromNotification after the disconnect event is recorded and before the
     * asynchronous stop is launched.
     */
    @Volatile
    var onExternalDisconnectCallback: (() -> Unit)? = null

    /**
     * Synchronized so two concurrent first calls cannot build two backends; the cached context is
     * refreshed on every call.
     */
    @Synchronized
    internal fun getOrCreateBackend(context: Context): GoBackend {
        appContextRef = context.applicationContext
        val b = goBackend
        if (b != null) return b
        return GoBackend(context.applicationContext).also { goBackend = it }
    }

    /**
     * getPackageInfo throws when the package is not installed, and the catch turns that into
     * false. API 33 and later use the PackageInfoFlags overload.
     */
    fun isTargetAppInstalled(context: Context): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                TARGET_PACKAGE,
                PackageManager.PackageInfoFlags.of(0L),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(TARGET_PACKAGE, 0)
        }
        true
    } catch (_: Exception) {
        false
    }

    /**
     * All distinct packages that show up in the system launcher (MAIN + LAUNCHER), **excluding**
     * our own package. [TARGET_PACKAGE] is sorted first, then case-insensitively by
     * [InstalledAppInfo.appLabel].
     */
    fun queryLaunchableApps(context: Context): List<InstalledAppInfo> = try {
        val pm = context.packageManager
        val self = context.packageName
        val mainIntent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val resolved: List<ResolveInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(mainIntent, PackageManager.ResolveInfoFlags.of(0L))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(mainIntent, 0)
        }
        // Keyed by package in first-seen order, so an app with several launcher activities appears
        // once, under the label of its first resolved activity.
        val appsByPackage = LinkedHashMap<String, InstalledAppInfo>()
        for (ri: ResolveInfo in resolved) {
            val pkg = ri.activityInfo?.packageName?.trim().orEmpty()
            if (pkg.isEmpty() || pkg == self) continue
            if (appsByPackage.containsKey(pkg)) continue
            // A blank label, or a loadLabel that throws, falls back to the package name.
            val label = try {
                (ri.loadLabel(pm)?.toString()?.trim())?.takeIf { it.isNotEmpty() } ?: pkg
            } catch (_: Throwable) {
                pkg
            }
            appsByPackage[pkg] = InstalledAppInfo(pkg, label)
        }
        // The first key is false only for TARGET_PACKAGE, and false sorts before true, so it comes
        // first. For example, labels "beta" and "Alpha" then sort as Alpha, beta.
        appsByPackage.values.sortedWith(
            compareBy<InstalledAppInfo> { it.packageName != TARGET_PACKAGE }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.appLabel },
        )
    } catch (_: Throwable) {
        // Any failure while querying yields an empty list instead of an exception.
        emptyList()
    }

    /**
     * Null when the package is missing or has no launcher activity. NEW_TASK lets callers start it
     * from a non-activity context.
     */
    fun getTargetAppLaunchIntent(context: Context): Intent? = try {
        context.packageManager.getLaunchIntentForPackage(TARGET_PACKAGE)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    } catch (_: Exception) {
        null
    }

    /** Opens Play, preferring the `market://` URI for the store app. */
    fun openTargetAppInStore(context: Context) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_MARKET_URI)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
            return
        } catch (_: Throwable) {
            // Fall back to the HTTPS web URL
        }
        // Reached only when the market URI could not be started.
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_WEB_URL)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
        } catch (_: Throwable) {
            // Ignore if no app can handle the link
        }
    }

    /**
     * Negative inputs are clamped to zero, and a counter that went down, for example after the
     * backend restarted, gives a zero delta instead of a negative speed. Example: prevRx 1000, rx
     * 6000, elapsed 2000 ms gives 5000 × 1000 / 2000 = 2500 bytes per second.
     */
    fun computeSpeedFromByteDeltas(
        previousRxBytes: Long,
        previousTxBytes: Long,
        currentRxBytes: Long,
        currentTxBytes: Long,
        elapsedMillis: Long = 1_000L,
    ): VpnTrafficSnapshot {
        val rx = currentRxBytes.coerceAtLeast(0L)
        val tx = currentTxBytes.coerceAtLeast(0L)
        val prevRx = previousRxBytes.coerceAtLeast(0L)
        val prevTx = previousTxBytes.coerceAtLeast(0L)
        // A zero or negative interval would divide by zero or flip the sign, so only totals are
        // reported, with zero speeds.
        if (elapsedMillis <= 0L) {
            return VpnTrafficSnapshot(
                rxBytes = rx,
                txBytes = tx,
                downloadBytesPerSec = 0L,
                uploadBytesPerSec = 0L,
            )
        }
        val deltaRx = (rx - prevRx).coerceAtLeast(0L)
        val deltaTx = (tx - prevTx).coerceAtLeast(0L)
        val elapsed = elapsedMillis.toDouble()
        return VpnTrafficSnapshot(
            rxBytes = rx,
            txBytes = tx,
            downloadBytesPerSec = (deltaRx * 1000.0 / elapsed).roundToLong(),
            uploadBytesPerSec = (deltaTx * 1000.0 / elapsed).roundToLong(),
        )
    }

    /**
     * Uses binary units with Arabic unit labels. Locale.US keeps the decimal point a dot whatever
     * the device locale.
     */
    fun formatSpeedArabic(bytesPerSec: Long): String {
        if (bytesPerSec <= 0L) return "0 كيلوبايت/ث"
        if (bytesPerSec < 1024L) return "$bytesPerSec بايت/ث"
        val kb = bytesPerSec / 1024.0
        if (bytesPerSec < 1024L * 1024L) {
            // kotlin.math.round rounds halves to even. Example: 1030 B/s is 1.006 KB, within 0.05
            // of 1, so it prints "1". 1536 B/s is 1.5 KB, which is not near 2 and is below 10, so
            // it prints "1.5". 12800 B/s is 12.5 KB, rounds to 12 and, being at least 10, prints
            // "12".
            val nearest = kotlin.math.round(kb)
            return if (kotlin.math.abs(kb - nearest) < 0.05 || nearest >= 10.0) {
                "${nearest.toLong()} كيلوبايت/ث"
            } else {
                String.format(Locale.US, "%.1f كيلوبايت/ث", kb)
            }
        }
        val mb = bytesPerSec / (1024.0 * 1024.0)
        // From 1 MiB up to just under 1 GiB, one decimal in megabytes; anything larger uses two
        // decimals in gigabytes.
        if (bytesPerSec < 1024L * 1024L * 1024L) return String.format(Locale.US, "%.1f ميغابايت/ث", mb)
        val gb = bytesPerSec / (1024.0 * 1024.0 * 1024.0)
        return String.format(Locale.US, "%.2f غيغابايت/ث", gb)
    }

    /**
     * Builds one line showing download speed, upload speed and the session total, with the total
     * formatted by AuthRepository.
     */
    fun formatLiveTrafficLineArabic(snapshot: VpnTrafficSnapshot): String {
        val down = formatSpeedArabic(snapshot.downloadBytesPerSec)
        val up = formatSpeedArabic(snapshot.uploadBytesPerSec)
        val total = AuthRepository.formatBytesArabic(snapshot.sessionTotalBytes)
        return "تنزيل ↓ $down • رفع ↑ $up • الإجمالي: $total"
    }

    /**
     * Never stale for a tunnel that was not already connected or has no reference time. Example:
     * connected at 1,000,000 ms, last handshake at 1,050,000 ms, now at 1,140,000 ms gives 90,000
     * ms, which is at least the limit, so it is stale.
     */
    fun isConnectedTunnelHandshakeStale(
        wasAlreadyConnected: Boolean,
        connectedSinceMillis: Long,
        latestHandshakeEpochMillis: Long,
        nowMillis: Long,
    ): Boolean {
        if (!wasAlreadyConnected) return false
        val reference = maxOf(connectedSinceMillis, latestHandshakeEpochMillis)
        if (reference <= 0L) return false
        return nowMillis - reference >= STALE_HANDSHAKE_TIMEOUT_MILLIS
    }

    /**
     * Create a [Peer] identical to [origPeer] but with `persistentKeepaliveInterval`
     * set to [keepaliveSeconds].
     */
    fun rebuildPeerWithKeepalive(
        origPeer: Peer,
        keepaliveSeconds: Int = DEFAULT_PERSISTENT_KEEPALIVE,
    ): Peer {
        val b = Peer.Builder()
        b.setPublicKey(origPeer.publicKey)
        b.addAllowedIps(origPeer.allowedIps)
        // Endpoint and preshared key are optional in the config, so they are copied only when
        // present.
        origPeer.endpoint.ifPresent { b.setEndpoint(it) }
        origPeer.preSharedKey.ifPresent { b.setPreSharedKey(it) }
        b.setPersistentKeepalive(keepaliveSeconds)
        return b.build()
    }

    /**
     * Create an [Interface] matching [origInterface] with per-app routing for the chosen [mode]:
     *
     * - [TunnelMode.SHAM_ONLY]   — with [blockOtherApps], exclude own package (other apps are cut off
     *   by the server); without it, include only [TARGET_PACKAGE] (other apps use the device's internet)
     * - [TunnelMode.SELECTED_APPS] — include only user-chosen packages; Sham package is not added
     * - [TunnelMode.ALL_APPS]    — exclude own package
     */
    fun buildInterfaceForMode(
        origInterface: Interface,
        mode: TunnelMode,
        blockOtherApps: Boolean,
        selectedPackages: Set<String>,
        ownPackageName: String = DEFAULT_OWN_PACKAGE,
    ): Interface {
        // A blank name, after trimming, falls back to DEFAULT_OWN_PACKAGE.
        val own = ownPackageName.trim().ifEmpty { DEFAULT_OWN_PACKAGE }
        val b = Interface.Builder()
        // Only keys, addresses, DNS, listen port and MTU are copied. Per-app lists from the parsed
        // config are not carried over, so only the mode's rules below apply.
        b.setKeyPair(origInterface.keyPair)
        b.addAddresses(origInterface.addresses)
        b.addDnsServers(origInterface.dnsServers)
        b.addDnsSearchDomains(origInterface.dnsSearchDomains)
        origInterface.listenPort.ifPresent { b.setListenPort(it) }
        origInterface.mtu.ifPresent { b.setMtu(it) }

        when (mode) {
            TunnelMode.SELECTED_APPS -> {
                // Blank entries are skipped. startTunnel rejects an empty selection before it gets
                // here; a direct call with an empty set adds no include rule.
                for (pkg in selectedPackages) {
                    val p = pkg.trim()
                    if (p.isNotEmpty()) b.includeApplication(p)
                }
                // Do not force Sham’s own package in — SELECTED_APPS only uses what the user chose.
            }
            TunnelMode.SHAM_ONLY, TunnelMode.ALL_APPS -> {
                // SHAM_ONLY without blocking includes only the target package. SHAM_ONLY with
                // blocking, and ALL_APPS, exclude the own package so this app's traffic bypasses
                // the tunnel.
                if (mode == TunnelMode.SHAM_ONLY && !blockOtherApps) {
                    // Other apps keep the device's internet; only the wallet goes through the tunnel.
                    b.includeApplication(TARGET_PACKAGE)
                } else {
                    b.excludeApplication(own)
                }
            }
        }
        return b.build()
    }

    /**
     * Parse raw WireGuard config text and apply the requested [TunnelMode].
     */
    fun buildConfigForMode(
        rawConfigText: String,
        mode: TunnelMode,
        blockOtherApps: Boolean,
        selectedPackages: Set<String> = emptySet(),
        ownPackageName: String = DEFAULT_OWN_PACKAGE,
    ): Config {
        // Config.parse throws on malformed text; in startTunnel the catch turns that into FAILED.
        val cfg = Config.parse(BufferedReader(StringReader(rawConfigText)))
        val newIface = buildInterfaceForMode(
            origInterface = cfg.getInterface(),
            mode = mode,
            blockOtherApps = blockOtherApps,
            selectedPackages = selectedPackages,
            ownPackageName = ownPackageName,
        )

        // Keep server-provided peer rules; add a persistent keepalive to each peer.
        val peers = cfg.getPeers()
        // Every peer is rebuilt, so its allowed IPs stay as given while the keepalive is always
        // replaced.
        val keepalivePeers = peers.map { peer ->
            rebuildPeerWithKeepalive(peer, DEFAULT_PERSISTENT_KEEPALIVE)
        }

        return Config.Builder()
            .setInterface(newIface)
            .addPeers(keepalivePeers)
            .build()
    }

    /** Builds a config in [TunnelMode.SHAM_ONLY] mode. */
    fun parseAndEnforceSingleAllowedApp(rawConfigText: String): Config =
        buildConfigForMode(rawConfigText, TunnelMode.SHAM_ONLY, false)

    /**
     * A public entry point to updateStatusInternal; the context may be null, in which case the
     * cached one is used.
     */
    fun setStatus(status: VpnTunnelStatus, context: Context? = null) {
        updateStatusInternal(context, status)
    }

    fun updateTrafficSnapshot(snapshot: VpnTrafficSnapshot) {
        _trafficSnapshot.value = snapshot
    }

    fun resetTrafficSnapshot() {
        _trafficSnapshot.value = VpnTrafficSnapshot()
    }

    /**
     * Returns (0, 0) on any error, including when no tunnel is up, so callers cannot tell a
     * failure from a fresh session.
     */
    suspend fun readCurrentByteCounters(context: Context): Pair<Long, Long> = withContext(Dispatchers.IO) {
        try {
            val stats = getOrCreateBackend(context).getStatistics(wireGuardTunnel)
            val rx = stats.totalRx().coerceAtLeast(0L)
            val tx = stats.totalTx().coerceAtLeast(0L)
            rx to tx
        } catch (_: Throwable) {
            0L to 0L
        }
    }

    /**
     * Returns the newest handshake time across peers paired with the larger of the total received
     * bytes and any single peer's received bytes. Any error gives (0, 0).
     */
    suspend fun readLatestHandshakeAndRx(context: Context): Pair<Long, Long> = withContext(Dispatchers.IO) {
        try {
            val stats = getOrCreateBackend(context).getStatistics(wireGuardTunnel)
            var maxRx = stats.totalRx().coerceAtLeast(0L)
            var maxHandshake = 0L
            for (key in stats.peers()) {
                // A peer key without stats is skipped, not treated as an error.
                val peerStats = stats.peer(key) ?: continue
                if (peerStats.latestHandshakeEpochMillis() > maxHandshake) maxHandshake = peerStats.latestHandshakeEpochMillis()
                if (peerStats.rxBytes() > maxRx) maxRx = peerStats.rxBytes()
            }
            maxHandshake to maxRx
        } catch (_: Throwable) {
            0L to 0L
        }
    }

    /**
     * Returns a Result instead of throwing; every failure path sets FAILED before returning.
     * Status is left unchanged only on success with keepConnectingUntilHandshake set.
     */
    suspend fun startTunnel(
        context: Context,
        rawConfigText: String,
        mode: TunnelMode = TunnelMode.ALL_APPS,
        blockOtherApps: Boolean = false,
        selectedPackages: Set<String> = emptySet(),
        persistentNotification: Boolean = true,
        /**
         * When true, do not set [VpnTunnelStatus.CONNECTED] from [startTunnel] success;
         * the status is left for the caller to set.
         */
        keepConnectingUntilHandshake: Boolean = false,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val ctx = context.applicationContext
        appContextRef = ctx
        return@withContext try {
            val normalizedSelectedPackages = selectedPackages
                .mapNotNull { it.trim().takeIf { p -> p.isNotEmpty() } }
                .toSet()
            // An empty selection left after trimming fails at once, before the backend is touched.
            if (mode == TunnelMode.SELECTED_APPS && normalizedSelectedPackages.isEmpty()) {
                updateStatusInternal(ctx, VpnTunnelStatus.FAILED)
                return@withContext Result.failure(IllegalStateException("No selected apps in SELECTED_APPS mode"))
            }

            // Cleared before UP, so a later DOWN while connected counts as an unexpected drop.
            isStoppingIntentionally = false
            resetTrafficSnapshot()
            val config = buildConfigForMode(
                rawConfigText = rawConfigText,
                mode = mode,
                blockOtherApps = blockOtherApps,
                selectedPackages = normalizedSelectedPackages,
                ownPackageName = ctx.packageName,
            )

            val backend = getOrCreateBackend(ctx)
            // setState blocks while the tunnel comes up, which is why this runs on Dispatchers.IO.
            // Any exception it throws lands in the catch below.
            backend.setState(wireGuardTunnel, Tunnel.State.UP, config)
            if (!keepConnectingUntilHandshake) {
                updateStatusInternal(ctx, VpnTunnelStatus.CONNECTED)
            }

            // On success the foreground service follows the argument; on failure it follows the
            // stored preference instead.
            if (persistentNotification) {
                ShamTunnelForegroundService.start(ctx)
            } else {
                ShamTunnelForegroundService.stop(ctx)
            }

            Result.success(Unit)
        } catch (t: Throwable) {
            // Set before forcing DOWN so the state callback does not report a drop. It stays true
            // until the next successful start path clears it.
            isStoppingIntentionally = true
            try {
                // goBackend is still null if the failure came before getOrCreateBackend, for
                // example a parse error, and the call is then skipped.
                goBackend?.setState(wireGuardTunnel, Tunnel.State.DOWN, null)
            } catch (_: Throwable) {
                // Ignore teardown errors
            }

            // Even though the tunnel failed, still honour the notification setting.
            val auth = AuthRepository(ctx)
            if (auth.isPersistentNotificationEnabled()) {
                ShamTunnelForegroundService.start(ctx)
            } else {
                ShamTunnelForegroundService.stop(ctx)
            }

            // FAILED is set last, after teardown, so it is the status callers finally see.
            updateStatusInternal(ctx, VpnTunnelStatus.FAILED)
            Result.failure(t)
        }
    }

    /**
     * True once any handshake is recorded or any byte is received. A statistics error reads as (0,
     * 0) and gives false.
     */
    suspend fun hasSeenTrafficOrHandshake(context: Context): Boolean = withContext(Dispatchers.IO) {
        val (latestHandshake, rx) = readLatestHandshakeAndRx(context)
        isHandshakeOrTrafficEstablished(latestHandshake, rx)
    }

    suspend fun stopTunnel(
        context: Context,
        targetStatus: VpnTunnelStatus = VpnTunnelStatus.DISCONNECTED,
    ) = withContext(Dispatchers.IO) {
        val ctx = context.applicationContext
        appContextRef = ctx
        // The flag is set before DOWN so the callback treats it as deliberate. Teardown errors are
        // swallowed, so the status always reaches targetStatus.
        isStoppingIntentionally = true
        resetTrafficSnapshot()
        try {
            goBackend?.setState(wireGuardTunnel, Tunnel.State.DOWN, null)
        } catch (_: Throwable) {
            // Ignore teardown errors
        }

        val auth = AuthRepository(ctx)
        if (auth.isPersistentNotificationEnabled()) {
            ShamTunnelForegroundService.start(ctx)
        } else {
            ShamTunnelForegroundService.stop(ctx)
        }
        updateStatusInternal(ctx, targetStatus)
    }

    /**
     * Disconnects the tunnel in response to the "Disconnect" action in the
     * persistent notification.
     */
    fun disconnectFromNotification(context: Context) {
        val ctx = context.applicationContext
        // The flag is set synchronously, before the callback and the asynchronous stop, so a DOWN
        // that arrives early is not reported as a drop.
        isStoppingIntentionally = true
        AuthRepository(ctx).recordConnectionEvent("disconnected", "notification_action")
        onExternalDisconnectCallback?.invoke()
        // Returns at once; the actual teardown runs later on managerScope.
        managerScope.launch {
            stopTunnel(ctx, targetStatus = VpnTunnelStatus.DISCONNECTED)
        }
    }

    /**
     * Either signal alone counts as established.
     */
    fun isHandshakeOrTrafficEstablished(latestHandshakeEpochMillis: Long, rxBytes: Long): Boolean {
        return latestHandshakeEpochMillis > 0L || rxBytes > 0L
    }

    /**
     * On a retry failure, whether to ask the server for a brand-new tunnel config
     * or to retry with the config we already have.
     *
     * Refetches when there is no cached config, when [lastHttpCode] is **401** or **402**,
     * or once [failedRetriesSoFar] reaches 2.
     */
    fun shouldRefetchVpnConfigOnRetry(
        hasCachedConfig: Boolean,
        failedRetriesSoFar: Int,
        lastHttpCode: Int? = null,
    ): Boolean {
        // Example: with a cached config, one failed retry and HTTP 500, this returns false; a
        // second failed retry makes it true.
        if (!hasCachedConfig) return true
        if (lastHttpCode == 401 || lastHttpCode == 402) return true
        return failedRetriesSoFar >= 2
    }

}
