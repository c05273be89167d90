/*
 * Stand-in for the app's backend API, written from AuthRepository's calls: HTTPS on localhost with
 * the key in the PKCS12 file named by the `stub.keystore` system property (password "changeit"),
 * all state in memory. Accounts, sessions, profile and data counters, regions, WireGuard configs
 * with real keys and a loopback endpoint, exit info, history, top-up invoices, manual deposits,
 * device bans, the app version gate, proxy keys and the proxy gateway's accounting are kept here for
 * real. The VPN gateway is the peer of the configs it issues: it counts the bytes a tunnel running one
 * of them exchanges with it (the tunnel stand-in, ShadowGoBackend, hands them over) on the account the
 * config was issued to. Plan state, dates and each pack's use are worked out from those counts.
 * Sign-in and billing are plain stand-ins: see StubSignIn and StubBilling.
 */
package com.example.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves a JSON API over HTTPS on the loopback address and keeps every account, session, device
 * link, issued WireGuard peer, invoice, pack and proxy key in memory. Each request goes through
 * route while holding the server's lock. Login, version and device status are answered first. Next
 * comes the app version check, which answers 426, then the token exchange. Every other route then
 * needs a bearer token, passes a ban check, and marks a plan expired once its end has passed
 * before the route's handler runs. Traffic enters through proxyRequest, useVpnData and
 * tunnelTraffic; state() derives expired or data_exhausted from those counters, and packsJson
 * shares the bytes used across the packs, oldest first. Call start before sending requests: it
 * also puts the server in the shared gateways map under its VPN public key, so gateway(key) can
 * find it, while stop and setVpnGatewayReachable(false) remove that entry.
 */
class StubServer(private val port: Int = 8443) {

    val signIn = StubSignIn()
    val billing = StubBilling()

    private var server: HttpsServer? = null
    private var minVersionCode = 1
    private var invoiceLifetime: Duration = Duration.ofMinutes(30)
    private var nextId = 1
    private val serverKeys = KeyPair()
    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, String>() // token → email
    private val devices = HashMap<String, String>() // device id → email
    private val peers = HashMap<Key, String>() // client public key of an issued config → email

    private class Invoice(
        val number: String,
        val identifier: String,
        val amount: String,
        val currency: String,
        val usdCents: Int,
        var status: String,
        val createdAt: Instant,
        val expiresAt: Instant?,
        val deposit: String? = null
    )

    private class Pack(val id: String, val kind: String, val bytes: Long, val priceUsd: Double, val purchasedAt: Instant, var expiresAt: Instant)

    private class ProxyKey(val id: String, var name: String, var secret: String) {
        var region = "random"
        var maxConc = 10
        var whitelist: List<String> = emptyList()
        var lastUsedAt: Instant? = null
        val hosts = LinkedHashMap<String, LongArray>() // host → [bytes, requests]
    }

    private class Account(val email: String) {
        var state = "trial"
        var premium = false
        var banned = false
        var balanceCents = 0
        var accessUntil: Instant? = null
        var dataTotal = TRIAL_BYTES
        var dataUsed = 0L
        var proxySplit = false
        var proxyTotal = 0L
        var proxyUsed = 0L
        var maxKeys = MAX_KEYS
        val proxyDaily = LinkedHashMap<String, Long>() // UTC day → proxy bytes
        val daily = LinkedHashMap<String, Long>() // UTC day → all bytes, tunnel and proxy
        var exit: JSONObject? = null
        val packs = ArrayList<Pack>()
        val invoices = LinkedHashMap<String, Invoice>()
        val keys = LinkedHashMap<String, ProxyKey>()
    }

    private class Reply(val status: Int, val json: JSONObject? = null, val location: String? = null)

    fun start(): StubServer {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore") ?: error("-Dstub.keystore is not set")).use { keyStore.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { respond(it) }
            start()
        }
        gateways[serverKeys.publicKey] = this
        return this
    }

    fun stop() {
        gateways.remove(serverKeys.publicKey)
        server?.stop(0)
        server = null
    }

    // ---- Test-side controls ----

    @Synchronized fun creditBalance(email: String, usd: Double) { account(email).balanceCents += (usd * 100).roundToInt() }

    @Synchronized fun setPremium(email: String, premium: Boolean) { account(email).premium = premium }

    @Synchronized fun setBanned(email: String, banned: Boolean) { account(email).banned = banned }

    @Synchronized fun setMinVersion(code: Int) { minVersionCode = code }

    @Synchronized fun setInvoiceLifetime(lifetime: Duration) { invoiceLifetime = lifetime }

    /** Takes the VPN gateway off the network (or puts it back): a tunnel to it then gets no handshake. */
    fun setVpnGatewayReachable(reachable: Boolean) {
        if (reachable) gateways[serverKeys.publicKey] = this else gateways.remove(serverKeys.publicKey)
    }

    @Synchronized fun setExpired(email: String) {
        account(email).apply {
            accessUntil = Instant.now().minusSeconds(1); state = "expired"; premium = false
            packs.filter { it.expiresAt.isAfter(accessUntil) }.forEach { it.expiresAt = accessUntil!! }
        }
    }

    @Synchronized fun setProxyKeyLimit(email: String, maxKeys: Int) { account(email).maxKeys = maxKeys }

    /**
     * The proxy gateway's part: one request through it for [bytes] to [host], signed in with a key's id
     * and secret. Answers the gateway's status: 407 for unknown credentials, 403 (key suspended) when the
     * account has expired, 402 when the account's proxy data can't cover it, else 200 with the bytes
     * counted on the account, the key and the day.
     */
    @Synchronized fun proxyRequest(keyId: String, secret: String, host: String, bytes: Long): Int {
        val acc = accounts.values.firstOrNull { it.keys[keyId]?.secret == secret } ?: return 407
        if (state(acc) == "expired") return 403
        if (bytes > proxyRemaining(acc)) return 402
        if (acc.proxySplit) acc.proxyUsed += bytes else acc.dataUsed += bytes
        val key = acc.keys.getValue(keyId)
        key.hosts.getOrPut(host) { LongArray(2) }.let { it[0] += bytes; it[1]++ }
        key.lastUsedAt = Instant.now()
        acc.proxyDaily.merge(LocalDate.now(ZoneOffset.UTC).toString(), bytes, Long::plus)
        acc.daily.merge(LocalDate.now(ZoneOffset.UTC).toString(), bytes, Long::plus)
        return 200
    }

    /** The VPN gateway's part: [bytes] of tunnel traffic on the account of [email] (see [countVpn]). */
    @Synchronized fun useVpnData(email: String, bytes: Long) = countVpn(account(email), bytes)

    /** The VPN gateway as the peer: [bytes] a tunnel exchanged with it, on the account its client key was issued to. */
    @Synchronized fun tunnelTraffic(clientKey: Key, bytes: Long) {
        peers[clientKey]?.let { accounts[it] }?.let { countVpn(it, bytes) }
    }

    /** Tunnel traffic is counted on the account and the day, as far as the data left lasts; an expired plan passes none. */
    private fun countVpn(acc: Account, bytes: Long) {
        val counted = bytes.coerceAtMost(acc.dataTotal - acc.dataUsed)
        if (counted <= 0 || state(acc) == "expired") return
        acc.dataUsed += counted
        acc.daily.merge(LocalDate.now(ZoneOffset.UTC).toString(), counted, Long::plus)
    }

    /** A new account starts on the trial, whose data is its first pack and whose end is the account's. */
    private fun account(email: String) = accounts.getOrPut(email) {
        Account(email).apply {
            accessUntil = Instant.now().plus(PLAN_LENGTH)
            packs += Pack("PACK-" + nextId++, "trial", TRIAL_BYTES, 0.0, Instant.now(), accessUntil!!)
        }
    }

    /** The plan's state as the app reads it: expired past its end, data_exhausted with no data left, else trial or active. */
    private fun state(acc: Account) = when {
        acc.accessUntil?.isBefore(Instant.now()) == true -> "expired"
        acc.dataUsed >= acc.dataTotal -> "data_exhausted"
        else -> acc.state
    }

    private fun proxyRemaining(acc: Account) = if (acc.proxySplit) acc.proxyTotal - acc.proxyUsed else acc.dataTotal - acc.dataUsed

    // ---- HTTP ----

    private fun respond(ex: HttpExchange) {
        val reply = try {
            synchronized(this) { route(ex) }
        } catch (e: Exception) {
            Reply(400, err("BAD_INPUT"))
        }
        reply.location?.let { ex.responseHeaders.add("Location", it) }
        val bytes = reply.json?.toString()?.toByteArray()
        if (bytes != null) ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, bytes?.size?.toLong() ?: -1L)
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
    }

    private fun route(ex: HttpExchange): Reply {
        val method = ex.requestMethod
        val parts = ex.requestURI.path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val hasId = parts.size >= 3 && (parts[0] == "topup" && parts[1] == "invoices" || parts[0] == "proxy" && parts[1] == "keys")
        val route = method + " " + parts.mapIndexed { i, s -> if (i == 2 && hasId) "{}" else s }.joinToString("/")
        val id = parts.getOrNull(2).orEmpty()
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val deviceId = ex.requestHeaders.getFirst("X-Device-Id")

        when (route) {
            "GET auth/login" -> return signIn.login(query["code_challenge"], query["code_challenge_method"], query["redirect_uri"])
                ?.let { Reply(302, location = it) } ?: Reply(400, err("BAD_INPUT"))
            "GET app/version" -> return Reply(200, JSONObject().put("min_version_code", minVersionCode)
                .put("latest_version_code", maxOf(minVersionCode, LATEST_VERSION_CODE)).put("update_url", UPDATE_URL))
            "GET device/status" -> return Reply(200, JSONObject().put("banned", devices[deviceId]?.let { accounts[it]?.banned } == true))
        }
        if ((ex.requestHeaders.getFirst("X-App-Version-Code")?.toIntOrNull() ?: 0) < minVersionCode) {
            return Reply(426, err("UPGRADE_REQUIRED").put("update_url", UPDATE_URL))
        }
        if (route == "POST auth/token") {
            val email = signIn.exchange(body.getString("code"), body.getString("code_verifier"), body.optString("redirect_uri", null))
                ?: return Reply(401, err("INVALID_CODE"))
            val acc = account(email)
            deviceId?.let { devices[it] = email }
            if (acc.banned) return Reply(403, err("BANNED"))
            val token = StubSignIn.randomToken(32)
            sessions[token] = email
            return Reply(200, JSONObject().put("token", token).put("me", profile(acc)))
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val acc = sessions[token]?.let { accounts[it] } ?: return Reply(401, err("SESSION_EXPIRED"))
        deviceId?.let { devices[it] = acc.email }
        if (acc.banned) return Reply(403, err("BANNED"))
        if (acc.accessUntil?.isBefore(Instant.now()) == true && acc.state != "expired") {
            acc.state = "expired"
            acc.premium = false
        }

        return when (route) {
            "GET me" -> Reply(200, profile(acc))
            "POST auth/logout" -> Reply(204).also { sessions.remove(token) }
            "DELETE account" -> Reply(204).also {
                accounts.remove(acc.email)
                sessions.values.removeAll { it == acc.email }
                peers.values.removeAll { it == acc.email }
            }
            "GET history" -> Reply(200, withMe(acc, JSONObject()
                .put("packs", JSONArray(packsJson(acc)))
                .put("topups", JSONArray(acc.invoices.values.map(::topUpJson)))
                .put("daily", JSONArray(acc.daily.map { (day, bytes) -> JSONObject().put("day", day).put("bytes", bytes) }))))
            "GET regions" -> Reply(200, JSONObject().put("regions", regionsJson()))
            "GET topup/info" -> Reply(200, withMe(acc, JSONObject().put("wallet_address", WALLET_ADDRESS).put("rate", RATE)
                .put("price_usd", PRICE_USD).put("min_usd", MIN_USD).put("max_usd", MAX_USD)))
            "POST topup/invoices" -> createInvoice(acc, body, manualReference = null)
            "GET topup/invoices/{}" -> acc.invoices[id]?.let { Reply(200, status(acc, it)) } ?: Reply(404, err("INVOICE_NOT_FOUND"))
            "POST topup/invoices/{}/verify" -> verify(acc, id, body.optString("reference").trim())
            "POST deposits/manual" -> {
                val reference = body.optString("reference").trim()
                if (reference.isEmpty()) Reply(400, err("BAD_REF")) else createInvoice(acc, body, reference)
            }
            "POST subscription/buy" -> buyPlan(acc, body.optInt("gb", 1))
            "POST vpn/config" -> vpnConfig(acc, body)
            "GET vpn/exit" -> acc.exit?.let { Reply(200, exitJson(it)) } ?: Reply(404, err("NOT_CONNECTED"))
            "GET proxy/me" -> Reply(200, proxyMe(acc))
            "POST proxy/split", "POST proxy/combine", "POST proxy/buy", "POST proxy/keys", "PATCH proxy/keys/{}",
            "POST proxy/keys/{}/rotate", "DELETE proxy/keys/{}" ->
                if (!acc.premium) Reply(403, err("PROXY_DISABLED")) else proxyMutation(acc, route, id, body)
            "GET proxy/keys/{}/hosts" -> acc.keys[id]?.let { key ->
                Reply(200, JSONObject().put("hosts", JSONArray(key.hosts.entries.sortedByDescending { it.value[0] }.map {
                    JSONObject().put("host", it.key).put("bytes", it.value[0]).put("requests", it.value[1])
                })))
            } ?: Reply(404, err("NOT_FOUND"))
            else -> Reply(404, err("NOT_FOUND"))
        }
    }

    // ---- Top-ups and plans ----

    private fun createInvoice(acc: Account, body: JSONObject, manualReference: String?): Reply {
        val currency = body.optString("currency").trim().uppercase(Locale.ROOT)
        if (currency != "USD" && currency != "SYP") return Reply(400, err("BAD_CURRENCY"))
        val amountText = body.optString("amount").trim()
        val amount = amountText.replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 }
            ?: return Reply(400, err("BAD_AMOUNT"))
        val usd = if (currency == "SYP") amount / RATE else amount
        if (usd < MIN_USD) return Reply(400, err("AMOUNT_TOO_SMALL").put("min_usd", MIN_USD))
        if (usd > MAX_USD) return Reply(400, err("AMOUNT_TOO_LARGE").put("max_usd", MAX_USD))
        val now = Instant.now()
        val invoice = Invoice(
            number = "INV-" + nextId++,
            identifier = manualReference ?: StubSignIn.randomToken(6),
            amount = amountText,
            currency = currency,
            usdCents = (usd * 100).toInt(),
            status = if (manualReference != null) "review" else "pending",
            createdAt = now,
            expiresAt = if (manualReference != null) null else now.plus(invoiceLifetime),
            deposit = manualReference?.let { "DEP-" + nextId++ }
        )
        acc.invoices[invoice.number] = invoice
        return Reply(200, if (manualReference != null) status(acc, invoice) else invoiceJson(invoice))
    }

    private fun verify(acc: Account, number: String, reference: String): Reply {
        val invoice = acc.invoices[number] ?: return Reply(404, err("INVOICE_NOT_FOUND"))
        if (reference.isEmpty()) return Reply(400, err("BAD_REF"))
        if (invoiceStatus(invoice) != "pending") return Reply(200, status(acc, invoice))
        return when (billing.claim(reference, invoice.usdCents)) {
            StubBilling.Lookup.UNPAID -> Reply(200, status(acc, invoice))
            StubBilling.Lookup.ALREADY_USED -> Reply(409, err("TRAN_ID_USED"))
            StubBilling.Lookup.AMOUNT_MISMATCH -> Reply(409, err("AMOUNT_MISMATCH"))
            StubBilling.Lookup.PAID -> {
                invoice.status = "paid"
                acc.balanceCents += invoice.usdCents
                Reply(200, status(acc, invoice))
            }
        }
    }

    private fun buyPlan(acc: Account, gb: Int): Reply {
        if (gb !in 1..MAX_BUY_GB) return Reply(400, err("BAD_INPUT"))
        if (acc.balanceCents < gb * PRICE_USD * 100) return Reply(402, err("INSUFFICIENT_BALANCE").put("me", profile(acc)))
        val now = Instant.now()
        acc.balanceCents -= gb * PRICE_USD * 100
        // A plan bought on the trial starts now; one bought on a running plan follows it.
        acc.accessUntil = maxOf(acc.accessUntil?.takeIf { acc.state == "active" } ?: now, now).plus(PLAN_LENGTH)
        acc.dataTotal += gb * PLAN_BYTES
        acc.state = "active"
        acc.premium = true
        acc.packs += Pack("PACK-" + nextId++, "plan", gb * PLAN_BYTES, (gb * PRICE_USD).toDouble(), now, acc.accessUntil!!)
        return Reply(200, JSONObject().put("me", profile(acc)))
    }

    // ---- VPN ----

    private fun vpnConfig(acc: Account, body: JSONObject): Reply {
        val mode = body.optString("mode")
        if (mode != "shamcash" && mode != "open") return Reply(400, err("BAD_INPUT"))
        if (state(acc) == "expired" || state(acc) == "data_exhausted") {
            return Reply(402, err("SUBSCRIPTION_REQUIRED").put("me", profile(acc)))
        }
        if (mode == "open" && !acc.premium) return Reply(403, err("PREMIUM_REQUIRED"))
        val regionPref = body.optString("region", "random").takeIf { pref -> REGIONS.any { it.first == pref } }
            ?: return Reply(400, err("BAD_REGION"))
        val exitMode = if (body.optString("exit_mode") == "normal") "normal" else "smart"
        val previous = acc.exit
        val exit = if (previous != null && !body.optBoolean("new_ip") && previous.getString("region_pref") == regionPref) {
            previous
        } else {
            val region = if (regionPref == "random") REGIONS.drop(1).random() else REGIONS.first { it.first == regionPref }
            JSONObject().put("region_pref", regionPref).put("region_cur", region.first).put("region_ar", region.second)
        }
        acc.exit = exit.put("mode", exitMode).put("updated_at", Instant.now().toString())
        val client = KeyPair()
        peers[client.publicKey] = acc.email
        val host = nextId++
        val config = """
            [Interface]
            PrivateKey = ${client.privateKey.toBase64()}
            Address = 10.66.${host / 250 % 250}.${host % 250 + 2}/32

            [Peer]
            PublicKey = ${serverKeys.publicKey.toBase64()}
            AllowedIPs = 0.0.0.0/0, ::/0
            Endpoint = localhost:$WG_PORT
        """.trimIndent() + "\n"
        return Reply(200, JSONObject().put("config", config).put("state", state(acc)).put("access_until", acc.accessUntil?.toString())
            .put("exit", JSONObject().put("mode", exitMode).put("region_pref", regionPref)
                .put("region_cur", exit.getString("region_cur")).put("region_ar", exit.getString("region_ar"))))
    }

    private fun exitJson(exit: JSONObject) = JSONObject()
        .put("ip", InetAddress.getLoopbackAddress().hostAddress)
        .put("country", "SY").put("country_name", "سوريا")
        .put("region", exit.getString("region_cur")).put("region_ar", exit.getString("region_ar"))
        .put("geo_region_ar", exit.getString("region_ar")).put("city", "")
        .put("exit_mode", exit.getString("mode")).put("region_pref", exit.getString("region_pref"))
        .put("updated_at", exit.getString("updated_at"))

    // ---- Proxy ----

    private fun proxyMutation(acc: Account, route: String, id: String, body: JSONObject): Reply {
        val vpnRemaining = acc.dataTotal - acc.dataUsed
        var key: ProxyKey? = null
        when (route) {
            "POST proxy/split" -> {
                val bytes = (body.optDouble("proxy_gb", 0.0) * GIB).toLong()
                if (bytes <= 0 || bytes > vpnRemaining) return Reply(400, err("BAD_SPLIT"))
                acc.dataTotal -= bytes
                acc.proxyTotal += bytes
                acc.proxySplit = true
            }
            "POST proxy/combine" -> {
                acc.dataTotal += acc.proxyTotal - acc.proxyUsed
                acc.proxyTotal = 0
                acc.proxyUsed = 0
                acc.proxySplit = false
            }
            "POST proxy/buy" -> {
                val gb = body.optInt("gb", 0)
                if (gb !in 1..MAX_BUY_GB) return Reply(400, err("BAD_GB"))
                val cents = gb * PROXY_PRICE_USD * 100
                if (acc.balanceCents < cents) return Reply(402, err("INSUFFICIENT_BALANCE").put("me", profile(acc)))
                acc.balanceCents -= cents
                if (acc.proxySplit) acc.proxyTotal += gb * GIB else acc.dataTotal += gb * GIB
                val now = Instant.now()
                acc.packs += Pack("PACK-" + nextId++, "proxy", gb * GIB, (gb * PROXY_PRICE_USD).toDouble(), now, now.plus(PLAN_LENGTH))
            }
            "POST proxy/keys" -> {
                val name = body.optString("name").trim()
                if (name.isEmpty()) return Reply(400, err("BAD_INPUT"))
                if (acc.keys.size >= acc.maxKeys) return Reply(409, err("TOO_MANY_KEYS").put("max_keys", acc.maxKeys))
                val created = ProxyKey("key-" + nextId++, name, StubSignIn.randomToken(24))
                acc.keys[created.id] = created
                return Reply(200, createdKeyJson(acc, created))
            }
            "POST proxy/keys/{}/rotate" -> {
                val rotated = acc.keys[id] ?: return Reply(404, err("NOT_FOUND"))
                body.optString("name").trim().takeIf { it.isNotEmpty() }?.let { rotated.name = it }
                rotated.secret = StubSignIn.randomToken(24)
                return Reply(200, createdKeyJson(acc, rotated))
            }
            "PATCH proxy/keys/{}" -> {
                key = acc.keys[id] ?: return Reply(404, err("NOT_FOUND"))
                val name = body.optString("name").trim()
                val region = body.optString("region", "random")
                val maxConc = body.optInt("max_conc", -1)
                val list = body.optJSONArray("whitelist") ?: JSONArray()
                val whitelist = (0 until list.length()).map { list.getString(it).trim() }
                if (name.isEmpty()) return Reply(400, err("BAD_INPUT"))
                if (REGIONS.none { it.first == region }) return Reply(400, err("BAD_REGION"))
                if (maxConc !in 1..MAX_CONC) return Reply(400, err("BAD_CONC"))
                if (whitelist.any { !IP_PATTERN.matches(it) }) return Reply(400, err("BAD_WHITELIST"))
                key.name = name
                key.region = region
                key.maxConc = maxConc
                key.whitelist = whitelist
            }
            "DELETE proxy/keys/{}" -> acc.keys.remove(id) ?: return Reply(404, err("NOT_FOUND"))
        }
        return Reply(200, JSONObject().put("proxy_me", proxyMe(acc)).put("me", profile(acc)).put("key", key?.let { keyJson(acc, it) }))
    }

    private fun proxyMe(acc: Account): JSONObject = JSONObject()
        .put("enabled", acc.premium)
        .put("mode", if (acc.proxySplit) "split" else "combined")
        .put("remaining_bytes", proxyRemaining(acc))
        .put("vpn_remaining_bytes", acc.dataTotal - acc.dataUsed)
        .put("total_bytes", if (acc.proxySplit) acc.proxyTotal else acc.dataTotal)
        .put("used_bytes", if (acc.proxySplit) acc.proxyUsed else acc.dataUsed)
        .put("price_usd", PROXY_PRICE_USD)
        .put("balance_usd", usd(acc.balanceCents))
        .put("balance_cents", acc.balanceCents)
        .put("max_buy_gb", MAX_BUY_GB)
        .put("endpoint", JSONObject().put("host", "localhost").put("tls_port", port))
        .put("keys", JSONArray(acc.keys.values.map { keyJson(acc, it) }))
        .put("regions", regionsJson())
        .put("daily", JSONArray(acc.proxyDaily.map { (day, bytes) -> JSONObject().put("day", day).put("bytes", bytes) }))
        .put("limits", JSONObject().put("max_keys", acc.maxKeys).put("max_conc", MAX_CONC).put("ports", JSONArray(listOf(80, 443))))
        .put("me", profile(acc))

    /** A key is active while the gateway takes it: the plan runs and proxy data is left. */
    private fun keyJson(acc: Account, key: ProxyKey) = JSONObject()
        .put("id", key.id).put("name", key.name).put("region", key.region).put("max_conc", key.maxConc)
        .put("whitelist", JSONArray(key.whitelist)).put("active", state(acc) != "expired" && proxyRemaining(acc) > 0)
        .put("last_used_at", key.lastUsedAt?.toString())
        .put("used_bytes", key.hosts.values.sumOf { it[0] })

    private fun createdKeyJson(acc: Account, key: ProxyKey) = JSONObject()
        .put("id", key.id).put("name", key.name).put("secret", key.secret)
        .put("key", keyJson(acc, key)).put("proxy_me", proxyMe(acc)).put("me", profile(acc))

    // ---- JSON ----

    private fun profile(acc: Account): JSONObject = JSONObject()
        .put("email", acc.email)
        .put("name", acc.email.substringBefore('@'))
        .put("state", state(acc))
        .put("access_until", acc.accessUntil?.toString())
        .put("balance_usd", usd(acc.balanceCents))
        .put("balance_cents", acc.balanceCents)
        .put("can_buy", acc.balanceCents >= PRICE_USD * 100)
        .put("price_usd", PRICE_USD)
        .put("rate", RATE)
        .put("price_syp", PRICE_USD * RATE)
        .put("plan_name", when (acc.state) { "active" -> "monthly"; "trial" -> "trial"; else -> "none" })
        .put("plan_data_bytes", PLAN_BYTES)
        .put("trial_data_bytes", TRIAL_BYTES)
        .put("data_total_bytes", acc.dataTotal)
        .put("data_remaining_bytes", (acc.dataTotal - acc.dataUsed).coerceAtLeast(0))
        .put("data_used_bytes", acc.dataUsed)
        .put("data_used_total_bytes", acc.dataUsed + acc.proxyUsed)
        .put("active_packs", packsJson(acc).count { it.getString("status") == "active" })
        .put("max_buy_gb", MAX_BUY_GB)
        .put("open_mode_allowed", acc.premium)
        .put("premium", acc.premium)

    private fun withMe(acc: Account, json: JSONObject) = json.put("me", profile(acc))

    private fun invoiceStatus(invoice: Invoice): String =
        if (invoice.status == "pending" && invoice.expiresAt?.isBefore(Instant.now()) == true) "expired" else invoice.status

    private fun invoiceJson(invoice: Invoice) = JSONObject()
        .put("invoice_number", invoice.number).put("identifier", invoice.identifier)
        .put("amount", invoice.amount).put("currency", invoice.currency).put("usd_cents", invoice.usdCents)
        .put("status", invoiceStatus(invoice)).put("expires_at", invoice.expiresAt?.toString())
        .put("activated", invoice.status == "paid").put("purpose", "topup")

    private fun status(acc: Account, invoice: Invoice) = withMe(acc, JSONObject()
        .put("invoice", invoiceJson(invoice))
        .put("manual", invoice.deposit != null)
        .put("deposit", invoice.deposit?.let {
            JSONObject().put("id", it).put("status", invoice.status).put("usd_cents", invoice.usdCents)
                .put("currency", invoice.currency).put("amount", invoice.amount)
        }))

    private fun topUpJson(invoice: Invoice) = JSONObject()
        .put("invoice_number", invoice.number).put("currency", invoice.currency).put("amount", invoice.amount)
        .put("usd_cents", invoice.usdCents).put("status", invoiceStatus(invoice))
        .put("created_at", invoice.createdAt.toString()).put("manual", invoice.deposit != null)

    /** The account's packs, each with its part of the data used of them all (VPN and proxy), oldest first. */
    private fun packsJson(acc: Account): List<JSONObject> {
        var used = acc.packs.sumOf { it.bytes } - (acc.dataTotal - acc.dataUsed) - (acc.proxyTotal - acc.proxyUsed)
        return acc.packs.map { pack ->
            val packUsed = used.coerceIn(0, pack.bytes)
            used -= packUsed
            packJson(pack, packUsed)
        }
    }

    private fun packJson(pack: Pack, used: Long) = JSONObject()
        .put("id", pack.id).put("kind", pack.kind).put("total_bytes", pack.bytes).put("used_bytes", used)
        .put("remaining_bytes", pack.bytes - used).put("price_usd", pack.priceUsd)
        .put("purchased_at", pack.purchasedAt.toString()).put("expires_at", pack.expiresAt.toString())
        .put("status", if (!pack.expiresAt.isAfter(Instant.now())) "expired" else if (used == pack.bytes) "exhausted" else "active")

    private fun regionsJson() = JSONArray(REGIONS.map { JSONObject().put("key", it.first).put("name_ar", it.second) })

    private fun err(code: String) = JSONObject().put("error", code)

    private fun usd(cents: Int) = String.format(Locale.US, "%.2f", cents / 100.0)

    companion object {
        const val UPDATE_URL = "https://localhost:8443/app/download"
        private const val LATEST_VERSION_CODE = 7
        private const val WALLET_ADDRESS = "stub-wallet-0001"
        private const val RATE = 147
        private const val PRICE_USD = 4
        private const val PROXY_PRICE_USD = 1
        private const val MIN_USD = 1.0
        private const val MAX_USD = 200.0
        private const val MAX_BUY_GB = 100
        private const val MAX_KEYS = 10
        private const val MAX_CONC = 100
        private const val WG_PORT = 51820
        private const val GIB = 1_073_741_824L
        private const val PLAN_BYTES = GIB
        private const val TRIAL_BYTES = 5_242_880L
        private val PLAN_LENGTH: Duration = Duration.ofDays(30)
        private val IP_PATTERN = Regex("^[0-9A-Fa-f:.]+(/\\d{1,3})?$")
        private val REGIONS = listOf(
            "random" to "عشوائي", "damascus" to "دمشق", "aleppo" to "حلب", "homs" to "حمص", "latakia" to "اللاذقية"
        )

        private val gateways = ConcurrentHashMap<Key, StubServer>()

        /** The running stand-in whose VPN gateway has the public key [key], the peer a tunnel's config names. */
        fun gateway(key: Key): StubServer? = gateways[key]

        /** Runs the stand-in as its own process until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            StubServer(args.firstOrNull()?.toInt() ?: 8443).start()
        }
    }
}
