/*
 * Builds one process-wide HTTP stack: a lazily created OkHttp client that carries the auth
 * interceptor and basic logging, and a Retrofit service that is rebuilt whenever the configured
 * base URL changes. Callers get the instance through getInstance and read service on each use. A
 * change to ApiConfig.httpBaseUrl therefore takes effect on the next access, while the same OkHttp
 * client is kept.
 */
package com.dorleto.app.core.network

import android.content.Context
import com.dorleto.app.core.auth.TokenManager
import com.dorleto.app.core.config.ApiConfig
import com.dorleto.app.data.remote.StrangleApiService
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient private constructor(context: Context) {
    
    /**
     * Built from the application context that getInstance passes in, so this field does not hold
     * on to an activity.
     */
    private val tokenManager = TokenManager.getInstance(context)
    
    // 延迟初始化 OkHttpClient
    val okHttpClient: OkHttpClient by lazy {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        
        // The auth interceptor is added before the logging interceptor, so the logger receives the
        // request after the auth and device headers have been set.
        OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(tokenManager))
            .addInterceptor(loggingInterceptor)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }
    
    private var retrofit: Retrofit? = null
    private var apiService: StrangleApiService? = null
    private var currentBaseUrl: String = ""
    
    val service: StrangleApiService get() {
        val baseUrl = ApiConfig.httpBaseUrl
        // Example: if httpBaseUrl switches to another host, it no longer equals currentBaseUrl and
        // a new Retrofit and service are built on the shared client. An unchanged URL returns the
        // cached service.
        if (apiService == null || currentBaseUrl != baseUrl) {
            currentBaseUrl = baseUrl
            retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            apiService = retrofit!!.create(StrangleApiService::class.java)
        }
        return apiService!!
    }
    
    companion object {
        @Volatile
        private var instance: ApiClient? = null
        
        fun getInstance(context: Context): ApiClient {
            // The volatile read skips locking once an instance exists. The second check inside
            // synchronized stops two racing threads from each creating an ApiClient.
            return instance ?: synchronized(this) {
                instance ?: ApiClient(context.applicationContext).also { instance = it }
            }
        }
    }
}
