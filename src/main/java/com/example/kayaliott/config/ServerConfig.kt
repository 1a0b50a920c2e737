package com.example.kayaliott.config

/**
 * ============================================================================
 * CENTRALIZED SERVER CONFIGURATION
 * ============================================================================
 *
 * Server-related constants.
 */
object ServerConfig {

    // =========================================================================
    // SERVER ROUTES
    // =========================================================================

    /**
     * List of all available server routes
     */
    val routes = listOf(
        ServerRoute(
            id = "route_1_local",
            ip = "10.9.8.100",
            order = 1,
            description = "Local Network Route (Internal)"
        ),
        ServerRoute(
            id = "route_2_public",
            ip = "203.0.113.10",
            order = 2,
            description = "Public Internet Route (External)"
        )
    )

    // =========================================================================
    // SERVER PORTS
    // =========================================================================

    /** IPTV API Server */
    const val API_PORT = 9191

    /** Streaming Server */
    const val STREAMING_PORT = 8080

    /** Speedtest Server */
    const val SPEEDTEST_PORT = 8018

    /** Poster Server */
    const val POSTER_PORT = 8017

    /** Series Registry Server */
    const val SERIES_REGISTRY_PORT = 8029

    /** Geo & TV Series Server */
    const val GEO_SERIES_PORT = 8031

    // =========================================================================
    // SERVER HEALTH & NETWORK SETTINGS
    // =========================================================================

    /** Server health check endpoint */
    const val HEALTH_CHECK_PATH = "/player_api.php"

    /** Network stats endpoint */
    const val NETWORK_STATS_PATH = "/api/network_stats.php"

    /** 2MB test file for speed testing */
    const val SPEED_TEST_FILE_PATH = "/speedtest/2mb.bin"

    /** Speed test file size in bytes (2MB) */
    const val SPEED_TEST_FILE_SIZE = 2_097_152L

    // =========================================================================
    // TIMEOUTS
    // =========================================================================

    /** Maximum time to wait for a single ping attempt (milliseconds) */
    const val PING_TEST_TIMEOUT = 1000L  // 1 second

    /** Speed test timeout (milliseconds) */
    const val SPEED_TEST_TIMEOUT = 15000L  // 15 seconds

    /** Number of ping attempts to average */
    const val PING_TEST_ATTEMPTS = 3
}
