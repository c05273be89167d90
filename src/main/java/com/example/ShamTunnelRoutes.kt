/*
 * Holds the string keys used as navigation destinations, sixteen distinct lowercase snake_case
 * route names.
 */
package com.example

/** Navigation route strings. */
object ShamTunnelRoutes {
    const val ROUTE_LOGIN = "login"
    const val ROUTE_HOME = "home"
    const val ROUTE_SETTINGS = "settings"
    const val ROUTE_CONNECTION_LOG = "connection_log"
    const val ROUTE_ACCOUNT = "account"
    /**
     * ROUTE_SUBSCRIBE and ROUTE_SUBSCRIPTION further down are separate routes with different
     * strings.
     */
    const val ROUTE_SUBSCRIBE = "subscribe"
    const val ROUTE_INVOICE = "invoice"
    const val ROUTE_DEPOSIT = "deposit"
    const val ROUTE_TRANSACTIONS = "transactions"
    const val ROUTE_ABOUT = "about"
    const val ROUTE_PACKS_AND_USAGE = "packs_and_usage"
    const val ROUTE_SUBSCRIPTION = "subscription"
    const val ROUTE_PROXY_API = "proxy_api"
    /**
     * This is its own route string, not a nested path under proxy_api.
     */
    const val ROUTE_PROXY_API_DOCS = "proxy_api_docs"
    const val ROUTE_UPGRADE_REQUIRED = "upgrade_required"
    const val ROUTE_BANNED = "banned"
}
