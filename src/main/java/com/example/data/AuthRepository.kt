/*
 * Stores the sign-in session, cached profile, device id, user settings and a connection log in one
 * private SharedPreferences file, and wraps the backend's JSON API. Each suspend API method passes
 * a path, an optional JSON body and a parser to call. call runs on the IO dispatcher, adds the
 * version, device and bearer-token headers, caches any "me" profile found in the reply, and turns
 * the status code into an ApiResult. Sign-in follows a fixed order. generateAndStorePkceChallenge
 * must run before buildLoginUrl. consumeValidDeepLink then pairs the returned code with the stored
 * verifier for exchangeCodeForToken, which saves the token. The companion holds the shared HTTP
 * client, the preference keys and stateless formatting, mapping and JSON helpers.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.example.BuildConfig
import com.example.R
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's account, session and settings store, and its client for the backend API.
 *
 * Cheap to construct: the preferences are Android's cached instance and the HTTP client is shared,
 * so the VPN, tile and widget code may create one per call.
 */
class AuthRepository(context: Context) {

    /**
     * Built from applicationContext so that no activity is kept alive. Every KEY_ constant below
     * names an entry in this one file. Writes use apply(), so later reads in the process see a new
     * value at once, while the disk write happens in the background.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ---- HTTP API -------------------------------------------------------------------------------

    suspend fun getAppVersion(): ApiResult<AppVersionInfo> = call("GET", "/app/version") {
        // min_version_code is read with getInt, so a reply without it throws inside the parser and
        // call returns BAD_RESPONSE. The other two fields fall back to 0 and "".
        AppVersionInfo(it.getInt("min_version_code"), it.optInt("latest_version_code"), it.optString("update_url"))
    }

    /**
     * The redirect_uri sent here is the same REDIRECT_URI that buildLoginUrl puts in the login
     * URL.
     */
    suspend fun exchangeCodeForToken(code: String, verifier: String): ApiResult<UserProfile> {
        val body = JSONObject().put("code", code).put("code_verifier", verifier).put("redirect_uri", REDIRECT_URI)
        return call("POST", "/auth/token", body) {
            // The profile is parsed before the token is saved. If "me" or "token" is missing,
            // getJSONObject or getString throws first, so nothing is stored and call reports
            // BAD_RESPONSE.
            val profile = parseProfile(it.getJSONObject("me"))
            // The token is kept only as the output of SecureTokenCipher.encrypt. storedToken reads
            // it back through SecureTokenCipher.decrypt.
            prefs.edit().putString(KEY_TOKEN, SecureTokenCipher.encrypt(it.getString("token"))).apply()
            profile
        }
    }

    /**
     * /me returns the profile at the top level rather than under a "me" key, so call's generic
     * caching misses it and the profile is cached here explicitly.
     */
    suspend fun getMe(): ApiResult<UserProfile> = call("GET", "/me") { parseProfile(it).also(::cacheProfile) }

    /**
     * A missing "packs", "topups" or "daily" array gives an empty list, and entries that are not
     * objects are skipped (see objects and objectList).
     */
    suspend fun getHistory(): ApiResult<HistoryResponse> = call("GET", "/history") { json ->
        HistoryResponse(
            packs = json.objects("packs").map {
                // id is required. One pack without it makes the whole reply fail as BAD_RESPONSE.
                // Every other field has an opt fallback.
                HistoryPackItem(
                    id = it.getString("id"),
                    kind = it.optString("kind"),
                    totalBytes = it.optLong("total_bytes"),
                    usedBytes = it.optLong("used_bytes"),
                    remainingBytes = it.optLong("remaining_bytes"),
                    priceUsd = it.optDouble("price_usd", 0.0),
                    purchasedAt = it.str("purchased_at"),
                    expiresAt = it.str("expires_at"),
                    status = it.optString("status")
                )
            },
            topups = json.objects("topups").map {
                // invoice_number is required in the same way. A single bad top-up entry fails the
                // whole history.
                HistoryTopUpItem(
                    invoiceNumber = it.getString("invoice_number"),
                    currency = it.optString("currency"),
                    amount = it.optString("amount"),
                    usdCents = it.optInt("usd_cents"),
                    status = it.optString("status"),
                    createdAt = it.str("created_at"),
                    manual = it.optBoolean("manual"),
                    note = it.str("note")
                )
            },
            daily = parseDaily(json),
            me = json.optJSONObject("me")?.let(::parseProfile)
        )
    }

    /**
     * The array is parsed before it is cached. An entry without "key" throws first, so a malformed
     * list never replaces the cached one that getCachedRegions reads back.
     */
    suspend fun getRegions(): ApiResult<List<RegionOption>> = call("GET", "/regions") {
        val regions = parseRegions(it.getJSONArray("regions"))
        prefs.edit().putString(KEY_REGIONS, it.getJSONArray("regions").toString()).apply()
        regions
    }

    /**
     * wallet_address is required. The other numbers fall back to 147, 4, 1.0 and 200.0 when the
     * reply leaves them out.
     */
    suspend fun getTopUpInfo(): ApiResult<TopUpInfo> = call("GET", "/topup/info") {
        TopUpInfo(
            walletAddress = it.getString("wallet_address"),
            rate = it.optInt("rate", 147),
            priceUsd = it.optInt("price_usd", 4),
            minUsd = it.optDouble("min_usd", 1.0),
            maxUsd = it.optDouble("max_usd", 200.0),
            me = it.optJSONObject("me")?.let(::parseProfile)
        )
    }

    /**
     * amount is sent exactly as typed, as a string, with no local parsing.
     */
    suspend fun createTopUpInvoice(amount: String, currency: String): ApiResult<SubscriptionInvoice> =
        call("POST", "/topup/invoices", JSONObject().put("amount", amount).put("currency", currency)) { parseInvoice(it) }

    /**
     * Uri.encode keeps an invoice number that contains "/" or spaces inside a single path segment.
     */
    suspend fun getSubscriptionStatus(invoiceNumber: String): ApiResult<SubscribeStatusResponse> =
        call("GET", "/topup/invoices/${Uri.encode(invoiceNumber)}") { parseStatus(it) }

    /**
     * The invoice number is encoded as in getSubscriptionStatus. The reply has the same
     * invoice/me/deposit shape that parseStatus reads.
     */
    suspend fun verifySubscription(invoiceNumber: String, reference: String): ApiResult<SubscribeStatusResponse> =
        call("POST", "/topup/invoices/${Uri.encode(invoiceNumber)}/verify", JSONObject().put("reference", reference)) {
            parseStatus(it)
        }

    /** The deposit is recorded as a manual top-up under review: `invoice` is that top-up, `deposit` its record. */
    suspend fun submitManualDeposit(amountUsd: String, currency: String, reference: String): ApiResult<SubscribeStatusResponse> {
        // The amount is sent as the typed string. Its currency is the one the user picked, not
        // necessarily USD.
        val body = JSONObject().put("amount", amountUsd).put("currency", currency).put("reference", reference)
        return call("POST", "/deposits/manual", body) { parseStatus(it) }
    }

    /**
     * The reply's "me" object is required, so a success without it becomes BAD_RESPONSE.
     */
    suspend fun buySubscription(gb: Int = 1): ApiResult<UserProfile> =
        call("POST", "/subscription/buy", JSONObject().put("gb", gb)) { parseProfile(it.getJSONObject("me")) }

    /** True when the server lists this device as banned. Needs no session. */
    suspend fun getDeviceStatus(): ApiResult<Boolean> = call("GET", "/device/status") { it.getBoolean("banned") }

    /** The local session is cleared whatever the server says, except when an upgrade is required. */
    suspend fun logout(): ApiResult<Unit> {
        // An empty JSON object is sent because OkHttp refuses a POST that has no request body. The
        // parser ignores the reply, so any 2xx gives Success(Unit).
        val result = call("POST", "/auth/logout", JSONObject()) { }
        // NoInternet, Unauthorized and every other server error also clear the session. A 401 has
        // already cleared it inside call.
        if (!(result is ApiResult.ServerError && result.isUpgradeRequired)) clearAuthSession()
        return result
    }

    suspend fun deleteAccount(): ApiResult<Unit> {
        // DELETE is sent with no body. The session is cleared here only on success, although a 401
        // clears it in call as well.
        val result = call("DELETE", "/account") { }
        if (result is ApiResult.Success) clearAuthSession()
        return result
    }

    /**
     * Fetches a WireGuard config for [tunnelMode] with the stored exit mode and region. A null
     * [forceNewIp] asks for a new IP only when one is pending; the pending flag is cleared once a
     * config with a new IP arrives.
     */
    suspend fun getVpnConfig(tunnelMode: TunnelMode, forceNewIp: Boolean? = null): ApiResult<VpnConfigResponse> {
        // Settings are read once, so the mode, region and new-IP flag in the request form one
        // consistent snapshot.
        val settings = getTunnelSettings()
        // An explicit argument wins over the stored flag. For example, forceNewIp=false sends
        // new_ip false even while a request is pending, and the pending flag stays set.
        val newIp = forceNewIp ?: settings.pendingNewIp
        val body = JSONObject()
            .put("mode", tunnelMode.backendMode)
            .put("exit_mode", settings.exitMode.apiValue)
            .put("region", settings.regionKey)
            .put("new_ip", newIp)
        // The exit object is optional. When it is absent, VpnConfigResponse carries a null exit.
        return call("POST", "/vpn/config", body) { json ->
            val exit = json.optJSONObject("exit")?.let {
                // Missing exit fields fall back to "smart" and "random", and to "" for the current
                // region names.
                VpnConfigExitInfo(it.optString("mode", "smart"), it.optString("region_pref", "random"), it.optString("region_cur"), it.optString("region_ar"))
            }
            // config and state are required. The pending flag is cleared only after this parse
            // succeeds, so a failed or rejected request keeps it for the next attempt.
            VpnConfigResponse(json.getString("config"), json.getString("state"), json.str("access_until"), exit)
                .also { if (newIp) setPendingNewIp(false) }
        }
    }

    /**
     * ip is required. The country, country name, exit mode and region preference have fixed
     * fallbacks, and the other fields fall back to "".
     */
    suspend fun getExitNetworkInfo(): ApiResult<ExitLocationInfo> = call("GET", "/vpn/exit") {
        ExitLocationInfo(
            ip = it.getString("ip"),
            country = it.optString("country", "SY"),
            countryName = it.optString("country_name", "سوريا"),
            region = it.optString("region"),
            regionAr = it.optString("region_ar"),
            geoRegionAr = it.optString("geo_region_ar"),
            city = it.optString("city"),
            exitMode = it.optString("exit_mode", "smart"),
            regionPref = it.optString("region_pref", "random"),
            updatedAt = it.str("updated_at")
        )
    }

    /**
     * The reply is parsed by parseProxyMe, which supplies fallbacks for almost every field.
     */
    suspend fun getProxyMe(): ApiResult<ProxyMeResponse> = call("GET", "/proxy/me") { parseProxyMe(it) }

    /**
     * proxy_gb is sent as a double, so fractional gigabytes reach the server unchanged.
     */
    suspend fun splitProxyData(proxyGb: Double): ApiResult<ProxyMutationResult> =
        call("POST", "/proxy/split", JSONObject().put("proxy_gb", proxyGb)) { parseMutation(it) }

    /**
     * An empty body is sent because a POST needs one. The change is described entirely by the
     * reply.
     */
    suspend fun combineProxyData(): ApiResult<ProxyMutationResult> =
        call("POST", "/proxy/combine", JSONObject()) { parseMutation(it) }

    /**
     * Whole gigabytes only. calculateProxyMissingUsdFormatted uses the same price-per-GB figure to
     * preview a shortfall.
     */
    suspend fun buyProxyData(gb: Int): ApiResult<ProxyMutationResult> =
        call("POST", "/proxy/buy", JSONObject().put("gb", gb)) { parseMutation(it) }

    /**
     * parseCreatedKey requires a "secret" in the reply, alongside id and name.
     */
    suspend fun createProxyKey(name: String): ApiResult<ProxyCreatedKeyResult> =
        call("POST", "/proxy/keys", JSONObject().put("name", name)) { parseCreatedKey(it) }

    /**
     * Every editable field is always sent, so a caller that changes only the name must pass the
     * current values of the others.
     */
    suspend fun updateProxyKey(
        id: String,
        name: String,
        region: String,
        maxConc: Int,
        whitelist: List<String>
    ): ApiResult<ProxyMutationResult> {
        // The whitelist becomes a JSON array of strings. An empty list sends [].
        val body = JSONObject().put("name", name).put("region", region).put("max_conc", maxConc)
            .put("whitelist", JSONArray(whitelist))
        // id is encoded as a single path segment.
        return call("PATCH", "/proxy/keys/${Uri.encode(id)}", body) { parseMutation(it) }
    }

    /**
     * The reply has the same shape as createProxyKey, so a new secret is required in it.
     */
    suspend fun rotateProxyKey(id: String, name: String): ApiResult<ProxyCreatedKeyResult> =
        call("POST", "/proxy/keys/${Uri.encode(id)}/rotate", JSONObject().put("name", name)) { parseCreatedKey(it) }

    /**
     * DELETE carries no body.
     */
    suspend fun revokeProxyKey(id: String): ApiResult<ProxyMutationResult> =
        call("DELETE", "/proxy/keys/${Uri.encode(id)}") { parseMutation(it) }

    /**
     * Each host entry needs "host". bytes and requests default to 0, and a missing "hosts" array
     * gives an empty list.
     */
    suspend fun getProxyHosts(keyId: String): ApiResult<List<ProxyHostUsageItem>> =
        call("GET", "/proxy/keys/${Uri.encode(keyId)}/hosts") { json ->
            json.objects("hosts").map { ProxyHostUsageItem(it.getString("host"), it.optLong("bytes"), it.optLong("requests")) }
        }

    /**
     * Sends one request and maps the outcome: a network failure (including a plain-HTTP URL refused
     * by [HttpsOnlyInterceptor]) is [ApiResult.NoInternet], 401 [ApiResult.Unauthorized] (the
     * stored session is dropped), 402 [ApiResult.NeedsSubscription] with the profile the body
     * carries, any other failure [ApiResult.ServerError]. A `me` profile in any body is cached.
     */
    private suspend fun <T> call(
        method: String,
        path: String,
        body: JSONObject? = null,
        parse: (JSONObject) -> T
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        // BASE_URL and path are joined as plain strings, so every path passed in starts with "/".
        // deviceId() creates and saves an id on first use, so every request carries one.
        val request = Request.Builder()
            .url(BuildConfig.BASE_URL + path)
            .header("X-App-Version-Code", getAppVersionCode().toString())
            .header("X-Device-Id", deviceId())
            .method(method, body?.toString()?.toRequestBody(JSON_MEDIA_TYPE))
        // The header is added only when the stored value decrypts to non-blank text, which lets
        // calls such as getDeviceStatus go out without a session.
        storedToken()?.let { request.header("Authorization", "Bearer $it") }
        try {
            // execute() blocks, which is why the whole function runs on Dispatchers.IO. use()
            // closes the response on every path.
            httpClient.newCall(request.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // Bodies that are not JSON, such as an HTML error page, leave json null instead of
                // throwing.
                val json = runCatching { JSONObject(text) }.getOrNull()
                // A malformed "me" is ignored rather than failing the request.
                val me = json?.optJSONObject("me")?.let { runCatching { parseProfile(it) }.getOrNull() }
                // The profile is cached whatever the status, so for example a 402 reply carrying
                // "me" still refreshes the cached profile.
                me?.let(::cacheProfile)
                when {
                    // A 2xx with no JSON body hands the parser an empty object. Any exception
                    // thrown in the parser, such as a missing required key, becomes
                    // ServerError("BAD_RESPONSE") with the real status code.
                    response.isSuccessful -> runCatching { ApiResult.Success(parse(json ?: JSONObject())) }
                        .getOrElse { ApiResult.ServerError("BAD_RESPONSE", response.code) }
                    // A rejected token is dropped here, so hasStoredToken is false before the
                    // caller sees Unauthorized.
                    response.code == 401 -> {
                        clearAuthSession()
                        ApiResult.Unauthorized
                    }
                    // For other failures, min_usd, max_usd and max_keys are read only when the key
                    // exists. Without the has() check, optDouble would yield NaN and optInt 0
                    // instead of null.
                    response.code == 402 ->
                        ApiResult.NeedsSubscription(me, json?.str("error") ?: "SUBSCRIPTION_REQUIRED")
                    else -> ApiResult.ServerError(
                        errorCode = json?.str("error"),
                        httpCode = response.code,
                        minUsd = json?.takeIf { it.has("min_usd") }?.optDouble("min_usd"),
                        maxUsd = json?.takeIf { it.has("max_usd") }?.optDouble("max_usd"),
                        updateUrl = json?.str("update_url"),
                        maxKeys = json?.takeIf { it.has("max_keys") }?.optInt("max_keys")
                    )
                }
            }
        } catch (e: IOException) {
            // IOException also covers the 15-second connect and 30-second read timeouts. Other
            // exception types are not caught here and reach the caller.
            ApiResult.NoInternet
        }
    }

    // ---- Session --------------------------------------------------------------------------------

    private fun storedToken(): String? = SecureTokenCipher.decrypt(prefs.getString(KEY_TOKEN, null))?.takeIf { it.isNotBlank() }

    /**
     * Decrypts the stored value on each call and does no network check, so an expired token still
     * counts until a request gets a 401.
     */
    fun hasStoredToken(): Boolean = storedToken() != null

    /** Drops the token, the cached profile and any PKCE verifier; settings stay. */
    fun clearAuthSession() {
        // The device id, banned and upgrade flags, settings and connection log are kept. One
        // apply() removes all three keys together.
        prefs.edit().remove(KEY_TOKEN).remove(KEY_PROFILE).remove(KEY_VERIFIER).apply()
    }

    /**
     * Returns null when nothing is cached or the stored JSON no longer parses.
     */
    fun getCachedProfile(): UserProfile? =
        prefs.getString(KEY_PROFILE, null)?.let { runCatching { parseProfile(JSONObject(it)) }.getOrNull() }

    private fun cacheProfile(profile: UserProfile) {
        // Written with the same keys that parseProfile reads, so getCachedProfile gets back an
        // equal profile.
        prefs.edit().putString(KEY_PROFILE, profileToJson(profile).toString()).apply()
    }

    /**
     * A random UUID is created on first use and saved, after which the same id is sent in
     * X-Device-Id on every request.
     */
    private fun deviceId(): String = prefs.getString(KEY_DEVICE_ID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    /**
     * A purely local flag. Nothing in this class sets it from getDeviceStatus, so callers must do
     * that themselves.
     */
    fun isBanned(): Boolean = prefs.getBoolean(KEY_BANNED, false)

    fun setBanned(banned: Boolean) {
        prefs.edit().putBoolean(KEY_BANNED, banned).apply()
    }

    fun isUpgradeRequired(): Boolean = prefs.getBoolean(KEY_UPGRADE_REQUIRED, false)

    /**
     * A null updateUrl removes the stored URL, because SharedPreferences treats putString with
     * null as remove.
     */
    fun setUpgradeRequired(required: Boolean, updateUrl: String?) {
        prefs.edit().putBoolean(KEY_UPGRADE_REQUIRED, required).putString(KEY_UPGRADE_URL, updateUrl).apply()
    }

    fun getUpgradeUrl(): String? = prefs.getString(KEY_UPGRADE_URL, null)

    /**
     * Read from the build, not from the installed package. call sends it with every request.
     */
    fun getAppVersionCode(): Int = BuildConfig.VERSION_CODE

    fun hasShownWelcomeDialog(): Boolean = prefs.getBoolean(KEY_WELCOME_SHOWN, false)

    fun markWelcomeDialogShown() {
        prefs.edit().putBoolean(KEY_WELCOME_SHOWN, true).apply()
    }

    // ---- PKCE sign-in ---------------------------------------------------------------------------

    /** Stores a new random verifier and returns its S256 challenge. */
    fun generateAndStorePkceChallenge(): String {
        val random = SecureRandom()
        // 64 characters, each drawn from the 66 in PKCE_CHARS.
        val verifier = String(CharArray(64) { PKCE_CHARS[random.nextInt(PKCE_CHARS.length)] })
        // Saving a new verifier overwrites the previous one, so only the callback of the most
        // recent login attempt can be completed.
        prefs.edit().putString(KEY_VERIFIER, verifier).apply()
        // The challenge is the SHA-256 of the verifier's ASCII bytes, matching the "S256" method
        // that buildLoginUrl declares.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        // 32 digest bytes encode to 43 URL-safe characters, with no "=" padding and no line break.
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    fun getStoredVerifier(): String? = prefs.getString(KEY_VERIFIER, null)

    fun clearStoredVerifier() {
        prefs.edit().remove(KEY_VERIFIER).apply()
    }

    /** For a valid sign-in deep link, returns its code and the stored verifier, which is cleared. */
    fun consumeValidDeepLink(uri: Uri): Pair<String, String>? {
        // The link is checked before anything else, so a malformed link leaves the stored verifier
        // untouched.
        if (!isValidDeepLinkUri(uri)) return null
        // A missing or blank verifier rejects the link, which happens when no login was started or
        // the link was already consumed.
        val verifier = getStoredVerifier()?.takeIf { it.isNotBlank() } ?: return null
        // The verifier is cleared before returning, so opening the same link a second time returns
        // null.
        clearStoredVerifier()
        // The code cannot be null here, because isValidDeepLinkUri already required it to match
        // AUTH_CODE_REGEX.
        return uri.getQueryParameter("code")!! to verifier
    }

    // ---- Settings -------------------------------------------------------------------------------

    fun getTunnelSettings(): TunnelSettings = TunnelSettings(
        tunnelMode = TunnelMode.fromPrefValue(prefs.getString(KEY_TUNNEL_MODE, null)),
        selectedPackages = selectedPackages,
        blockOtherAppsInShamOnly = isBlockOtherAppsEnabled(),
        autoReconnectOnNetworkChange = prefs.getBoolean(KEY_AUTO_RECONNECT, true),
        startOnBoot = isStartOnBootEnabled(),
        persistentNotification = isPersistentNotificationEnabled(),
        exitMode = getExitMode(),
        regionKey = prefs.getString(KEY_REGION, null) ?: "random",
        pendingNewIp = isPendingNewIp()
    )

    /**
     * Stores the requested mode. getEffectiveTunnelMode may still override it for non-premium
     * users.
     */
    fun setTunnelMode(mode: TunnelMode) {
        prefs.edit().putString(KEY_TUNNEL_MODE, mode.prefValue).apply()
    }

    /** Non-premium users get [TunnelMode.SHAM_ONLY]; a null [isPremium] means not premium. */
    fun getEffectiveTunnelMode(isPremium: Boolean? = getCachedProfile()?.premium): TunnelMode =
        if (isPremium == true) getTunnelSettings().tunnelMode else TunnelMode.SHAM_ONLY

    /**
     * For non-premium users other apps are always blocked, whatever the stored preference says.
     */
    fun getEffectiveBlockOtherApps(isPremium: Boolean): Boolean = if (isPremium) isBlockOtherAppsEnabled() else true

    /**
     * Defaults to true when the user never set it.
     */
    fun isBlockOtherAppsEnabled(): Boolean = prefs.getBoolean(KEY_BLOCK_OTHER_APPS, true)

    fun setBlockOtherAppsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BLOCK_OTHER_APPS, enabled).apply()
    }

    /**
     * Read by getTunnelSettings with a default of true.
     */
    fun setAutoReconnectEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_RECONNECT, enabled).apply()
    }

    /**
     * Defaults to false.
     */
    fun isStartOnBootEnabled(): Boolean = prefs.getBoolean(KEY_START_ON_BOOT, false)

    fun setStartOnBootEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_START_ON_BOOT, enabled).apply()
    }

    /**
     * Defaults to true, although enforcePremiumSettings sets it to false.
     */
    fun isPersistentNotificationEnabled(): Boolean = prefs.getBoolean(KEY_PERSISTENT_NOTIFICATION, true)

    fun setPersistentNotificationEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_PERSISTENT_NOTIFICATION, enabled).apply()
    }

    /**
     * The set returned by getStringSet must not be modified, so it is copied with toSet() before
     * being handed out.
     */
    var selectedPackages: Set<String>
        get() = prefs.getStringSet(KEY_SELECTED_PACKAGES, null)?.toSet() ?: emptySet()
        set(value) {
            // The set is copied again so that later changes to the caller's set cannot alter what
            // was stored.
            prefs.edit().putStringSet(KEY_SELECTED_PACKAGES, value.toSet()).apply()
        }

    /**
     * The stored apiValue, or null when nothing is stored, is handed to ExitMode.fromValue.
     */
    fun getExitMode(): ExitMode = ExitMode.fromValue(prefs.getString(KEY_EXIT_MODE, null))

    fun setExitMode(mode: ExitMode) {
        prefs.edit().putString(KEY_EXIT_MODE, mode.apiValue).apply()
    }

    /**
     * The key is stored unchecked and sent to the server as "region" by getVpnConfig.
     */
    fun setExitRegion(regionKey: String) {
        prefs.edit().putString(KEY_REGION, regionKey).apply()
    }

    fun isPendingNewIp(): Boolean = prefs.getBoolean(KEY_PENDING_NEW_IP, false)

    /**
     * getVpnConfig reads this flag when forceNewIp is null and clears it after a config is parsed.
     */
    fun setPendingNewIp(pending: Boolean) {
        prefs.edit().putBoolean(KEY_PENDING_NEW_IP, pending).apply()
    }

    /**
     * Reverts the premium-only settings to what a non-premium user may have; with [onlyNewIp]
     * only a pending new-IP request is dropped.
     */
    fun enforcePremiumSettings(onlyNewIp: Boolean = false) {
        // Both forms drop the pending new-IP request.
        val edit = prefs.edit().putBoolean(KEY_PENDING_NEW_IP, false)
        if (!onlyNewIp) {
            // Non-premium values are: other apps blocked, and auto-reconnect, start-on-boot and
            // the persistent notification all off.
            edit.putBoolean(KEY_BLOCK_OTHER_APPS, true)
                .putBoolean(KEY_AUTO_RECONNECT, false)
                .putBoolean(KEY_START_ON_BOOT, false)
                .putBoolean(KEY_PERSISTENT_NOTIFICATION, false)
        }
        // One apply() writes every change together, so readers never see a half-reverted set.
        edit.apply()
    }

    /**
     * Falls back to DEFAULT_REGIONS when nothing is cached, the cache no longer parses, or it
     * holds an empty list.
     */
    fun getCachedRegions(): List<RegionOption> =
        prefs.getString(KEY_REGIONS, null)?.let { runCatching { parseRegions(JSONArray(it)) }.getOrNull() }
            ?.takeIf { it.isNotEmpty() } ?: DEFAULT_REGIONS

    // ---- Connection log -------------------------------------------------------------------------

    /** Newest first. */
    fun getConnectionLogs(): List<ConnectionLogEntry> =
        runCatching { JSONArray(prefs.getString(KEY_CONNECTION_LOGS, "[]")).objectList() }.getOrDefault(emptyList())
            .map { ConnectionLogEntry(it.getLong("t"), it.getString("event"), it.str("reason")) }

    /**
     * The log is read, changed and rewritten, so calls are serialized on the companion's LOG_LOCK.
     * The lock is shared by every instance, which matters because getInstance creates a new
     * instance each time.
     */
    fun recordConnectionEvent(event: String, reason: String?) = synchronized(LOG_LOCK) {
        // The new entry goes first, keeping the list newest first. Putting a null reason removes
        // the key, so str("reason") later reads it as null.
        val entries = JSONArray().put(JSONObject().put("t", System.currentTimeMillis()).put("event", event).put("reason", reason))
        // At most 199 older entries are kept. With the new one that makes
        // MAX_CONNECTION_LOG_ENTRIES (200) in total, and the oldest entries are dropped.
        getConnectionLogs().take(MAX_CONNECTION_LOG_ENTRIES - 1).forEach {
            entries.put(JSONObject().put("t", it.timestampMillis).put("event", it.event).put("reason", it.reason))
        }
        prefs.edit().putString(KEY_CONNECTION_LOGS, entries.toString()).apply()
    }

    fun clearConnectionLogs() {
        // Removes the entire log. getConnectionLogs then reads "[]" and returns an empty list.
        prefs.edit().remove(KEY_CONNECTION_LOGS).apply()
    }

    companion object {
        private const val PREFS_NAME = "sham_tunnel_prefs"
        /**
         * These strings are the names already in users' preference files. Renaming one makes the
         * stored value unreachable.
         */
        private const val KEY_TOKEN = "session_token_enc"
        private const val KEY_PROFILE = "cached_profile_json"
        private const val KEY_VERIFIER = "pkce_verifier"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_BANNED = "device_banned"
        private const val KEY_UPGRADE_REQUIRED = "upgrade_required"
        private const val KEY_UPGRADE_URL = "upgrade_url"
        private const val KEY_WELCOME_SHOWN = "welcome_dialog_shown"
        private const val KEY_TUNNEL_MODE = "tunnel_mode"
        private const val KEY_SELECTED_PACKAGES = "selected_packages"
        private const val KEY_BLOCK_OTHER_APPS = "block_other_apps"
        private const val KEY_AUTO_RECONNECT = "auto_reconnect"
        private const val KEY_START_ON_BOOT = "start_on_boot"
        private const val KEY_PERSISTENT_NOTIFICATION = "persistent_notification"
        private const val KEY_EXIT_MODE = "exit_mode"
        private const val KEY_REGION = "region_key"
        private const val KEY_PENDING_NEW_IP = "pending_new_ip"
        private const val KEY_REGIONS = "cached_regions_json"
        private const val KEY_CONNECTION_LOGS = "connection_logs"
        /**
         * The cap applied by recordConnectionEvent.
         */
        private const val MAX_CONNECTION_LOG_ENTRIES = 200
        /**
         * 66 characters: letters, digits and "-._~".
         */
        private const val PKCE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"
        /**
         * Kept in the companion so that every AuthRepository instance locks on the same object.
         */
        private val LOG_LOCK = Any()
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * A code must be 16 to 512 characters, using only letters, digits and "._~-".
         */
        private val AUTH_CODE_REGEX = Regex("^[A-Za-z0-9._~-]{16,512}$")

        /** The sign-in deep link: shamtunnel://auth/callback?code=… */
        const val AUTH_CALLBACK_SCHEME = "shamtunnel"
        const val AUTH_CALLBACK_HOST = "auth"
        const val AUTH_CALLBACK_PATH = "/callback"
        const val REDIRECT_URI = "$AUTH_CALLBACK_SCHEME://$AUTH_CALLBACK_HOST$AUTH_CALLBACK_PATH"

        /**
         * Lazy and in the companion, so every instance shares one client and its connection pool,
         * and the client is built only on the first request.
         */
        private val httpClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .addInterceptor(HttpsOnlyInterceptor())
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        }

        /** The repository keeps no state of its own (all of it is in the preferences), so a new one serves. */
        fun getInstance(context: Context): AuthRepository = AuthRepository(context)

        /**
         * Used when no region list is cached, or when the proxy reply lacks one. Its first key,
         * "random", is also the default regionKey in getTunnelSettings.
         */
        val DEFAULT_REGIONS: List<RegionOption> = listOf(
            RegionOption("random", "عشوائي"),
            RegionOption("damascus", "دمشق"),
            RegionOption("rif_dimashq", "ريف دمشق"),
            RegionOption("aleppo", "حلب"),
            RegionOption("homs", "حمص"),
            RegionOption("hama", "حماة"),
            RegionOption("latakia", "اللاذقية"),
            RegionOption("tartus", "طرطوس"),
            RegionOption("idlib", "إدلب"),
            RegionOption("deir_ez_zor", "دير الزور"),
            RegionOption("raqqa", "الرقة"),
            RegionOption("hasakah", "الحسكة"),
            RegionOption("daraa", "درعا"),
            RegionOption("as_suwayda", "السويداء"),
            RegionOption("quneitra", "القنيطرة"),
        )

        /**
         * toHttpUrl throws if BASE_URL is not a valid HTTP(S) URL. addQueryParameter
         * percent-encodes the challenge and the redirect URI.
         */
        fun buildLoginUrl(challenge: String): String =
            (BuildConfig.BASE_URL + "/auth/login").toHttpUrl().newBuilder()
                .addQueryParameter("code_challenge", challenge)
                .addQueryParameter("code_challenge_method", "S256")
                .addQueryParameter("redirect_uri", REDIRECT_URI)
                .build().toString()

        fun isValidAuthCodeFormat(code: String): Boolean = AUTH_CODE_REGEX.matches(code)

        /**
         * Scheme and host are compared without regard to case, but the path must match exactly. A
         * null scheme, host or code makes the check false.
         */
        fun isValidDeepLinkUri(uri: Uri): Boolean =
            uri.scheme.equals(AUTH_CALLBACK_SCHEME, ignoreCase = true) &&
                uri.host.equals(AUTH_CALLBACK_HOST, ignoreCase = true) &&
                uri.path == AUTH_CALLBACK_PATH &&
                uri.getQueryParameter("code")?.let(::isValidAuthCodeFormat) == true

        /** Server error code first (any case, with or without a PROXY_ prefix), then the HTTP code. */
        fun mapErrorCodeToStringRes(errorCode: String?, httpCode: Int?): Int {
            // The code is trimmed and upper-cased in the root locale, so " proxy_bad_gb " matches
            // "PROXY_BAD_GB".
            val code = errorCode?.trim()?.uppercase(Locale.ROOT)
            return when (code) {
                "AMOUNT_MISMATCH" -> R.string.error_amount_mismatch
                "AMOUNT_TOO_LARGE" -> R.string.error_amount_too_large
                "AMOUNT_TOO_SMALL" -> R.string.error_amount_too_small
                "BAD_AMOUNT" -> R.string.error_bad_amount
                "BAD_CURRENCY" -> R.string.error_bad_currency
                "BAD_GB" -> R.string.error_bad_gb
                "BAD_INPUT" -> R.string.error_bad_input
                "BAD_REF" -> R.string.error_bad_ref
                "INSUFFICIENT_BALANCE" -> R.string.error_insufficient_balance
                "INVOICE_CREATE_FAILED" -> R.string.error_invoice_create_failed
                "INVOICE_NOT_FOUND" -> R.string.error_invoice_not_found
                "LEDGER_UNAVAILABLE" -> R.string.error_ledger_unavailable
                "PREMIUM_REQUIRED", "PRO_REQUIRED" -> R.string.error_premium_required
                "PROXY_BAD_GB" -> R.string.error_proxy_bad_gb
                "BAD_CONC", "PROXY_BAD_CONC" -> R.string.error_proxy_bad_conc
                "BAD_REGION", "PROXY_BAD_REGION" -> R.string.error_proxy_bad_region
                "BAD_SPLIT", "PROXY_BAD_SPLIT" -> R.string.error_proxy_bad_split
                "BAD_WHITELIST", "PROXY_BAD_WHITELIST" -> R.string.error_proxy_bad_whitelist
                "PROXY_DISABLED" -> R.string.error_proxy_disabled
                "TOO_MANY_KEYS", "PROXY_TOO_MANY_KEYS" -> R.string.error_proxy_too_many_keys_default
                "RATE_LIMITED" -> R.string.error_rate_limited
                "SUBSCRIPTION_REQUIRED" -> R.string.error_subscription_required
                "SESSION_EXPIRED" -> R.string.error_session_expired
                "TOO_MANY_PENDING" -> R.string.error_too_many_pending
                "TRAN_ID_USED" -> R.string.error_tran_id_used
                "VERIFY_FAILED" -> R.string.error_verify_failed
                else -> when (httpCode) {
                    // The HTTP code is used only when the error code is null or unknown. For
                    // example, (null, 409) gives the too-many-keys message and (null, 500) gives
                    // error_server.
                    401 -> R.string.error_session_expired
                    402 -> R.string.error_subscription_required
                    403 -> R.string.error_premium_required
                    409 -> R.string.error_proxy_too_many_keys_default
                    429 -> R.string.error_rate_limited
                    else -> R.string.error_server
                }
            }
        }

        /** The typed amount in USD ("." or "," as decimal mark); SYP is divided by [rate]. Null when unreadable. */
        fun computeCreditedUsdDouble(amountInput: String, currency: String, rate: Int): Double? {
            // "1,5" parses as 1.5. Infinite or NaN input returns null. Zero and negative amounts
            // pass through unchanged.
            val amount = amountInput.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() } ?: return null
            // The rate is raised to at least 1, so a zero rate cannot divide by zero. For example,
            // "14700" SYP at rate 147 gives 100.0.
            return if (currency.equals("SYP", ignoreCase = true)) amount / rate.coerceAtLeast(1) else amount
        }

        fun computeDepositLiveCalculation(amountInput: String, currency: String, rate: Int): DepositLiveCalculation {
            val safeRate = rate.coerceAtLeast(1)
            // Unreadable, non-finite, zero or negative input counts as 0.0, so the preview always
            // has something to show.
            val amount = amountInput.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 } ?: 0.0
            val isSyp = currency.equals("SYP", ignoreCase = true)
            val usd = if (isSyp) amount / safeRate else amount
            // Both currencies are always computed. For example, 10 USD at rate 147 gives 1470 SYP.
            val syp = if (isSyp) amount else amount * safeRate
            // The credited amount is cut down to whole cents, and 1e-9 absorbs binary error. 0.29
            // × 100 is 28.999999999999996, which floors to 29 rather than 28. By contrast, 1.999
            // USD shows "2.00" as the amount but "1.99" as credited.
            val credited = Math.floor(usd * 100 + 1e-9) / 100
            return DepositLiveCalculation(
                amountUsdFormatted = String.format(Locale.US, "%.2f", usd),
                amountSypFormatted = String.format(Locale.US, "%,.0f", syp),
                rate = safeRate,
                creditedUsdFormatted = String.format(Locale.US, "%.2f", credited)
            )
        }

        /** Whole amounts print bare (1.0 → "1"), others with two decimals (1.5 → "1.50"). */
        fun formatUsdAmount(amountUsd: Double): String {
            // For example, 2.996 rounds to 3.0 and differs from it by 0.004, so it prints "3",
            // while 2.99 prints "2.99".
            val rounded = Math.rint(amountUsd)
            return if (Math.abs(amountUsd - rounded) < 0.005) rounded.toLong().toString() else String.format(Locale.US, "%.2f", amountUsd)
        }

        /** ISO-8601 with an offset or Z, to epoch milliseconds; null when missing or unreadable. */
        fun parseIsoTimestampMillis(iso: String?): Long? {
            // A null, empty or blank input returns null before any parsing is tried.
            val text = iso?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // An explicit offset is tried first and a plain Instant parse second. A timestamp with
            // no offset or Z fails both and yields null.
            return runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }
                .recoverCatching { Instant.parse(text).toEpochMilli() }
                .getOrNull()
        }

        /** A local date such as "2025-01-31" for display; null when the timestamp is unreadable. */
        fun formatAccessUntilDate(iso: String?): String? {
            // Formatted in the device's time zone, so near midnight the date can differ from the
            // UTC date.
            val millis = parseIsoTimestampMillis(iso) ?: return null
            return DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US)
                .format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))
        }

        /** USD still missing for [quantity] packs at [priceUsd] each, e.g. "2.50"; "" when the balance covers it. */
        fun calculateMissingUsdFormatted(quantity: Int, priceUsd: Int, balanceCents: Int): String {
            // Multiplying in Long avoids Int overflow. For example, 3 packs at 4 USD with 950
            // cents in balance gives 1200 − 950 = 250, printed as "2.50".
            val missingCents = quantity.toLong() * priceUsd * 100 - balanceCents
            return if (missingCents <= 0) "" else String.format(Locale.US, "%.2f", missingCents / 100.0)
        }

        /**
         * The requested amount is clamped into 1..max(maxBuyGb, 1). For example, requestedGb 0
         * with maxBuyGb 0 is priced as 1 GB.
         */
        fun calculateProxyMissingUsdFormatted(requestedGb: Int, priceUsdPerGb: Int, balanceCents: Int, maxBuyGb: Int): String =
            calculateMissingUsdFormatted(requestedGb.coerceIn(1, maxBuyGb.coerceAtLeast(1)), priceUsdPerGb, balanceCents)

        /**
         * The input is trimmed and lower-cased first. Any unknown state, including "", maps to
         * "none".
         */
        fun derivePlanNameFromState(state: String): String = when (state.trim().lowercase(Locale.ROOT)) {
            "trial", "trial_available" -> "trial"
            "active" -> "monthly"
            "grace" -> "grace"
            else -> "none"
        }

        /**
         * A blank plan name falls back to the state. For example, ("", "active") gives the monthly
         * label and ("x", "active") gives the none label.
         */
        fun mapPlanNameToStringRes(planName: String, state: String): Int =
            when (planName.trim().lowercase(Locale.ROOT).ifEmpty { derivePlanNameFromState(state) }) {
                "trial" -> R.string.plan_label_trial
                "monthly" -> R.string.plan_label_monthly
                "grace" -> R.string.plan_label_grace
                else -> R.string.plan_label_none
            }

        /** Binary units with Arabic names, like [com.example.vpn.VpnTunnelManager.formatSpeedArabic]. */
        fun formatBytesArabic(bytes: Long): String {
            // Negative byte counts display as 0 bytes. Each step up divides by 1024, so 1536 shows
            // as 1.5 in the kilobyte unit.
            if (bytes < 1024L) return "${bytes.coerceAtLeast(0L)} بايت"
            if (bytes < 1024L * 1024L) return String.format(Locale.US, "%.1f كيلوبايت", bytes / 1024.0)
            if (bytes < 1024L * 1024L * 1024L) return String.format(Locale.US, "%.1f ميغابايت", bytes / (1024.0 * 1024.0))
            return String.format(Locale.US, "%.2f غيغابايت", bytes / (1024.0 * 1024.0 * 1024.0))
        }

        /**
         * A missing or unreadable timestamp becomes 0 before both lists are merged and ordered by
         * TransactionsByTimestampDescending.
         */
        fun buildChronologicalTransactions(packs: List<HistoryPackItem>, topups: List<HistoryTopUpItem>): List<TransactionEntry> =
            (topups.map { TransactionEntry.TopUpTransaction(it, parseIsoTimestampMillis(it.createdAt) ?: 0L) } +
                packs.map { TransactionEntry.PackPurchaseTransaction(it, parseIsoTimestampMillis(it.purchasedAt) ?: 0L) })
                .sortedWith(TransactionsByTimestampDescending())

        /**
         * Any status other than active or exhausted, including "", gets the expired label.
         */
        fun mapPackStatusToStringRes(status: String): Int = when (status.trim().lowercase(Locale.ROOT)) {
            "active" -> R.string.pack_status_active
            "exhausted" -> R.string.pack_status_exhausted
            else -> R.string.pack_status_expired
        }

        /**
         * "paid" splits on manual, so an accepted manual deposit reads differently from a paid
         * invoice. Unknown statuses show as pending.
         */
        fun mapTopUpStatusToStringRes(backendStatus: String, manual: Boolean): Int =
            when (backendStatus.trim().lowercase(Locale.ROOT)) {
                "review" -> R.string.topup_status_review
                "paid" -> if (manual) R.string.topup_status_accepted else R.string.topup_status_paid
                "rejected" -> R.string.topup_status_rejected
                "expired" -> R.string.topup_status_expired
                "cancelled" -> R.string.topup_status_cancelled
                else -> R.string.topup_status_pending
            }

        /**
         * Unknown codes are returned exactly as passed, untrimmed.
         */
        fun formatCurrencyArabic(currency: String): String = when (currency.trim().uppercase(Locale.ROOT)) {
            "USD" -> "دولار"
            "SYP" -> "ل.س"
            else -> currency
        }

        // ---- JSON ----

        private fun JSONObject.str(key: String): String? = if (has(key) && !isNull(key)) optString(key) else null

        /**
         * Elements that are not objects are skipped, so a mixed array yields only its objects.
         */
        private fun JSONArray.objectList(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

        /**
         * A missing key, or a value that is not an array, yields an empty list.
         */
        private fun JSONObject.objects(key: String): List<JSONObject> = optJSONArray(key)?.objectList() ?: emptyList()

        /**
         * key is required. name_ar falls back to "".
         */
        private fun parseRegions(array: JSONArray): List<RegionOption> =
            array.objectList().map { RegionOption(it.getString("key"), it.optString("name_ar")) }

        /**
         * day is required. bytes defaults to 0.
         */
        private fun parseDaily(json: JSONObject): List<DailyUsageEntry> =
            json.objects("daily").map { DailyUsageEntry(it.getString("day"), it.optLong("bytes")) }

        private fun parseProfile(json: JSONObject): UserProfile {
            // A profile built from only email and state supplies the fallback for every optional
            // field, so those defaults are defined in one place.
            val defaults = UserProfile(email = "", state = "")
            return UserProfile(
                email = json.getString("email"),
                state = json.getString("state"),
                accessUntil = json.str("access_until"),
                balanceUsd = json.optString("balance_usd", defaults.balanceUsd),
                balanceCents = json.optInt("balance_cents", defaults.balanceCents),
                canBuy = json.optBoolean("can_buy", defaults.canBuy),
                priceUsd = json.optInt("price_usd", defaults.priceUsd),
                rate = json.optInt("rate", defaults.rate),
                priceSyp = json.optInt("price_syp", defaults.priceSyp),
                picture = json.str("picture"),
                name = json.optString("name", defaults.name),
                mode = json.optString("mode", defaults.mode),
                planName = json.optString("plan_name", defaults.planName),
                planDataBytes = json.optLong("plan_data_bytes", defaults.planDataBytes),
                trialDataBytes = json.optLong("trial_data_bytes", defaults.trialDataBytes),
                dataTotalBytes = json.optLong("data_total_bytes", defaults.dataTotalBytes),
                dataRemainingBytes = json.optLong("data_remaining_bytes", defaults.dataRemainingBytes),
                dataUsedBytes = json.optLong("data_used_bytes", defaults.dataUsedBytes),
                dataUsedTotalBytes = json.optLong("data_used_total_bytes", defaults.dataUsedTotalBytes),
                activePacks = json.optInt("active_packs", defaults.activePacks),
                maxBuyGb = json.optInt("max_buy_gb", defaults.maxBuyGb),
                openModeAllowed = json.optBoolean("open_mode_allowed", defaults.openModeAllowed),
                premium = json.optBoolean("premium", defaults.premium)
            )
        }

        /**
         * Must write every key that parseProfile reads, or a field falls back to its default after
         * a cache round-trip. Null access_until or picture removes the key, so str reads it back
         * as null.
         */
        private fun profileToJson(p: UserProfile): JSONObject = JSONObject()
            .put("email", p.email).put("state", p.state).put("access_until", p.accessUntil)
            .put("balance_usd", p.balanceUsd).put("balance_cents", p.balanceCents).put("can_buy", p.canBuy)
            .put("price_usd", p.priceUsd).put("rate", p.rate).put("price_syp", p.priceSyp).put("picture", p.picture)
            .put("name", p.name).put("mode", p.mode).put("plan_name", p.planName).put("plan_data_bytes", p.planDataBytes)
            .put("trial_data_bytes", p.trialDataBytes).put("data_total_bytes", p.dataTotalBytes)
            .put("data_remaining_bytes", p.dataRemainingBytes).put("data_used_bytes", p.dataUsedBytes)
            .put("data_used_total_bytes", p.dataUsedTotalBytes).put("active_packs", p.activePacks)
            .put("max_buy_gb", p.maxBuyGb).put("open_mode_allowed", p.openModeAllowed).put("premium", p.premium)

        /**
         * invoice_number and status are required. purpose falls back to "topup".
         */
        private fun parseInvoice(json: JSONObject): SubscriptionInvoice = SubscriptionInvoice(
            invoiceNumber = json.getString("invoice_number"),
            identifier = json.optString("identifier"),
            amount = json.optString("amount"),
            currency = json.optString("currency"),
            usdCents = json.optInt("usd_cents"),
            status = json.getString("status"),
            expiresAt = json.str("expires_at"),
            activated = json.optBoolean("activated"),
            purpose = json.optString("purpose", "topup")
        )

        /**
         * The invoice object is required. me and deposit are optional.
         */
        private fun parseStatus(json: JSONObject): SubscribeStatusResponse = SubscribeStatusResponse(
            invoice = parseInvoice(json.getJSONObject("invoice")),
            me = json.optJSONObject("me")?.let(::parseProfile),
            manual = json.optBoolean("manual"),
            deposit = json.optJSONObject("deposit")?.let {
                // A deposit needs an id. Its status, currency and amount fall back to "review",
                // "USD" and "0".
                ManualDepositRecord(it.getString("id"), it.optString("status", "review"), it.optInt("usd_cents"), it.optString("currency", "USD"), it.optString("amount", "0"))
            }
        )

        /**
         * id and name are required. The region falls back to "random", the concurrency limit to
         * 10, active to true, and a missing whitelist to an empty list.
         */
        private fun parseKey(json: JSONObject): ProxyKeyItem = ProxyKeyItem(
            id = json.getString("id"),
            name = json.getString("name"),
            region = json.optString("region", "random"),
            maxConc = json.optInt("max_conc", 10),
            whitelist = json.optJSONArray("whitelist")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
            lastUsedAt = json.str("last_used_at"),
            active = json.optBoolean("active", true),
            usedBytes = json.optLong("used_bytes")
        )

        /**
         * The proxy area is enabled unless the server says otherwise. An absent endpoint or limits
         * object gets a default-built value, and an absent or empty region list falls back to
         * DEFAULT_REGIONS.
         */
        private fun parseProxyMe(json: JSONObject): ProxyMeResponse = ProxyMeResponse(
            enabled = json.optBoolean("enabled", true),
            mode = json.optString("mode", "combined"),
            remainingBytes = json.optLong("remaining_bytes"),
            vpnRemainingBytes = json.optLong("vpn_remaining_bytes"),
            totalBytes = json.optLong("total_bytes"),
            usedBytes = json.optLong("used_bytes"),
            priceUsd = json.optInt("price_usd"),
            balanceUsd = json.optString("balance_usd", "0.00"),
            balanceCents = json.optInt("balance_cents"),
            maxBuyGb = json.optInt("max_buy_gb"),
            endpoint = json.optJSONObject("endpoint")?.let { ProxyEndpointInfo(it.optString("host"), it.optInt("tls_port", 443)) }
                ?: ProxyEndpointInfo(),
            keys = json.objects("keys").map(::parseKey),
            regions = json.optJSONArray("regions")?.let(::parseRegions)?.takeIf { it.isNotEmpty() } ?: DEFAULT_REGIONS,
            daily = parseDaily(json),
            limits = json.optJSONObject("limits")?.let { l ->
                ProxyLimitsInfo(
                    l.optInt("max_keys", 10),
                    l.optInt("max_conc", 100),
                    l.optJSONArray("ports")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: listOf(80, 443)
                )
            } ?: ProxyLimitsInfo(),
            me = json.optJSONObject("me")?.let(::parseProfile)
        )

        /**
         * Every part is optional, so a success reply of {} yields a result with all three fields
         * null.
         */
        private fun parseMutation(json: JSONObject): ProxyMutationResult = ProxyMutationResult(
            proxyMe = json.optJSONObject("proxy_me")?.let(::parseProxyMe),
            me = json.optJSONObject("me")?.let(::parseProfile),
            key = json.optJSONObject("key")?.let(::parseKey)
        )

        /**
         * id, name and secret are required, so a reply missing the secret fails as BAD_RESPONSE.
         */
        private fun parseCreatedKey(json: JSONObject): ProxyCreatedKeyResult = ProxyCreatedKeyResult(
            id = json.getString("id"),
            name = json.getString("name"),
            secret = json.getString("secret"),
            key = json.optJSONObject("key")?.let(::parseKey),
            proxyMe = json.optJSONObject("proxy_me")?.let(::parseProxyMe),
            me = json.optJSONObject("me")?.let(::parseProfile)
        )
    }
}
