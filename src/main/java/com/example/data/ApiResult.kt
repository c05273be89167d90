/*
 * Models every outcome of an API call as a sealed set of cases, so callers can branch
 * exhaustively; only Success carries data, and the other cases use Nothing so they fit any
 * ApiResult<T>.
 */
package com.example.data

/**
 * Outcome of an API call.
 */
sealed interface ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>
    data class NeedsSubscription(
        val details: UserProfile?,
        val errorCode: String = "SUBSCRIPTION_REQUIRED"
    ) : ApiResult<Nothing>
    data object Unauthorized : ApiResult<Nothing>
    data object NoInternet : ApiResult<Nothing>
    data class ServerError(
        val errorCode: String? = null,
        val httpCode: Int? = null,
        val minUsd: Double? = null,
        val maxUsd: Double? = null,
        val updateUrl: String? = null,
        val maxKeys: Int? = null
    ) : ApiResult<Nothing> {
        val isBanned: Boolean get() = errorCode.equals("BANNED", true)
        /**
         * True on HTTP 426 even when no error code is present.
         */
        val isUpgradeRequired: Boolean get() = httpCode == 426 || errorCode.equals("UPGRADE_REQUIRED", true)
        /**
         * Either code counts; matching ignores case, and a null code gives false.
         */
        val isProRequired: Boolean get() = errorCode.equals("PRO_REQUIRED", true) || errorCode.equals("PREMIUM_REQUIRED", true)
    }
}
