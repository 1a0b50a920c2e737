/*
 * Builds a JSON heartbeat from the tracker's freshly refreshed metrics, the current live server
 * and the credentials stored in shared preferences, then posts it asynchronously to the analytics
 * heartbeat route. The manager supplies everything outside the metrics: context, Gson, route
 * manager, HTTP client, network type and server manager. If either credential is missing, it logs
 * a warning and sends nothing. Any exception raised while building or enqueueing is logged here
 * rather than thrown, and the response is handled later by HeartbeatCallback.
 */
package com.example.kayaliott.analytics

import android.content.Context
import android.os.Build
import android.util.Log

import com.example.kayaliott.config.ServerConfig

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends heartbeat request to analytics server.
 * Constructs the heartbeat payload with all required fields and sends it asynchronously.
 */
fun sendHeartbeatRequest(manager: HeartbeatManager, tracker: UnifiedAnalyticsTracker, heartbeatType: String) {
    // This catch covers only the synchronous work; failures after the call is enqueued reach the
    // callback instead.
    try {
        // Update metrics first so the snapshot below is current
        tracker.updateMetrics()

        // The snapshot is read once, so every payload field and the debug log describe the same
        // metrics state.
        val metrics = tracker.currentMetrics.value
        val globalServerManager = manager.globalServerManager
        // This may be null, in which case each server field falls back to a placeholder, the port
        // to STREAMING_PORT and the ping to 0.
        val currentServer = globalServerManager.getCurrentLiveServer()

        // Get username and password separately
        val authPrefs = manager.context.getSharedPreferences("iptv_auth", Context.MODE_PRIVATE)
        // The null default makes a missing key read as null, which the check below rejects.
        val username = authPrefs.getString("username", null)
        val password = authPrefs.getString("password", null)

        // isNullOrEmpty treats an absent value and an empty string the same, so both skip the
        // heartbeat with no retry here.
        if (username.isNullOrEmpty() || password.isNullOrEmpty()) {
            Log.w("HeartbeatManager", "No credentials available for heartbeat")
            return
        }

        // Build heartbeat JSON
        val heartbeatData = mapOf(
            "session_id" to tracker.sessionId,
            "username" to username,
            "password" to password,
            "timestamp" to System.currentTimeMillis(),
            "app_version" to "1.16.19",
            "player_version" to "AndroidXMedia3/1.2.1",
            "channel_id" to metrics.channelId,
            "content" to mapOf(
                "type" to metrics.contentType,
                "id" to metrics.contentId
            ),
            "server" to mapOf(
                "name" to (currentServer?.serverName ?: "Unknown"),
                "server_id" to (currentServer?.serverId ?: "unknown"),
                "base_url" to (currentServer?.baseUrl ?: "unknown"),
                "port" to (currentServer?.port ?: ServerConfig.STREAMING_PORT),
                "ping_ms" to (currentServer?.latencyMs ?: 0),
                "selection_mode" to (if (globalServerManager.getManualSelection() != null) "manual" else "auto")
            ),
            "metrics" to mapOf(
                "duration_seconds" to (metrics.sessionDuration / 1000),
                "current_position_seconds" to (metrics.currentPositionMs / 1000),
                "bytes_downloaded" to metrics.bytesDownloaded,
                "current_speed_kbps" to metrics.currentSpeedKbps,
                "avg_speed_kbps" to metrics.avgSpeedKbps,
                "buffering_events" to metrics.bufferingEvents,
                "current_resolution" to metrics.currentResolution
            ),
            "device" to mapOf(
                "model" to Build.MODEL,
                "network_type" to manager.networkType
            ),
            "experience_score" to metrics.experienceScore,
            "heartbeat_type" to heartbeatType
        )

        val json = manager.gson.toJson(heartbeatData)
        val requestBody = json.toRequestBody("application/json".toMediaType())

        // apiBaseUrl is read on every send, so a route change applies to the next heartbeat, and a
        // trailing slash on it would double the separator.
        val primaryUrl = "${manager.routeManager.apiBaseUrl}/api/v1/analytics/heartbeat"

        // Debug: Log heartbeat request details
        Log.d("HeartbeatManager", "Sending $heartbeatType heartbeat to $primaryUrl")
        // The duration is divided by 1000 exactly as duration_seconds is in the payload, so the
        // log matches what was sent.
        Log.d("HeartbeatManager", "Session: ${tracker.sessionId}, Duration: ${metrics.sessionDuration / 1000}s")

        val request = Request.Builder()
            .url(primaryUrl)
            .post(requestBody)
            .build()

        // enqueue returns at once, and OkHttp runs the request on its own thread before invoking
        // HeartbeatCallback.
        manager.client.newCall(request).enqueue(HeartbeatCallback(manager))

    } catch (e: Exception) {
        Log.e("HeartbeatManager", "Failed to send heartbeat", e)
    }
}
