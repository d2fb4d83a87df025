package com.velnotix.wms.di

import com.google.gson.Gson
import com.velnotix.wms.data.DeviceTokenStore
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import de.velnotix.shared.wawi.WaWiApiService
import de.velnotix.shared.wawi.WaWiRefreshTokenRequest
import de.velnotix.shared.wawi.WaWiRefreshTokenResponse
import de.velnotix.shared.wawi.WaWiTokenManager
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The WaWi client. Every request carries the access token and the device token of the logged-in
 * user's tenant; a 401 is answered by one refresh through the refresh token, and when that is not
 * possible the app is sent back to login ([WaWiTokenManager.emitAuthFailed]).
 */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /** The backend's `/api/` root; the system property points it at another server (e.g. the stand-in). */
    fun baseUrl(): String = System.getProperty("wawi.baseUrl", "http://localhost:18086/api/")

    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()

    @Provides
    @Singleton
    fun provideOkHttpClient(tokenManager: WaWiTokenManager, deviceTokenStore: DeviceTokenStore): OkHttpClient {
        val plain = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        val refresh = Authenticator { _, response ->
            val path = response.request.url.encodedPath
            if (path.contains("/public/")) return@Authenticator null
            // The retried request was refused as well: give up instead of looping.
            if (response.priorResponse != null) {
                tokenManager.emitAuthFailed()
                return@Authenticator null
            }
            synchronized(this) {
                val sent = response.request.header("Authorization")?.removePrefix("Bearer ")
                val current = tokenManager.getAccessToken()
                val fresh = if (current != null && current != sent) current else refreshAccessToken(plain, tokenManager)
                if (fresh == null) {
                    tokenManager.emitAuthFailed()
                    null
                } else {
                    response.request.newBuilder().header("Authorization", "Bearer $fresh").build()
                }
            }
        }
        return plain.newBuilder()
            .addInterceptor { chain ->
                val builder = chain.request().newBuilder()
                tokenManager.getAccessToken()?.let { builder.header("Authorization", "Bearer $it") }
                tokenManager.getCachedUser()?.tenantId
                    ?.let { deviceTokenStore.getToken(it) }
                    ?.let { builder.header("X-Device-Token", it) }
                chain.proceed(builder.build())
            }
            .authenticator(refresh)
            .build()
    }

    /** Calls `public/auth/refresh` with the stored refresh token; the new access token, or null. */
    private fun refreshAccessToken(client: OkHttpClient, tokenManager: WaWiTokenManager): String? {
        if (!tokenManager.hasValidRefreshToken()) return null
        val refreshToken = tokenManager.getRefreshToken() ?: return null
        val gson = Gson()
        val request = Request.Builder()
            .url(baseUrl() + "public/auth/refresh")
            .post(gson.toJson(WaWiRefreshTokenRequest(refreshToken)).toRequestBody("application/json".toMediaType()))
            .build()
        return try {
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = gson.fromJson(resp.body?.string(), WaWiRefreshTokenResponse::class.java)
                val access = body?.accessToken?.takeIf { body.success } ?: return null
                val expiresIn = body.expiresIn ?: 3600L
                val newRefresh = body.refreshToken
                if (newRefresh != null) tokenManager.saveTokens(access, newRefresh, expiresIn)
                else tokenManager.updateAccessToken(access, expiresIn)
                access
            }
        } catch (e: java.io.IOException) {
            null
        }
    }

    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient, gson: Gson): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

    @Provides
    @Singleton
    fun provideWaWiApiService(retrofit: Retrofit): WaWiApiService = retrofit.create(WaWiApiService::class.java)
}
