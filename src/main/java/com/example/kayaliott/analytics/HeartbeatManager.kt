/*
 * Gives a heartbeat sender one object that bundles route lookup, server lookup, Gson, an
 * OkHttpClient and the current network kind. HeartbeatCallback is an OkHttp Callback that only
 * logs, and it uses the manager to name the API base URL when a call fails.
 */
package com.example.kayaliott.analytics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.managers.RouteManager
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException

/** What sendHeartbeatRequest sends with: the servers, the device's network, JSON and HTTP. */
class HeartbeatManager(val context: Context) {
    val routeManager = RouteManager(context)
    val globalServerManager = GlobalServerManager(context)
    val gson = Gson()
    val client = OkHttpClient()

    /**
     * This is read again on every access. With no active network, or no capabilities for it, the
     * value is "none". Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports
     * reads "wifi".
     */
    val networkType: String
        get() {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return "none"
            return when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        }
}

/** Logs how the analytics server answered a heartbeat. */
class HeartbeatCallback(private val manager: HeartbeatManager) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.w("HeartbeatManager", "Heartbeat to ${manager.routeManager.apiBaseUrl} failed", e)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response, which releases its connection.
        response.use { Log.d("HeartbeatManager", "Heartbeat answered HTTP ${it.code}") }
    }
}
