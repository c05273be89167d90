/*
 * Identifies which operation a snackbar's retry should run again.
 */
package com.example.ui

enum class RetryAction {
    REFRESH_ME,
    CONNECT_VPN,
    LOAD_TOPUP_INFO,
    CREATE_INVOICE,
    VERIFY_PAYMENT,
    SUBMIT_MANUAL_DEPOSIT,
    BUY_SUBSCRIPTION,
    LOAD_HISTORY
}
