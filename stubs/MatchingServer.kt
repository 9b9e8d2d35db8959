// Stand-in for the matching server, which can't be had here: POST /v1/match against a file of clicks.
package com.mivitix.matcher.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

/**
 * Clicks are `{"click_id", "ip", "signals": {...}, "payload": {...}}`. The candidates are the clicks
 * from the probe's IP; a candidate's confidence is the share of its recorded signals that the
 * request repeats, and the best one matches at 0.5 or more.
 */
class MatchingServer(clicksFile: File, port: Int = 0) : AutoCloseable {
    private val clicks = JSONArray(clicksFile.readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    @Volatile
    var requests = 0
        private set

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/match") { exchange ->
            try { handle(exchange) } finally { exchange.close() }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        requests++
        if (exchange.requestMethod != "POST") return reply(exchange, 405, JSONObject())
        val signals = try {
            JSONObject(exchange.requestBody.reader().readText()).getJSONObject("signals")
        } catch (_: JSONException) {
            return reply(exchange, 400, JSONObject().put("error", "body must be {\"signals\": {...}}"))
        }
        val probeIp = exchange.requestHeaders.getFirst("X-Forwarded-For")?.substringBefore(',')?.trim()
            ?: exchange.remoteAddress.address.hostAddress
        val candidates = (0 until clicks.length()).map { clicks.getJSONObject(it) }
            .filter { it.optString("ip") == probeIp }
        val best = candidates.map { it to confidence(it.optJSONObject("signals") ?: JSONObject(), signals) }
            .maxByOrNull { it.second }
        val answer = JSONObject().put("probe_ip", probeIp).put("candidates", candidates.size)
        if (best != null && best.second >= 0.5) {
            answer.put("matched", true)
                .put("payload", best.first.optJSONObject("payload") ?: JSONObject.NULL)
                .put("confidence", best.second)
                .put("click_id", best.first.optString("click_id"))
        } else {
            answer.put("matched", false)
            if (best != null) answer.put("best_confidence", best.second)
        }
        reply(exchange, 200, answer)
    }

    private fun confidence(recorded: JSONObject, sent: JSONObject): Double {
        if (recorded.length() == 0) return 0.0
        val same = recorded.keys().asSequence().count { same(recorded.get(it), sent.opt(it)) }
        return same.toDouble() / recorded.length()
    }

    private fun same(a: Any, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
