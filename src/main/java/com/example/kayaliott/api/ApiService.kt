/*
 * Username and password are read from preferences again on each call, so a new sign-in applies to
 * the next URL built.
 */
package com.example.kayaliott.api

import android.content.Context
import com.example.kayaliott.config.ServerConfig
import com.example.kayaliott.managers.RouteManager

/**
 * The signed-in account ("iptv_auth" preferences) and the stream URLs made from it.
 */
class ApiService(context: Context) {
    private val authPrefs = context.getSharedPreferences("iptv_auth", Context.MODE_PRIVATE)
    private val routeManager = RouteManager(context)

    fun getUsername(): String? = authPrefs.getString("username", null)

    /** The episode's HLS playlist on the streaming server. */
    fun getEpisodeHlsUrl(episodeId: String): String {
        val password = authPrefs.getString("password", null)
        // For user "viewer", password "secret" and episode "1102", the path after the base URL is
        // /series/viewer/secret/1102.m3u8.
        return "${routeManager.baseUrl(ServerConfig.STREAMING_PORT)}/series/${getUsername()}/$password/$episodeId.m3u8"
    }
}
