/*
 * Lists the two actions a proxy API click can lead to.
 */
package com.example.ui.screens

enum class ProxyApiClickAction {
    OPEN_PROXY_API_SCREEN,
    NAVIGATE_TO_SUBSCRIPTION_TAB,
}
