/*
 * Checks that MatchResult reads the API's JSON answer and survives a round trip through its cache
 * form.
 */
package com.mivitix.matcher

import org.junit.Assert.assertEquals
import org.junit.Test

class MatchResultTest {
    @Test
    fun apiAnswerKeepsWhatItsOutcomeCarries() {
        // This no-match answer also carries payload, confidence and click_id, yet the expected
        // result leaves them at their defaults: only probe_ip, candidates and best_confidence are
        // kept.
        val noMatch = """{"matched":false,"payload":{"a":1},"confidence":0.9,"click_id":"c",
            "probe_ip":"10.0.0.1","candidates":2,"best_confidence":0.4}"""
        assertEquals(
            MatchResult(matched = false, probeIp = "10.0.0.1", candidates = 2, bestConfidence = 0.4),
            MatchResult.fromApiJson(noMatch),
        )
        assertEquals(MatchResult(matched = true), MatchResult.fromApiJson("""{"matched":true}"""))
        // An array payload comes back as its JSON text.
        assertEquals("""[1,"x"]""", MatchResult.fromApiJson("""{"matched":true,"payload":[1,"x"]}""").payloadJson)
    }

    @Test
    fun cacheRestoresEveryFieldOfBothOutcomes() {
        val match = MatchResult(true, """{"a":1}""", 0.75, "c", probeIp = "p", candidates = 3, bestConfidence = 0.75)
        val noMatch = MatchResult(false, probeIp = "p", candidates = 0)
        for (result in listOf(match, noMatch)) {
            // After the round trip, only fromCache differs from the original.
            assertEquals(result.copy(fromCache = true), MatchResult.fromCacheJson(result.toCacheJson()))
        }
    }
}
