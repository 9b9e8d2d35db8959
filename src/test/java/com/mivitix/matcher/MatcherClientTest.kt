/*
 * Runs MatcherClient under Robolectric against a local MatchingServer that reads the stub clicks
 * file, with a fresh server for each test that is closed afterwards. Tests either wait on a queue
 * for the asynchronous callback or read a result set synchronously. The server's request count
 * shows how many attempts reached it.
 */
package com.mivitix.matcher

import android.content.Context
import android.os.Build
import com.mivitix.matcher.stubs.MatchingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MatcherClientTest {
    private val server = MatchingServer(File("stubs/clicks.json"))
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = server.close()

    private fun MatcherClient.await(): MatchResult {
        val results = LinkedBlockingQueue<MatchResult>()
        matchOnce(context) { results.put(it) }
        // If no result arrives within 30 seconds, poll gives null and the !! throws.
        return results.poll(30, TimeUnit.SECONDS)!!
    }

    /** Delivers synchronously or not at all: only a cached answer comes back before matchOnce returns. */
    private fun MatcherClient.atOnce(): MatchResult? {
        var result: MatchResult? = null
        matchOnce(context) { result = it }
        return result
    }

    @Test
    fun matchOnceDeliversTheServersMatch() {
        val expected = MatchResult(
            matched = true,
            payloadJson = """{"campaign":"winter-sale","deep_link":"mivitix:\/\/offer\/42"}""",
            confidence = 1.0, clickId = "clk-local-1", probeIp = "127.0.0.1", candidates = 1,
        )
        assertEquals(expected, MatcherClient(context, server.baseUrl).await())
    }

    @Test
    fun laterCallsAnswerFromTheCacheUntilItIsCleared() {
        val client = MatcherClient(context, server.baseUrl)
        var inFlight: MatchResult? = null
        client.matchOnce(context) { inFlight = it }
        // Called again before that attempt ends, as when the activity is recreated on rotation.
        val second = client.await()
        val first = inFlight!!
        // Both the overlapping call and the later one get the first answer marked fromCache, and
        // the server sees only one request.
        assertEquals(first.copy(fromCache = true), second)
        assertEquals(first.copy(fromCache = true), client.atOnce())
        assertEquals(1, server.requests)
        client.clearCache()
        // After clearCache, the next call goes to the server again and returns an uncached result.
        assertEquals(first, client.await())
        assertEquals(2, server.requests)
    }

    @Test
    fun requestBodyCarriesTheDevicesSignals() {
        val body = MatcherClient(context, server.baseUrl).collectSignals(context).toJson()
        // The body's only top-level key is signals.
        assertEquals(listOf("signals"), body.keys().asSequence().toList())
        val signals = body.getJSONObject("signals")
        assertEquals(TimeZone.getDefault().id, signals.getString("timezone"))
        // The locale and the 320x470 screen match Robolectric's default device configuration.
        assertEquals("en-US", signals.getString("locale"))
        assertEquals(320, signals.getInt("screen_w"))
        assertEquals(470, signals.getInt("screen_h"))
        assertEquals(Build.MODEL, signals.getString("model"))
    }

    @Test
    fun failedAttemptsGiveNoMatchAndStillCount() {
        val notFound = MatcherClient(context, "${server.baseUrl}/missing")
        // A 404 from the missing path yields a plain no-match, which is then cached like any other
        // answer.
        assertEquals(MatchResult(matched = false), notFound.await())
        assertEquals(MatchResult(matched = false, fromCache = true), notFound.atOnce())

        val closed = MatchingServer(File("stubs/clicks.json")).apply { close() }
        // clearCache drops the no-match cached just above, so this call really tries the closed
        // port.
        val unreachable = MatcherClient(context, closed.baseUrl).apply { clearCache() }
        // A connection failure also gives a plain no-match.
        assertEquals(MatchResult(matched = false), unreachable.await())
    }
}
