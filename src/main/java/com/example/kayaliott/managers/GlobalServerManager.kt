/*
 * Describes the route in use as a LiveServer, with a latency measured off the calling thread.
 * getCurrentLiveServer starts at most one measuring thread at a time per instance, guarded by an
 * AtomicBoolean. It returns at once with whatever latency the last finished measurement wrote to
 * the volatile field, so the first call sees null. The health check goes to the API port of the
 * same route.
 */
package com.example.kayaliott.managers

import android.content.Context
import com.example.kayaliott.config.ServerConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** A streaming server and its last measured latency, null until a health check has answered. */
data class LiveServer(
    val serverName: String,
    val serverId: String,
    val baseUrl: String,
    val port: Int,
    val latencyMs: Long?
)

/**
 * The streaming server of the route in use. Each call starts a new latency measurement in the
 * background, so callers on the main thread get the last one at once.
 */
class GlobalServerManager(context: Context) {
    private val routeManager = RouteManager(context)
    private val client = OkHttpClient.Builder()
        .callTimeout(ServerConfig.PING_TEST_TIMEOUT, TimeUnit.MILLISECONDS)
        .build()
    private val measuring = AtomicBoolean()

    @Volatile
    private var latencyMs: Long? = null

    fun getCurrentLiveServer(): LiveServer {
        // Only the caller that flips the flag from false to true starts a thread, and other
        // callers rely on the running one. The flag is cleared only after the new latency is
        // stored.
        if (measuring.compareAndSet(false, true)) {
            thread {
                latencyMs = measureLatency()
                measuring.set(false)
            }
        }
        return liveServer()
    }

    /** The route picked by hand, as a server, or null when the route is chosen by order. */
    fun getManualSelection(): LiveServer? = routeManager.manualRoute?.let { liveServer() }

    private fun liveServer(): LiveServer {
        val route = routeManager.currentRoute
        return LiveServer(
            route.description,
            route.id,
            routeManager.baseUrl(ServerConfig.STREAMING_PORT),
            ServerConfig.STREAMING_PORT,
            latencyMs
        )
    }

    /** The mean time of the health checks that answered, or null when none did. */
    private fun measureLatency(): Long? {
        val request = Request.Builder().url(routeManager.apiBaseUrl + ServerConfig.HEALTH_CHECK_PATH).build()
        // An attempt that throws, times out or gets a non-success status yields null and drops out
        // of the mean. For example, if three attempts answer in 40 ms, answer in 60 ms and fail,
        // the result is 50 ms.
        val times = (1..ServerConfig.PING_TEST_ATTEMPTS).mapNotNull {
            val start = System.nanoTime()
            runCatching {
                client.newCall(request).execute().use { if (it.isSuccessful) (System.nanoTime() - start) / 1_000_000 else null }
            }.getOrNull()
        }
        return if (times.isEmpty()) null else times.average().toLong()
    }
}
