/*
 * Stand-in for the app's backend servers, which can't be had here: the IPTV API (health check,
 * problem reports, analytics heartbeats), the streaming server (an HLS playlist an episode) and the
 * series server (categories, series, episodes). It serves them on 127.0.0.1 at ServerConfig's ports
 * from stubs/data.json, checks credentials and each user's hourly report allowance, and keeps what
 * it is sent. It holds no media: a playlist names a segment that it does not serve.
 */
package stubs

import com.example.kayaliott.config.ServerConfig
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class BackendStandIn(dataFile: File = File("stubs/data.json")) {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val gson = Gson()
    val reports = CopyOnWriteArrayList<JsonObject>()
    val heartbeats = CopyOnWriteArrayList<JsonObject>()
    /** The paths that the servers were asked for. */
    val requests = CopyOnWriteArrayList<String>()
    /** Milliseconds to wait before answering a request whose path and query begin with the key. */
    val delays = ConcurrentHashMap<String, Long>()

    private val servers = mapOf(
        ServerConfig.API_PORT to ::api,
        ServerConfig.STREAMING_PORT to ::streaming,
        ServerConfig.GEO_SERIES_PORT to ::series
    ).map { (port, handle) ->
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange ->
                requests += exchange.requestURI.path
                delays.entries.find { exchange.requestURI.toString().startsWith(it.key) }?.let { Thread.sleep(it.value) }
                val (code, body) = try { handle(exchange) } catch (e: RuntimeException) { 400 to json("message" to "Bad request: $e") }
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    fun stop() = servers.forEach { it.stop(0) }

    private fun api(exchange: HttpExchange): Pair<Int, String> = when (exchange.requestURI.path) {
        ServerConfig.HEALTH_CHECK_PATH -> 200 to json("status" to "ok")
        "/api/v1/reports" -> report(body(exchange))
        "/api/v1/analytics/heartbeat" -> body(exchange).let {
            if (!signedIn(it)) 401 to json("message" to "Invalid username or password")
            else { heartbeats += it; 200 to json("status" to "ok") }
        }
        else -> 404 to json("message" to "Not found")
    }

    private fun report(report: JsonObject): Pair<Int, String> {
        if (!signedIn(report)) return 401 to json("message" to "Invalid username or password")
        val hour = System.currentTimeMillis() / 3_600_000
        val user = report["username"].asString
        if (reports.count { it["username"].asString == user && it["hour"].asLong == hour } >= data["reports_per_hour"].asInt) {
            return 429 to json("message" to "You have sent ${data["reports_per_hour"]} reports this hour. Please try again later.")
        }
        report.addProperty("hour", hour)
        reports += report
        return 200 to json("message" to "Report #${reports.size} received: ${report["report_type"].asString} on ${report["channel_title"].asString}.")
    }

    /** /series/{username}/{password}/{episodeId}.m3u8 */
    private fun streaming(exchange: HttpExchange): Pair<Int, String> {
        val parts = exchange.requestURI.path.split("/")
        if (parts.size != 5 || parts[1] != "series" || !parts[4].endsWith(".m3u8")) return 404 to "Not found"
        if (users()[parts[2]]?.asString != parts[3]) return 401 to "Invalid username or password"
        val id = parts[4].removeSuffix(".m3u8")
        if (allSeries().none { series -> series["episodes"].asJsonArray.any { it.asJsonObject["episode_id"].asString == id } }) return 404 to "No such episode"
        return 200 to "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:10.0,\n$id/0.ts\n#EXT-X-ENDLIST\n"
    }

    /** /categories, /series (filtered by category, paged) and /series/{id}/episodes (by season). */
    private fun series(exchange: HttpExchange): Pair<Int, String> {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val provider = query["provider"]?.let { data["providers"].asJsonObject[it]?.asJsonObject ?: return 404 to json("message" to "No such provider") }
        val path = exchange.requestURI.path
        val episodesOf = Regex("/series/(\\d+)/episodes").matchEntire(path)?.groupValues?.get(1)?.toInt()
        return when {
            path == "/categories" && provider != null -> 200 to gson.toJson(provider["categories"])
            path == "/series" && provider != null -> {
                val page = query["page"]?.toInt() ?: 1
                val pageSize = query["page_size"]?.toInt() ?: 50
                val inCategory = seriesOf(provider).filter { it["category_id"].asString == query["category_id"] }
                val series = inCategory.drop((page - 1) * pageSize).take(pageSize).map { it.deepCopy().apply { remove("episodes") } }
                200 to gson.toJson(mapOf("series" to series, "page" to page, "total" to inCategory.size))
            }
            episodesOf != null -> {
                val found = (provider?.let(::seriesOf) ?: allSeries()).find { it["series_id"].asInt == episodesOf }
                    ?: return 404 to json("message" to "No such series")
                val seasons = found["episodes"].asJsonArray.map { it.asJsonObject }.groupBy { it["season_number"].asInt }
                    .map { (season, episodes) -> mapOf("season_number" to season, "episodes" to episodes) }
                200 to gson.toJson(mapOf("series_id" to episodesOf, "seasons" to seasons))
            }
            else -> 404 to json("message" to "Not found")
        }
    }

    private fun seriesOf(provider: JsonObject) = provider["series"].asJsonArray.map { it.asJsonObject }

    private fun allSeries() = data["providers"].asJsonObject.entrySet().flatMap { seriesOf(it.value.asJsonObject) }

    private fun users() = data["users"].asJsonObject

    private fun signedIn(body: JsonObject) = users()[body["username"]?.asString]?.asString.let { it != null && it == body["password"]?.asString }

    private fun body(exchange: HttpExchange) = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject

    private fun json(vararg fields: Pair<String, Any>) = gson.toJson(mapOf(*fields))
}
