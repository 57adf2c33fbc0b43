// Stands in for the program's servers (landscapes, weather, map tiles, tokens, sky-mask inference), which can't be had
// here. Runs on this machine (loopback, a free port) and computes every answer from the request:
// nothing is read from canned files. install() points the code at it through its settings
// (YoModel.rootDomain and HttpClientProvider.localRootDomain).
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import com.google.flatbuffers.FlatBufferBuilder
import java.security.MessageDigest
import java.time.Instant
import javax.imageio.ImageIO
import rs.lib.mp.file.HttpClientProvider
import yo.lib.mp.model.YoModel

/**
 * A small HTTP server answering as the program's servers would, chosen by the first label of the
 * Host header ("landscape.", "weather.", "tiles.", "auth."):
 * - landscape: GET /files/<name>?size=N gives N bytes (default 1024) derived from the name;
 *   GET /l/<number> gives the landscape's description as JSON; GET /l/<number>/landscape.ywlj its
 *   manifest, whose version follows the number (number mod 5, plus 1); GET /l/<number>/<name>.jpg its
 *   picture (thumbnail.jpg 160x90, others 640x360: sky and ground coloured from the number); GET /showcase?version=V the
 *   showcase: groups 1 and 2 ("Group 1", "Group 2") of three landscapes each, numbered 10*V + 3*group + 1..3.
 * - weather: GET /current?lat=..&lon=..[&location=id][&provider=id][&station=id] gives the weather now (from the
 *   station named, one of the place's stations, where it stands, else the place's own; the answer names it), /forecast the
 *   next 48 hours, as JSON worked out from the place and time (wind direction, precipitation and thunderstorms too), with the server time,
 *   the expiry, the provider and the location's digest; GET /location?id=..&lat=..&lon=.. gives the
 *   place's description (named as the places list names it, else by its position; without lat and lon,
 *   the position is the list's or follows the id's number, see placeOf; without the id, the place at lat, lon, see idOf);
 *   GET /search?q=<name> the places of that name (see search).
 * - tiles: GET /<layer>/<z>/<x>/<y>.png gives a 256x256 PNG whose shade follows x, y and z.
 * - auth: POST /token with an access token as body gives a commenter token made from it.
 * - comments: POST /api/comment/list with a list query (JSON: commenterToken, domain, path, ...) gives
 *   the comments of the page /l/<number>: three, numbered 10*number + 1..3, worded from the number.
 * - appdata: GET /water/<name>_<version>.zip gives the water maps zipped ("normal": normals.png, a
 *   ripple normal map; "anim": frame_0..3.png, the ripple moved on a quarter each); GET
 *   /water/<name>.jpg a 64x64 JPEG whose pattern follows the name (foam, noise, ice).
 * - appdata: GET /landscape/<landscape>/<file>_<variant>.zip gives a zip of a sprite tree,
 *   <file>.png and <file>.bin (see spriteTreeZip), for a file and landscape of letters and digits
 *   and a variant 0..999; the ocean's "sprites" also hold a plain picture for each of its vessels
 *   and sea animals and one for its sea's yachts, "Yaht", each about the size the ocean's code gives
 *   it, one colour a kind (SYMBOLS).
 * - appdata: GET /flag/<size>/<code>.png gives a <size>x<size/2> PNG (size 16..1024) of three
 *   stripes whose colours follow the two-letter country code.
 * - ml (the sky-mask inference server): POST /q_sky_mask with a photo (JPEG) finds its sky
 *   (skyMaskInference) and answers with the inference's taskId and fileId, or {"error":"sky_not_found"};
 *   GET /q_sky_mask/<taskId>/<fileId> gives that mask as PNG; POST /q_sky_mask/<taskId>/<fileId>/done
 *   releases the results of that inference and answers with the task and file it released.
 * Anything else, or arguments out of range, gets 404 (400 for an empty token request).
 */
class LocalServer(val localDomain: String = "yo.local", private val placesFile: java.io.File = PLACES_FILE) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /** The sky masks of the inferences not released yet, by "<taskId>/<fileId>". */
    private val masks = HashMap<String, ByteArray>()
    private val inferences = java.util.concurrent.atomic.AtomicInteger()

    val port: Int
        get() = server.address.port

    /** The root domain that reaches this server once install() has run. */
    val rootDomain: String
        get() = "$localDomain:$port"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): LocalServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    /**
     * Points the code's servers at this one: the root domain with this port, and names under the
     * local domain resolved to this machine.
     */
    fun install() {
        YoModel.rootDomain = rootDomain
        HttpClientProvider.localRootDomain = localDomain
    }

    private fun handle(exchange: HttpExchange) {
        val host = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val service = host.substringBefore('.')
        val path = exchange.requestURI.path
        val query = parseQuery(exchange.requestURI.rawQuery)
        when (service) {
            "landscape" -> landscape(exchange, path, query)
            "weather" -> weather(exchange, path, query)
            "tiles" -> tile(exchange, path)
            "auth" -> token(exchange, path)
            "ml" -> skyMask(exchange, path)
            "comments" -> comments(exchange, path)
            "appdata" -> appdata(exchange, path)
            else -> send(exchange, 404, "text/plain", "unknown service: $host".toByteArray())
        }
    }

    private fun landscape(exchange: HttpExchange, path: String, query: Map<String, String>) {
        val parts = path.trim('/').split('/')
        if (parts.size == 2 && parts[0] == "files" && parts[1].isNotEmpty()) {
            val size = query["size"]?.toIntOrNull() ?: 1024
            if (size < 0) return send(exchange, 404, "text/plain", "bad size".toByteArray())
            return send(exchange, 200, "application/octet-stream", fileBytes(parts[1], size))
        }
        if (parts.size == 1 && parts[0] == "showcase") {
            val version = query["version"]?.toIntOrNull() ?: 0
            val json = (1..2).joinToString(",", "{\"groups\":[", "]}") { g ->
                val landscapes = (1..3).joinToString(",") { """{"id":${version * 10 + g * 3 + it},"thumbnail":"thumbnail.jpg"}""" }
                """{"id":$g,"name":"Group $g","landscapes":[$landscapes]}"""
            }
            return send(exchange, 200, "application/json", json.toByteArray())
        }
        if (parts.size == 3 && parts[0] == "l" && parts[2] == "landscape.ywlj") {
            val n = parts[1].toIntOrNull()
            if (n == null || n <= 0) return send(exchange, 404, "text/plain", "no landscape at $path".toByteArray())
            val manifest = "{\"type\":\"picture\",\"version\":${n % 5 + 1},\"name\":\"Landscape $n\"}"
            return send(exchange, 200, "application/json", manifest.toByteArray())
        }
        if (parts.size == 3 && parts[0] == "l" && parts[2].endsWith(".jpg")) {
            val n = parts[1].toIntOrNull()
            if (n == null || n <= 0) return send(exchange, 404, "text/plain", "no landscape at $path".toByteArray())
            val thumbnail = parts[2] == "thumbnail.jpg"
            return send(exchange, 200, "image/jpeg", landscapeJpg(n, if (thumbnail) 160 else 640, if (thumbnail) 90 else 360))
        }
        val id = if (parts.size == 2 && parts[0] == "l") parts[1].toIntOrNull() else null
        if (id == null || id <= 0) return send(exchange, 404, "text/plain", "no landscape at $path".toByteArray())
        val json = """{"id":"$id","url":"http://${exchange.requestHeaders.getFirst("Host")}/l/$id",""" +
            """"name":"Landscape $id","file":"/files/landscape_$id.zip"}"""
        send(exchange, 200, "application/json", json.toByteArray())
    }

    /** The comments of a landscape's page (the posted list query's path /l/<number>): three, numbered and worded from the number. */
    private fun comments(exchange: HttpExchange, path: String) {
        if (path != "/api/comment/list" || exchange.requestMethod != "POST") {
            return send(exchange, 404, "text/plain", "no such endpoint".toByteArray())
        }
        val query = try { kotlinx.serialization.json.Json.parseToJsonElement(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) as? kotlinx.serialization.json.JsonObject } catch (e: Exception) { null }
        val page = (query?.get("path") as? kotlinx.serialization.json.JsonPrimitive)?.content ?: ""
        val n = Regex("/l/(\\d+)").matchEntire(page)?.groupValues?.get(1)?.toIntOrNull()
            ?: return send(exchange, 200, "application/json", """{"success":false,"message":"no such page"}""".toByteArray())
        val comments = (1..3).joinToString(",") { i ->
            """{"commentHex":"${n * 10 + i}","parentHex":"root","commenterName":"Commenter ${(n + i) % 7 + 1}","markdown":"Comment $i on landscape $n"}"""
        }
        send(exchange, 200, "application/json", """{"success":true,"comments":[$comments]}""".toByteArray())
    }

    private fun appdata(exchange: HttpExchange, path: String) {
        val zip = Regex("/water/(normal|anim)_(\\d+)\\.zip").matchEntire(path)
        if (zip != null) {
            val out = ByteArrayOutputStream()
            java.util.zip.ZipOutputStream(out).use { z ->
                val frames = if (zip.groupValues[1] == "normal") listOf("normals.png" to 0) else (0..3).map { "frame_$it.png" to it }
                for ((name, frame) in frames) {
                    z.putNextEntry(java.util.zip.ZipEntry(name))
                    z.write(ripplePng(frame))
                    z.closeEntry()
                }
            }
            return send(exchange, 200, "application/zip", out.toByteArray())
        }
        val flag = Regex("/flag/(\\d+)/([a-z]{2})\\.png").matchEntire(path)
        val flagSize = flag?.groupValues?.get(1)?.toIntOrNull()
        if (flag != null && flagSize != null && flagSize in 16..1024) {
            return send(exchange, 200, "image/png", flagPng(flagSize, flag.groupValues[2]))
        }
        val jpg = Regex("/water/([a-z]+)_(\\d+)\\.jpg").matchEntire(path)
            ?: return landscapeFile(exchange, path)
        val seed = jpg.groupValues[1].hashCode()
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (py in 0 until 64) for (px in 0 until 64) {
            val v = ((px * 7 + py * 13) xor seed) and 0xff
            image.setRGB(px, py, (v shl 16) or (v shl 8) or v)
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "jpg", out)
        send(exchange, 200, "image/jpeg", out.toByteArray())
    }

    private fun landscapeFile(exchange: HttpExchange, path: String) {
        val parts = path.trim('/').split('/')
        val match = if (parts.size == 3 && parts[0] == "landscape" && NAME.matches(parts[1])) ZIP_NAME.matchEntire(parts[2]) else null
        val variant = match?.groupValues?.get(2)?.toIntOrNull()
        if (match == null || variant == null || variant !in 0..999) {
            return send(exchange, 404, "text/plain", "no appdata file at $path".toByteArray())
        }
        val symbols = SYMBOLS["${parts[1]}/${match.groupValues[1]}"] ?: emptyList()
        send(exchange, 200, "application/zip", spriteTreeZip(match.groupValues[1], variant, symbols))
    }

    private fun skyMask(exchange: HttpExchange, path: String) {
        val parts = path.trim('/').split('/')
        if (exchange.requestMethod == "POST" && parts == listOf("q_sky_mask")) return skyMaskInference(exchange)
        if (exchange.requestMethod == "GET" && parts.size == 3 && parts[0] == "q_sky_mask") {
            val png = synchronized(masks) { masks["${parts[1]}/${parts[2]}"] }
                ?: return send(exchange, 404, "text/plain", "no mask at $path".toByteArray())
            return send(exchange, 200, "image/png", png)
        }
        if (exchange.requestMethod != "POST" || parts.size != 4 || parts[0] != "q_sky_mask" || parts[3] != "done" ||
            parts[1].isEmpty() || parts[2].isEmpty()) {
            return send(exchange, 404, "text/plain", "no inference at $path".toByteArray())
        }
        synchronized(masks) { masks.remove("${parts[1]}/${parts[2]}") }
        val json = """{"taskId":"${parts[1]}","fileId":"${parts[2]}","status":"released"}"""
        send(exchange, 200, "application/json", json.toByteArray())
    }

    /** The sky mask of the posted photo: white from each column's top down while the pixels are sky (light, blue at least as strong as red), black below. */
    private fun skyMaskInference(exchange: HttpExchange) {
        val photo = try { ImageIO.read(exchange.requestBody) } catch (e: Exception) { null }
            ?: return send(exchange, 200, "application/json", """{"error":"unknown_error"}""".toByteArray())
        val mask = BufferedImage(photo.width, photo.height, BufferedImage.TYPE_INT_RGB)
        var skyPixels = 0
        for (x in 0 until photo.width) {
            var y = 0
            while (y < photo.height) {
                val c = photo.getRGB(x, y)
                val r = c shr 16 and 0xff
                val b = c and 0xff
                if (b < r || (r + (c shr 8 and 0xff) + b) / 3 < 100) break
                mask.setRGB(x, y, 0xffffff)
                skyPixels++
                y++
            }
        }
        if (skyPixels == 0) return send(exchange, 200, "application/json", """{"error":"sky_not_found"}""".toByteArray())
        val out = ByteArrayOutputStream()
        ImageIO.write(mask, "png", out)
        val taskId = "t" + inferences.incrementAndGet()
        val fileId = "f${photo.width}x${photo.height}"
        synchronized(masks) { masks["$taskId/$fileId"] = out.toByteArray() }
        send(exchange, 200, "application/json", """{"taskId":"$taskId","fileId":"$fileId"}""".toByteArray())
    }

    private fun weather(exchange: HttpExchange, path: String, query: Map<String, String>) {
        if (path == "/location") return location(exchange, query)
        if (path == "/search") return search(exchange, query)
        val lat = query["lat"]?.toDoubleOrNull()
        val lon = query["lon"]?.toDoubleOrNull()
        if ((path != "/current" && path != "/forecast") || lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
            return send(exchange, 404, "text/plain", "bad weather request".toByteArray())
        }
        val now = System.currentTimeMillis()
        // Current weather is good for 30 minutes, a forecast for 3 hours.
        val expire = now + if (path == "/current") 30 * 60000L else 3 * 3600000L
        // the provider asked for answers (the server's default, Yr.no, when none is asked)
        val provider = query["provider"] ?: "yr"
        val head = """"serverTime":"${Instant.ofEpochMilli(now)}","expireTime":"${Instant.ofEpochMilli(expire)}",""" +
            """"providerId":"$provider",""" + locationJson(query["location"], lat, lon)
        val json = if (path == "/current") {
            val named = query["station"]?.let { id -> stationsAround(lat, lon).firstOrNull { it.first.contains("\"id\":\"$id\"") } }
            val station = named ?: nearestStation(lat, lon)
            "{$head,\"station\":${station.first},${momentJson(named?.second ?: lat, named?.third ?: lon, null)}}"
        } else {
            // Hourly points for the next 48 hours (two local days at least).
            val hourStart = now / 3600000L * 3600000L
            val items = (1..48).joinToString(",") {
                val time = hourStart + it * 3600000L
                """{"time":"${Instant.ofEpochMilli(time)}",${momentJson(lat, lon, time)}}"""
            }
            """{$head,"longtermProviderId":"$provider","intervals":[$items]}"""
        }
        send(exchange, 200, "application/json", json.toByteArray())
    }

    /**
     * A place's description, made from its id and position: name (the known place's, see places,
     * else from the position), time zone from the longitude (an hour a 15 degrees), and the digest of
     * all that; its notable dates: Halloween (kind 1) on October 31, Valentine's Day (kind 2) on February 14.
     */
    private fun location(exchange: HttpExchange, query: Map<String, String>) {
        // without an id, a lookup by position: the place whose id gives that position (placeOf)
        val id = query["id"] ?: idOf(query["lat"]?.toDoubleOrNull(), query["lon"]?.toDoubleOrNull())
        val place = if (query["lat"] == null && query["lon"] == null) id?.let { places[it]?.let { p -> p.lat to p.lon } ?: placeOf(it) } else null
        val lat = place?.first ?: query["lat"]?.toDoubleOrNull()
        val lon = place?.second ?: query["lon"]?.toDoubleOrNull()
        if (id.isNullOrEmpty() || lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
            return send(exchange, 404, "text/plain", "bad location request".toByteArray())
        }
        val known = places[id]
        val name = known?.name ?: "${"%.2f".format(lat)}, ${"%.2f".format(lon)}"
        val region = known?.region
        val json = """{"server":{"id":"$id","name":"$name",${region?.let { "\"region\":\"$it\"," } ?: ""}"latitude":"$lat",""" +
            """"longitude":"$lon","e_time_zone":"${timeZoneOf(lon)}","e_digest":"${locationDigest(id, lat, lon)}",${stationsJson(lat, lon)}},""" +
            """"notable_dates":[{"date":"10-31","kind":1},{"date":"02-14","kind":2}]}"""
        send(exchange, 200, "application/json", json.toByteArray())
    }

    /**
     * The weather stations around a position: one in each cell of a 0.05 degree grid, at a spot its
     * cell gives, a third of them personal ("pws"), of the 3 x 3 cells around it ("stations", each
     * with its position); the nearest observes the place ("station").
     */
    private fun stationsJson(lat: Double, lon: Double): String {
        return """"station":${nearestStation(lat, lon).first},"stations":[""" + stationsAround(lat, lon).joinToString(",") {
            it.first.dropLast(1) + ""","latitude":"${it.second}","longitude":"${it.third}"}"""
        } + "]"
    }

    /** The stations of the 3 x 3 grid cells around a position. */
    private fun stationsAround(lat: Double, lon: Double): List<Triple<String, Double, Double>> {
        val row = Math.floor(lat / STATION_GRID).toInt()
        val column = Math.floor(lon / STATION_GRID).toInt()
        return (-1..1).flatMap { i -> (-1..1).map { j -> stationOf(row + i, column + j) } }
    }

    /** The station nearest to a position: it observes the place there. */
    private fun nearestStation(lat: Double, lon: Double): Triple<String, Double, Double> =
        stationsAround(lat, lon).minByOrNull { (it.second - lat) * (it.second - lat) + (it.third - lon) * (it.third - lon) }!!

    /** The station of grid cell [row], [column]: its JSON (id, name, pws) and its position. */
    private fun stationOf(row: Int, column: Int): Triple<String, Double, Double> {
        val hash = sha256Hex("station/$row/$column")
        val lat = Math.round((row + hash.substring(0, 4).toInt(16) / 65536.0) * STATION_GRID * 10000) / 10000.0
        val lon = Math.round((column + hash.substring(4, 8).toInt(16) / 65536.0) * STATION_GRID * 10000) / 10000.0
        val pws = hash.substring(8, 10).toInt(16) % 3 == 0
        val code = hash.substring(10, 16).toLong(16).toString(36).uppercase()
        val json = if (pws) """{"id":"pws:I$code","name":"Garden $code","pws":true}"""
            else """{"id":"metar:${code.take(4)}","name":"Airfield ${code.take(4)}"}"""
        return Triple(json, lat, lon)
    }

    /** A place this server knows: its name, region (null: none) and position. */
    private class Place(val name: String, val region: String?, val lat: Double, val lon: Double)

    /**
     * The places this server knows by id, which the id look-up (location) and the search both read:
     * the program's built-in places (BUILT_IN_PLACES) and the places the searches found, which
     * [placesFile] keeps (a line "id<TAB>name<TAB>region" each, the position follows the id, see placeOf),
     * so that a place keeps its name when this server runs again.
     */
    private val places = java.util.concurrent.ConcurrentHashMap<String, Place>(BUILT_IN_PLACES).also { map ->
        if (placesFile.isFile) placesFile.readLines().map { it.split('\t') }.filter { it.size == 3 }.forEach { (id, name, region) ->
            placeOf(id)?.let { (lat, lon) -> map[id] = Place(name, region, lat, lon) }
        }
    }

    /** Puts a place a search found in [places] and, when it is new, in [placesFile]. */
    private fun putPlace(id: String, name: String, region: String) {
        val (lat, lon) = placeOf(id)!!
        if (places.putIfAbsent(id, Place(name, region, lat, lon)) != null) return
        synchronized(places) { placesFile.appendText("$id\t$name\t$region\n") }
    }

    /**
     * The places named q: a name of letters (spaces, hyphens and apostrophes between) with a vowel
     * has two, "North" and "South", each with an id made from the name and the position its id
     * gives (placeOf), after the built-in places of that name; any other name has none.
     */
    private fun search(exchange: HttpExchange, query: Map<String, String>) {
        val q = query["q"]?.trim()?.replace(Regex("\\s+"), " ")
            ?: return send(exchange, 404, "text/plain", "bad search request".toByteArray())
        val found = PLACE_NAME.matches(q) && q.lowercase().any { it in "aeiou" }
        val name = q.split(' ').joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }
        if (found) listOf("North", "South").forEach { region ->
            putPlace("gn:" + (1_000_000 + (sha256Hex("${name.lowercase()}/$region").substring(0, 7).toLong(16) % 8_000_000)), name, region)
        }
        val items = if (!found) "" else places.entries.filter { it.value.name.equals(name, ignoreCase = true) }
            .sortedBy { it.value.region ?: "" }.joinToString(",") { (id, place) ->
                """{"server":{"id":"$id","name":"${place.name}",${place.region?.let { "\"region\":\"$it\"," } ?: ""}""" +
                    """"latitude":"${place.lat}","longitude":"${place.lon}",""" +
                    """"e_time_zone":"${timeZoneOf(place.lon)}","e_digest":"${locationDigest(id, place.lat, place.lon)}"}}"""
            }
        send(exchange, 200, "application/json", "{\"items\":[$items]}".toByteArray())
    }

    private fun locationJson(id: String?, lat: Double, lon: Double): String =
        if (id.isNullOrEmpty()) """"location":null"""
        else """"location":{"id":"$id","digest":{"value":"${locationDigest(id, lat, lon)}"}}"""

    /**
     * Warm at the equator, cold at the poles; forecast hours ([time] given) add a daily swing,
     * warmest in the local afternoon. Clouds and wind follow the place; the wind blows from the
     * east (90 degrees) within 30 degrees of the equator, from the west (270) beyond, turned up to
     * 40 degrees by the longitude and, in forecast hours, up to 20 more by the local hour.
     */
    private fun momentJson(lat: Double, lon: Double, time: Long?): String {
        val daily = if (time == null) 0.0 else 4.0 * Math.cos((((time / 3600000.0) + lon / 15.0).mod(24.0) - 15.0) / 24.0 * 2 * Math.PI)
        val temperature = Math.round((30.0 - 0.6 * Math.abs(lat) + daily) * 10) / 10.0
        val clouds = ((lon + 180.0) / 360.0 * 100).toInt()
        val wind = Math.round(Math.abs(Math.sin(Math.toRadians(lat + lon))) * 150) / 10.0
        val hourly = if (time == null) 0.0 else 20.0 * Math.sin(((time / 3600000.0) + lon / 15.0).mod(24.0) / 24.0 * 2 * Math.PI)
        val direction = Math.round((if (Math.abs(lat) < 30.0) 90.0 else 270.0) + 40.0 * Math.sin(Math.toRadians(lon)) + hourly)
        return """"lat":$lat,"lon":$lon,"temperature":$temperature,"clouds":$clouds,"windSpeed":$wind,"windDirection":$direction,""" +
            precipitationJson(lon, time ?: System.currentTimeMillis(), clouds, temperature)
    }

    /**
     * The chance of precipitation follows the clouds, highest in the local early morning (6 h);
     * from 0.6 on it falls: rain, snow at or below 0 deg C; light, regular (0.7) or heavy (0.85).
     * Heavy rain comes with a thunderstorm.
     */
    private fun precipitationJson(lon: Double, time: Long, clouds: Int, temperature: Double): String {
        val hour = ((time / 3600000.0) + lon / 15.0).mod(24.0)
        val chance = Math.round(clouds * (0.6 + 0.4 * Math.cos((hour - 6.0) / 24.0 * 2 * Math.PI))) / 100.0
        if (chance < 0.6) return """"precipitation":{"probability":$chance}"""
        val mode = if (temperature <= 0.0) "snow" else "rain"
        val intensity = if (chance < 0.7) "light" else if (chance < 0.85) "regular" else "heavy"
        val storm = if (mode == "rain" && intensity == "heavy") ""","thunderstorm":true""" else ""
        return """"precipitation":{"mode":"$mode","intensity":"$intensity","probability":$chance}$storm"""
    }

    private fun tile(exchange: HttpExchange, path: String) {
        val parts = path.trim('/').split('/')
        val z = parts.getOrNull(1)?.toIntOrNull()
        val x = parts.getOrNull(2)?.toIntOrNull()
        val y = parts.getOrNull(3)?.removeSuffix(".png")?.toIntOrNull()
        if (parts.size != 4 || z == null || x == null || y == null || z !in 0..20 || x !in 0 until (1 shl z) || y !in 0 until (1 shl z)) {
            return send(exchange, 404, "text/plain", "no tile at $path".toByteArray())
        }
        send(exchange, 200, "image/png", tilePng(x, y, z))
    }

    private fun token(exchange: HttpExchange, path: String) {
        if (path != "/token" || exchange.requestMethod != "POST") {
            return send(exchange, 404, "text/plain", "no such endpoint".toByteArray())
        }
        val accessToken = exchange.requestBody.readBytes().toString(Charsets.UTF_8).trim()
        if (accessToken.isEmpty()) return send(exchange, 400, "text/plain", "empty access token".toByteArray())
        val json = """{"token":"${sha256Hex(accessToken)}","expiresIn":3600}"""
        send(exchange, 200, "application/json", json.toByteArray())
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw?.split('&')?.filter { it.isNotEmpty() }?.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        } ?: emptyMap()

    companion object {
        /**
         * The bytes of a served file: its name's SHA-256 digest, chained and repeated up to size.
         */
        @JvmStatic
        fun fileBytes(name: String, size: Int): ByteArray {
            val out = ByteArray(size)
            var block = MessageDigest.getInstance("SHA-256").digest(name.toByteArray())
            var i = 0
            while (i < size) {
                val n = minOf(block.size, size - i)
                System.arraycopy(block, 0, out, i, n)
                i += n
                block = MessageDigest.getInstance("SHA-256").digest(block)
            }
            return out
        }

        /** A landscape's picture ([width] x [height] JPEG): a sky over the ground, both coloured from the landscape's number [n]. */
        @JvmStatic
        fun landscapeJpg(n: Int, width: Int, height: Int): ByteArray {
            val sky = 0x4060c0 or ((n * 37 % 64) shl 16) or ((n * 53 % 64) shl 8)
            val ground = 0x206020 or ((n * 29 % 96) shl 16) or ((n * 41 % 96) shl 8)
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            for (py in 0 until height) for (px in 0 until width) image.setRGB(px, py, if (py < height * 3 / 5) sky else ground)
            val out = ByteArrayOutputStream()
            ImageIO.write(image, "jpg", out)
            return out.toByteArray()
        }

        /** The grey level of a tile: x, y and z mixed into 0..255. */
        @JvmStatic
        fun tileShade(x: Int, y: Int, z: Int): Int = (x * 31 + y * 17 + z * 7) % 256

        @JvmStatic
        fun tilePng(x: Int, y: Int, z: Int): ByteArray {
            val shade = tileShade(x, y, z)
            val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
            val rgb = (shade shl 16) or (shade shl 8) or shade
            for (py in 0 until 256) for (px in 0 until 256) image.setRGB(px, py, rgb)
            val out = ByteArrayOutputStream()
            ImageIO.write(image, "png", out)
            return out.toByteArray()
        }

        /** A flag [size] wide and half as high: three horizontal stripes coloured from [code]. */
        @JvmStatic
        fun flagPng(size: Int, code: String): ByteArray {
            val digest = MessageDigest.getInstance("SHA-256").digest(code.toByteArray())
            val image = BufferedImage(size, size / 2, BufferedImage.TYPE_INT_RGB)
            for (py in 0 until size / 2) {
                val i = py * 3 / (size / 2) * 3
                val rgb = (digest[i].toInt() and 0xff shl 16) or (digest[i + 1].toInt() and 0xff shl 8) or (digest[i + 2].toInt() and 0xff)
                for (px in 0 until size) image.setRGB(px, py, rgb)
            }
            val out = ByteArrayOutputStream()
            ImageIO.write(image, "png", out)
            return out.toByteArray()
        }

        /** A 64x64 ripple normal map, its crests moved on by a quarter wave per [frame]. */
        @JvmStatic
        fun ripplePng(frame: Int): ByteArray {
            val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            for (py in 0 until 64) for (px in 0 until 64) {
                val a = 2.0 * Math.PI * (px / 16.0 + frame / 4.0)
                val r = ((Math.cos(a) * 0.5 + 0.5) * 255).toInt()
                image.setRGB(px, py, (r shl 16) or (128 shl 8) or 255)
            }
            val out = ByteArrayOutputStream()
            ImageIO.write(image, "png", out)
            return out.toByteArray()
        }

        private val NAME = Regex("[a-z0-9]+")
        private val ZIP_NAME = Regex("([a-z0-9]+)_([0-9]+)\\.zip")

        /**
         * A picture of a sprite tree ([spriteTreeZip]): its [name]; its [kind], the pictures of a kind
         * sharing a colour ([rgb], 0xRRGGBB) and one block of the PNG, each picture the block's top left
         * [width] x [height]; its pivot ([pivotX], [pivotY]).
         */
        class SpritePicture(val name: String, val kind: String, val rgb: Int, val width: Int, val height: Int, val pivotX: Float, val pivotY: Float)

        /**
         * A vessel's picture, its pivot at the middle of its keel: VesselBase lowers the picture by its
         * draft (OceanLife's depressionAngle, picture px under the waterline), the Sea's boats float on it.
         */
        private fun vessel(name: String, kind: String, rgb: Int, width: Int, height: Int) =
            SpritePicture(name, kind, rgb, width, height, width / 2f, height.toFloat())

        /** A sea animal's picture, its pivot at its middle, about which it turns as it jumps (OceanAnimal). */
        private fun animal(name: String, rgb: Int, width: Int, height: Int) =
            SpritePicture(name, name, rgb, width, height, width / 2f, height / 2f)

        /**
         * The pictures a landscape's sprite tree holds, by "<landscape>/<file>": the ocean's vessels, its
         * sea's yacht and sea animals. A vessel's size follows its draft (OceanLife's depressionAngle, in
         * picture px) at the 8 px a metre the ocean's code works in (the eye 16 units over the water,
         * VesselBase.EYE_HEIGHT, some 2 m; speeds, VesselInfo's height, in px a second: a carrier's 100,
         * 12.5 m/s; a yacht's 24, 3 m/s): a speedboat 64x32 (draft 8..15), a yacht 96x140 (mast and all;
         * draft 10..15), a sailing ship 400x320 (35..38), the pirate ship 280x280 (35), a boat 160x68
         * (18..20), the tug 200x88 (23), a carrier 1600x300 (75..100), a container ship 1800x360 (80..100),
         * the motor vessel 800x240 (100), a ferry 1100x300 (75..85), the Titanic 1800x450 (150; 300 above
         * the water, the 300 px it sinks, Titanic.SINK_SPEED * SINK_TIME), the iceberg 640x250 (50), the
         * warships 16 drafts long and 3.5 high (45..85: 720x158 to 1360x298), the submarine 800x150 (85);
         * the yellow submarine 120x60 (16: its dive, twice its 50 px under water, takes it out of sight).
         * The sea's yacht, drawn twice as large a px (Yacht's boat scale), is half an ocean yacht: 48x70.
         * An animal is drawn 15 units wide a unit of its length whatever its picture (OceanAnimal), so
         * its picture is 10 px a unit of length (scale 1.5), in its shape.
         */
        private val SYMBOLS = mapOf(
            "ocean/sprites" to (1..9).map { vessel("Speedboat$it", "speedboat", 0xE04040, 64, 32) } +
                (1..7).map { vessel("Yacht$it", "yacht", 0xF4F4EC, 96, 140) } + vessel("Yaht", "Yaht", 0xE8D8A8, 48, 70) +
                (1..2).map { vessel("SailingShip$it", "sailingShip", 0xB07840, 400, 320) } +
                vessel("PirateShip1", "PirateShip1", 0x5A3A1A, 280, 280) +
                (1..3).map { vessel("Boat$it", "boat", 0x2E8B57, 160, 68) } +
                listOf(vessel("Tugboat1", "Tugboat1", 0xFF8C00, 200, 88), vessel("YellowSubmarine", "YellowSubmarine", 0xFFD700, 120, 60)) +
                (1..8).map { vessel("Carrier$it", "carrier", 0xA0522D, 1600, 300) } +
                (1..3).map { vessel("ContainerShip$it", "containerShip", 0xC03070, 1800, 360) } +
                listOf(vessel("MotorVessel", "MotorVessel", 0x6B8E23, 800, 240), vessel("Titanic", "Titanic", 0x000000, 1800, 450),
                    vessel("Iceberg", "Iceberg", 0xE0F8FF, 640, 250)) +
                (1..2).map { vessel("Ferry$it", "ferry", 0xE0A0C0, 1100, 300) } +
                listOf(vessel("WarShip1", "warShip", 0x607080, 720, 158), vessel("WarShip2", "warShip", 0x607080, 880, 193),
                    vessel("WarShip3", "warShip", 0x607080, 1040, 228), vessel("WarShip4", "warShip", 0x607080, 1360, 298),
                    vessel("Submarine1", "Submarine1", 0x2F4F4F, 800, 150)) +
                listOf(animal("Dolphin", 0x8090A0, 60, 16), animal("KillerWhale", 0x202020, 80, 28),
                    animal("WhaleTail", 0x556677, 80, 40), animal("WhaleProfile", 0x334455, 200, 50))
        )

        /** The width of a sprite tree's PNG that holds pictures: its blocks are laid in rows this wide. */
        private const val ATLAS_WIDTH = 2048

        private fun colourOf(text: String): Int {
            val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            return ((digest[0].toInt() and 0xff) shl 16) or ((digest[1].toInt() and 0xff) shl 8) or (digest[2].toInt() and 0xff)
        }

        /**
         * A sprite tree archive made from its name: <file>.png, an 8x8 picture whose colour
         * follows the name and variant, and <file>.bin, the node tree (FlatBuffers
         * FbDisplayObject): a root named <file> holding the exported container "ground" placed at
         * x = variant, y = 0, which holds the exported container "<file>_<variant>"; then, for each
         * of [symbols], an exported picture of that name at its size and pivot, at 0, 0. The
         * pictures of a kind share a block of their colour, as wide and high as the largest of them;
         * the blocks lie under the 8x8 one, from the highest down, in rows [ATLAS_WIDTH] wide (each
         * in the first row with room), a pixel apart.
         */
        @JvmStatic
        fun spriteTreeZip(fileName: String, variant: Int, symbols: List<SpritePicture> = emptyList()): ByteArray {
            val rgb = colourOf("$fileName/$variant")
            // a kind's block: x, y, width, height
            val blocks = LinkedHashMap<String, IntArray>()
            for (symbol in symbols) {
                val block = blocks.getOrPut(symbol.kind) { IntArray(4) }
                block[2] = maxOf(block[2], symbol.width)
                block[3] = maxOf(block[3], symbol.height)
            }
            val width = if (symbols.isEmpty()) 8 else maxOf(ATLAS_WIDTH, blocks.values.maxOf { it[2] })
            var height = 8
            // a row: y, height, width taken
            val rows = ArrayList<IntArray>()
            for (block in blocks.values.sortedByDescending { it[3] }) {
                var row = rows.firstOrNull { it[2] + block[2] <= width }
                if (row == null) {
                    row = intArrayOf(height + 1, block[3], 0)
                    rows.add(row)
                    height = row[0] + row[1]
                }
                block[0] = row[2]
                block[1] = row[0]
                row[2] += block[2] + 1
            }
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            fun fill(x: Int, y: Int, w: Int, h: Int, c: Int) {
                val line = IntArray(w) { c }
                for (py in y until y + h) image.setRGB(x, py, w, 1, line, 0, w)
            }
            fill(0, 0, 8, 8, rgb)
            for ((kind, block) in blocks) fill(block[0], block[1], block[2], block[3], symbols.first { it.kind == kind }.rgb)
            val png = ByteArrayOutputStream()
            ImageIO.write(image, "png", png)

            val b = FlatBufferBuilder(256)
            val image2 = b.createString("image")
            val exported = b.createString("true")
            val pictures = symbols.map { symbol ->
                val block = blocks.getValue(symbol.kind)
                val symbolName = b.createString(symbol.name)
                b.startTable(4)
                b.addInt(0, block[0], -1)
                b.addInt(1, block[1], -1)
                b.addInt(2, symbol.width, -1)
                b.addInt(3, symbol.height, -1)
                val region = b.endTable()
                b.startTable(12)
                b.addOffset(0, symbolName, 0)
                b.addOffset(1, image2, 0)
                b.addFloat(2, 0f, Double.NaN)
                b.addFloat(3, 0f, Double.NaN)
                b.addFloat(4, symbol.pivotX, Double.NaN)
                b.addFloat(5, symbol.pivotY, Double.NaN)
                b.addOffset(8, exported, 0)
                b.addOffset(9, region, 0)
                b.endTable()
            }
            val leafName = b.createString("${fileName}_$variant")
            b.startTable(12)
            b.addOffset(0, leafName, 0)
            b.addOffset(8, exported, 0)
            val leaf = b.endTable()
            val leaves = b.createVectorOfTables(intArrayOf(leaf))
            val groundName = b.createString("ground")
            b.startTable(12)
            b.addOffset(0, groundName, 0)
            b.addFloat(2, variant.toFloat(), Double.NaN)
            b.addFloat(3, 0f, Double.NaN)
            b.addOffset(8, exported, 0)
            b.addOffset(11, leaves, 0)
            val ground = b.endTable()
            val children = b.createVectorOfTables(intArrayOf(ground) + pictures)
            val rootName = b.createString(fileName)
            b.startTable(12)
            b.addOffset(0, rootName, 0)
            b.addOffset(11, children, 0)
            b.finish(b.endTable())

            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("$fileName.png"))
                zip.write(png.toByteArray())
                zip.closeEntry()
                zip.putNextEntry(ZipEntry("$fileName.bin"))
                zip.write(b.sizedByteArray())
                zip.closeEntry()
            }
            return out.toByteArray()
        }

        /** The size (degrees) of a weather station's grid cell. */
        private const val STATION_GRID = 0.05

        private val PLACE_NAME = Regex("\\p{L}+([ '-]\\p{L}+)*")

        /** The program's built-in places by id (LocationManager.DEFAULT_HOME_ID: Oxford, as the program holds it). */
        private val BUILT_IN_PLACES = mapOf("gn:2640729" to Place("Oxford", null, 51.75, -1.26))

        /** Where the places the searches found are kept between runs of this server. */
        private val PLACES_FILE = java.io.File(System.getProperty("java.io.tmpdir"), "yo-local-server-places.tsv")

        /**
         * The position of a place "gn:<number>", made from its number: latitude -65..65, longitude
         * -180..180; null for other ids.
         */
        @JvmStatic
        fun placeOf(id: String): Pair<Double, Double>? {
            val n = Regex("gn:(\\d{1,12})").matchEntire(id)?.groupValues?.get(1)?.toLong() ?: return null
            return (n % 13000) / 100.0 - 65.0 to (n / 13000 % 36000) / 100.0 - 180.0
        }

        /** The id whose position (placeOf) is [lat], [lon] to a hundredth of a degree; null outside placeOf's range. */
        fun idOf(lat: Double?, lon: Double?): String? =
            if (lat == null || lon == null || lat < -65.0 || lat >= 64.995 || lon < -180.0 || lon >= 179.995) null
            else "gn:" + (Math.round((lat + 65.0) * 100) + 13000 * Math.round((lon + 180.0) * 100))

        /** The digest of a place as this server describes it; it changes when the place's data do. */
        @JvmStatic
        fun locationDigest(id: String, lat: Double, lon: Double): String = sha256Hex("$id/$lat/$lon").substring(0, 32) + "_" + timeZoneOf(lon)

        /** The time zone of a longitude, an hour for each 15 degrees, as "+hh:00" or "-hh:00". */
        @JvmStatic
        fun timeZoneOf(lon: Double): String {
            val hours = Math.round(lon / 15.0).toInt()
            return (if (hours < 0) "-" else "+") + "%02d:00".format(Math.abs(hours))
        }

        @JvmStatic
        fun sha256Hex(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        /** Runs the server until the process ends and prints the root domain to use. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = LocalServer(args.getOrNull(0) ?: "yo.local").start()
            println("LocalServer: root domain ${s.rootDomain} (names under ${s.localDomain} must resolve to this machine)")
        }
    }
}
