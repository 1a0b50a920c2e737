package com.example.kayaliott.config

/**
 * One way to reach the servers: the IP they answer on, tried in [order].
 */
data class ServerRoute(
    val id: String,
    val ip: String,
    val order: Int,
    val description: String
)
