/*
 * Adds a bearer token (when one exists), the device id and a JSON Accept header to every request,
 * and logs one line for the request and one for the response. On a 401 from a /users/me path it
 * clears the stored token. It reads and clears the same TokenManager that ApiClient gives it.
 */
package com.dorleto.app.core.network

import com.dorleto.app.core.auth.TokenManager
import com.dorleto.app.core.logging.StrangleLogger
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val tokenManager: TokenManager) : Interceptor {
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        
        // 添加认证头
        val requestBuilder = originalRequest.newBuilder()
        
        // 添加 Bearer Token
        val token = tokenManager.getAuthToken()
        // A null or empty token sends no Authorization header. header() replaces any existing
        // value instead of adding a second one.
        if (!token.isNullOrEmpty()) {
            requestBuilder.header("Authorization", "Bearer $token")
        }
        
        // 添加设备 ID
        val deviceId = tokenManager.getOrCreateDeviceId()
        requestBuilder.header("X-Device-Id", deviceId)
        
        // 添加其他头
        requestBuilder.header("Accept", "application/json")
        
        val request = requestBuilder.build()
        
        // 打印请求日志
        StrangleLogger.d("STRANGLE_API", "--> ${request.method} ${request.url}")
        
        val response = chain.proceed(request)
        
        // 打印响应日志
        StrangleLogger.d("STRANGLE_API", "<-- ${response.code} ${request.url}")
        
        // 处理 401 - 只清除本地token
        if (response.code == 401) {
            // encodedPath leaves out the query string, so only the path is matched. A 401 from any
            // other endpoint keeps the token, and every response is returned to the caller
            // unchanged.
            val url = request.url.encodedPath
            // 只有 /users/me 返回401时才清除token
            if (url.contains("/users/me")) {
                StrangleLogger.w("STRANGLE_AUTH", "Session expired on /users/me, clearing local token")
                tokenManager.clearAuthToken()
            }
        }
        
        return response
    }
}
