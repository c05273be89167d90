/*
 * OkHttp interceptor that refuses any request whose URL is not HTTPS.
 */
package com.example.data

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class HttpsOnlyInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        if (!req.url.isHttps) {
            // As an IOException, the refusal surfaces like any network failure.
            throw IOException("HTTPS is strictly required")
        }
        return chain.proceed(req)
    }
}
