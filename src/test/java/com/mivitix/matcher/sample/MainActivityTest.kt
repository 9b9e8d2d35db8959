/*
 * Drives the sample app's launcher activity under Robolectric against one MatchingServer shared by
 * the whole class. The tests check the status text, the debug dump of request and response, the
 * retry and copy buttons, and the no-match hint. awaitMatch runs the main looper until the status
 * leaves its in-progress text.
 */
package com.mivitix.matcher.sample

import android.app.Activity
import android.content.ClipboardManager
import android.view.View
import android.widget.TextView
import com.mivitix.matcher.stubs.MatchingServer
import com.mivitix.matcher.stubs.RunSample.Companion.awaitMatch
import com.mivitix.matcher.stubs.RunSample.Companion.openSample
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        // BuildConfig reads matcher.baseUrl once per run, so the app's tests share this server.
        private lateinit var server: MatchingServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = MatchingServer(File("stubs/clicks.json"))
            System.setProperty("matcher.baseUrl", server.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.close()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun launchShowsTheMatchBesideItsRequest() {
        val activity = openSample().get()
        // Right after creation, the request is still in flight.
        assertEquals("Matching…", activity.text(R.id.status))
        assertEquals("Matched", awaitMatch(activity))
        val dump = activity.text(R.id.debugDump)
        assertTrue(dump, dump.startsWith("api: ${server.baseUrl}/v1/match\n"))
        // The request body is shown pretty-printed with a two-space indent, with signals at the
        // top.
        assertTrue(dump, dump.contains("request body:\n{\n  \"signals\": {\n    \"timezone\""))
        assertTrue(dump, dump.contains("response:\nmatched: true\nconfidence: 1.0\nclick_id: clk-local-1"))
    }

    @Test
    fun relaunchAnswersFromTheCacheAndRetryAsksAgain() {
        awaitMatch(openSample().get())
        val again = openSample().get()
        // A second launch in the same test gets the cached answer, because the cache outlives the
        // first activity.
        assertTrue(again.text(R.id.debugDump).contains("from_cache: true"))
        again.findViewById<View>(R.id.retryBtn).performClick()
        // Retry puts the status back to in-progress and asks the server afresh, so the new answer
        // is no longer from the cache.
        assertEquals("Matching…", again.text(R.id.status))
        assertEquals("Matched", awaitMatch(again))
        assertTrue(again.text(R.id.debugDump).contains("from_cache: false"))
    }

    @Test
    fun copyPutsTheDumpOnTheClipboard() {
        val activity = openSample().get()
        awaitMatch(activity)
        activity.findViewById<View>(R.id.copyBtn).performClick()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals(activity.text(R.id.debugDump), clipboard.primaryClip!!.getItemAt(0).text.toString())
        // The confirmation toast is expected in Russian even under the default English locale.
        assertEquals("Скопировано", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "fr-rFR-w480dp-h800dp")
    fun weakCandidateShowsNoMatchWithTheHint() {
        val activity = openSample().get()
        assertEquals("No match", awaitMatch(activity))
        val dump = activity.text(R.id.debugDump)
        assertTrue(dump, dump.contains("matched: false\nprobe_ip: 127.0.0.1\ncandidates: 1\nbest_confidence: 0.4"))
        // When matched is false, the dump adds a hint.
        assertTrue(dump, dump.contains("hint: compare probe_ip with click.ip in DB"))
    }
}
