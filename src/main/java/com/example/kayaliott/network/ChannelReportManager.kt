/*
 * Builds a JSON report from the stored sign-in, the channel and the tracker's last published
 * metrics. It posts the report to /api/v1/reports on the API port and maps the HTTP outcome to a
 * ReportResult. A per-user counter in "report_counts" preferences, keyed by user and hour number,
 * is checked before sending. The counter rises only after a 2xx answer, so refused or failed
 * reports don't use up the allowance.
 */
package com.example.kayaliott.network

import android.content.Context
import android.os.Build
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.managers.RouteManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * Sends problem reports to the API server with the stored credentials, and keeps each user to
 * MAX_REPORTS_PER_HOUR accepted reports in a clock hour.
 */
class ChannelReportManager(context: Context) {
    private val authPrefs = context.getSharedPreferences("iptv_auth", Context.MODE_PRIVATE)
    private val sentPrefs = context.getSharedPreferences("report_counts", Context.MODE_PRIVATE)
    private val routeManager = RouteManager(context)
    private val client = OkHttpClient()
    private val gson = Gson()

    /**
     * Hours are counted from the epoch, so at 7,200,000 ms the key for "viewer" is "viewer@2".
     * Each new hour starts a new key at 0, so the limit resets on the whole hour, not an hour
     * after the first report.
     */
    private fun hourKey(username: String) = "$username@${System.currentTimeMillis() / 3_600_000}"

    fun getRemainingReportsThisHour(username: String) =
        (MAX_REPORTS_PER_HOUR - sentPrefs.getInt(hourKey(username), 0)).coerceAtLeast(0)

    suspend fun submitReport(
        reportType: ReportType,
        channelId: Int,
        channelTitle: String,
        analyticsTracker: UnifiedAnalyticsTracker?,
        additionalData: Map<String, Any>?,
        channelType: String,
        workingUrl: String?
    ): ReportResult {
        // The username is empty when none is stored, so all reports without a stored user share
        // one counter.
        val username = authPrefs.getString("username", null).orEmpty()
        if (getRemainingReportsThisHour(username) == 0) {
            return ReportResult.RateLimited("You can send $MAX_REPORTS_PER_HOUR reports an hour. Please try again later.")
        }
        val report = mapOf(
            "username" to username,
            "password" to authPrefs.getString("password", null),
            "report_type" to reportType.name,
            "channel_id" to channelId,
            "channel_title" to channelTitle,
            "channel_type" to channelType,
            "working_url" to workingUrl,
            "additional_data" to additionalData,
            "session_id" to analyticsTracker?.sessionId,
            "metrics" to analyticsTracker?.currentMetrics?.value,
            "device_model" to Build.MODEL,
            "timestamp" to System.currentTimeMillis()
        )
        val request = Request.Builder()
            .url("${routeManager.apiBaseUrl}/api/v1/reports")
            .post(gson.toJson(report).toRequestBody("application/json".toMediaType()))
            .build()
        // The request is built on the caller's thread, and only the blocking execute runs on
        // Dispatchers.IO.
        return withContext(Dispatchers.IO) {
            try {
                client.newCall(request).execute().use { response ->
                    val message = runCatching {
                        // This is the server's "message" string when the body is a JSON object
                        // that holds one. Anything else yields null, and the default text below is
                        // used.
                        JsonParser.parseString(response.body!!.string()).asJsonObject["message"].asString
                    }.getOrNull()
                    when (response.code) {
                        in 200..299 -> {
                            val key = hourKey(username)
                            // The count is raised only here, after a 2xx answer, by reading the
                            // current count and writing it plus one.
                            sentPrefs.edit().putInt(key, sentPrefs.getInt(key, 0) + 1).apply()
                            ReportResult.Success(message ?: "Your report was sent.")
                        }
                        401, 403 -> ReportResult.AuthError(message ?: "Please sign in again.")
                        429 -> ReportResult.RateLimited(message ?: "Too many reports. Please try again later.")
                        else -> ReportResult.ServerError("The server could not take the report (HTTP ${response.code}).")
                    }
                }
            } catch (e: IOException) {
                // Only IOException maps here, which covers unreachable hosts and calls that time
                // out.
                ReportResult.NetworkError("Could not reach the server. Check your connection and try again.")
            }
        }
    }

    companion object {
        const val MAX_REPORTS_PER_HOUR = 3
    }
}
