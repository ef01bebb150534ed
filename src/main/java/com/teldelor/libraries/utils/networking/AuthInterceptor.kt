package com.teldelor.libraries.utils.networking

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the Base64 credentials as Basic authorization on every request. Null sends no header.
 */
class AuthInterceptor(private val b64Cred: String?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(
            b64Cred?.let { request.newBuilder().header("Authorization", "Basic $it").build() } ?: request
        )
    }
}
