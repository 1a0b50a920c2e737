/*
 * Hosts an ExoPlayer in a SurfaceView and ties its lifetime to the composition. The player and its
 * tracker are remembered once, the tracker goes up through onTrackerCreated, and the player is
 * released on dispose. A LaunchedEffect keyed on the tracker runs the heartbeat loop, and its
 * finally sends the closing heartbeat when leaving the composition cancels it. The caller owns
 * overlay visibility, and a tap only reports the wanted value.
 */
package com.example.kayaliott.ui.screens

import android.view.SurfaceView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.example.kayaliott.analytics.HeartbeatManager
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.analytics.sendHeartbeatRequest
import kotlinx.coroutines.delay

/**
 * At this interval, a session left after 75 s sends start, periodic heartbeats at 30 s and 60 s,
 * then stop.
 */
private const val HEARTBEAT_INTERVAL_MS = 30_000L

/**
 * Plays [streamUrl] and sends the session's analytics heartbeats while it shows: one at the
 * start, one every HEARTBEAT_INTERVAL_MS and one at the end. A tap on the video shows or hides the
 * overlay, which holds the back control and the title.
 */
@Composable
fun VideoPlayerScreen(
    streamUrl: String,
    title: String,
    streamId: Int,
    streamType: String,
    seriesId: Int,
    showOverlay: Boolean,
    onOverlayToggle: (Boolean) -> Unit,
    showQuickNavigator: Boolean,
    showEpisodeInfo: Boolean,
    onBackClick: () -> Unit,
    onTrackerCreated: (UnifiedAnalyticsTracker) -> Unit
) {
    val context = LocalContext.current
    // remember has no keys, so the player, with the streamUrl it first saw, is built once each
    // time this screen enters the composition.
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(streamUrl))
            prepare()
            playWhenReady = true
        }
    }
    // The tracker takes seriesId as its channelId and the stream id, as text, as its contentId.
    val tracker = remember { UnifiedAnalyticsTracker(player, seriesId, streamType, streamId.toString()) }
    DisposableEffect(player) {
        // Releasing here keeps the player from outliving the screen.
        onDispose { player.release() }
    }
    LaunchedEffect(tracker) {
        onTrackerCreated(tracker)
        val manager = HeartbeatManager(context)
        sendHeartbeatRequest(manager, tracker, "start")
        try {
            while (true) {
                // Cancellation surfaces at delay, throwing out of the loop into finally.
                delay(HEARTBEAT_INTERVAL_MS)
                sendHeartbeatRequest(manager, tracker, "periodic")
            }
        } finally {
            sendHeartbeatRequest(manager, tracker, "stop")
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                onOverlayToggle(!showOverlay)
            }
    ) {
        // The factory runs once and hands the player its surface when the view is created.
        AndroidView(factory = { SurfaceView(it).also(player::setVideoSurfaceView) }, modifier = Modifier.fillMaxSize())
        if (showOverlay) {
            // The navigator panel covers the left side while it is open.
            Row(
                modifier = Modifier
                    .align(if (showQuickNavigator) Alignment.BottomEnd else Alignment.BottomStart)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBackClick) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = RoyalGold)
                }
                Column {
                    Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    if (showEpisodeInfo) {
                        // For example, this reads "Episode 1102 · Series 1".
                        Text("Episode $streamId \u00b7 Series $seriesId", color = Color.LightGray, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
