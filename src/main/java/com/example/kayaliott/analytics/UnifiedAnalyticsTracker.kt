/*
 * Listens to an ExoPlayer's analytics events and turns them into PlaybackMetrics snapshots. The
 * event handlers only raise private counters. The shared StateFlow changes only when
 * updateMetrics() takes a new snapshot, so a reader such as a report sees the values as of the
 * last update, or as of construction.
 */
package com.example.kayaliott.analytics

import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.UUID

/** One session's playback as of the last updateMetrics(). Times in ms. */
data class PlaybackMetrics(
    val channelId: Int,
    val contentType: String,
    val contentId: String,
    val sessionDuration: Long,
    val currentPositionMs: Long,
    val bytesDownloaded: Long,
    val currentSpeedKbps: Long,
    val avgSpeedKbps: Long,
    val bufferingEvents: Int,
    val currentResolution: String,
    val experienceScore: Int
)

/**
 * Follows one playback session of [player]: what it loads, how often it buffers and what it shows.
 */
class UnifiedAnalyticsTracker(
    private val player: ExoPlayer,
    private val channelId: Int,
    private val contentType: String,
    private val contentId: String
) : AnalyticsListener {
    /**
     * Each tracker gets a fresh random id, and reports send it as session_id so sessions can be
     * told apart.
     */
    val sessionId = UUID.randomUUID().toString()
    private val startedAt = SystemClock.elapsedRealtime()
    private var bytesDownloaded = 0L
    private var loadTimeMs = 0L
    private var currentSpeedKbps = 0L
    private var bufferingEvents = 0
    /**
     * This must stay below startedAt and the counters. Property initializers run top to bottom, so
     * the first snapshot reads them already set. Placed above startedAt, it would read 0 there and
     * report the whole uptime as the session duration.
     */
    private val metrics = MutableStateFlow(snapshot())
    val currentMetrics: StateFlow<PlaybackMetrics> = metrics

    init {
        player.addAnalyticsListener(this)
    }

    /**
     * Bytes and load time are summed over every completed load, while currentSpeedKbps holds only
     * the latest load's rate.
     */
    override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        bytesDownloaded += loadEventInfo.bytesLoaded
        loadTimeMs += loadEventInfo.loadDurationMs
        currentSpeedKbps = kbps(loadEventInfo.bytesLoaded, loadEventInfo.loadDurationMs)
    }

    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
        // Each change into STATE_BUFFERING counts once, however long the stall lasts.
        if (state == Player.STATE_BUFFERING) bufferingEvents++
    }

    /** Reads the player; call on its thread. */
    fun updateMetrics() {
        metrics.value = snapshot()
    }

    private fun snapshot(): PlaybackMetrics {
        val size = player.videoSize
        // currentResolution reads "unknown" while the width is 0. The score drops to 70 after
        // three buffering events and stays at 0 from ten events on.
        return PlaybackMetrics(
            channelId = channelId,
            contentType = contentType,
            contentId = contentId,
            sessionDuration = SystemClock.elapsedRealtime() - startedAt,
            currentPositionMs = player.currentPosition,
            bytesDownloaded = bytesDownloaded,
            currentSpeedKbps = currentSpeedKbps,
            avgSpeedKbps = kbps(bytesDownloaded, loadTimeMs),
            bufferingEvents = bufferingEvents,
            currentResolution = if (size.width > 0) "${size.width}x${size.height}" else "unknown",
            // Each buffering event costs 10 points of 100.
            experienceScore = (100 - 10 * bufferingEvents).coerceAtLeast(0)
        )
    }

    /**
     * Bytes times 8 over milliseconds gives bits per millisecond, which equals kilobits per
     * second. For example, 500,000 bytes in 400 ms give 4,000,000 / 400 = 10,000 kbps. A zero time
     * gives 0 instead of a division by zero.
     */
    private fun kbps(bytes: Long, ms: Long) = if (ms > 0) bytes * 8 / ms else 0L
}
