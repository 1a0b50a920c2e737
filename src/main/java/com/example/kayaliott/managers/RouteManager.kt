/*
 * Every property reads the preferences again on access, so a new manual route or IP override
 * applies to the next URL built, in every RouteManager instance. A stored manual id that matches
 * no route counts as no manual choice.
 */
package com.example.kayaliott.managers

import android.content.Context
import com.example.kayaliott.config.ServerConfig
import com.example.kayaliott.config.ServerRoute

/**
 * The route in use: the one picked by hand ("manual_route" in the "route_settings" preferences),
 * else the first of ServerConfig.routes by order. The same preferences may hold another IP for a
 * route, under the route's id.
 */
class RouteManager(context: Context) {
    private val prefs = context.getSharedPreferences("route_settings", Context.MODE_PRIVATE)

    val manualRoute: ServerRoute?
        get() = ServerConfig.routes.find { it.id == prefs.getString("manual_route", null) }

    val currentRoute: ServerRoute
        get() = manualRoute ?: ServerConfig.routes.minBy { it.order }

    val apiBaseUrl: String
        get() = baseUrl(ServerConfig.API_PORT)

    fun baseUrl(port: Int): String {
        val route = currentRoute
        return "http://${prefs.getString(route.id, route.ip)}:$port"
    }
}
