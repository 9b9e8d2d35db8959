/*
 * Sample screen that runs a device match through MatcherClient and shows the collected request
 * signals and the match response as one copyable text dump. Each match first renders a pending
 * view, then renders again once the result callback fires. showSignalsPreview is the only
 * renderer: it rebuilds the status label and the dump each time and stores the dump for the copy
 * button. Retry clears the client cache before matching again.
 */
package com.mivitix.matcher.sample

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mivitix.matcher.DeviceSignals
import com.mivitix.matcher.MatchResult
import com.mivitix.matcher.MatcherClient
import com.google.android.material.button.MaterialButton

class MainActivity : AppCompatActivity() {
    private lateinit var client: MatcherClient
    private lateinit var statusView: TextView
    private lateinit var debugDump: TextView
    /**
     * Written only by showSignalsPreview; the copy button puts it on the clipboard unchanged.
     */
    private var lastCopyText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        statusView = findViewById(R.id.status)
        debugDump = findViewById(R.id.debugDump)

        client = MatcherClient(
            this,
            BuildConfig.MATCHER_BASE_URL
        )

        findViewById<MaterialButton>(R.id.copyBtn).setOnClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("matcher-debug", lastCopyText))
            Toast.makeText(this, "Скопировано", Toast.LENGTH_SHORT).show()
        }

        findViewById<MaterialButton>(R.id.retryBtn).setOnClickListener {
            // Clears the client's cache before a new match so the retry does not reuse cached
            // state.
            client.clearCache()
            statusView.text = "Matching…"
            runMatch()
        }

        showSignalsPreview(client.collectSignals(this), null, pending = true)
        runMatch()
    }

    private fun runMatch() {
        // The signals are captured by the callback below, so the final render shows the same
        // snapshot as the pending one.
        val signals = client.collectSignals(this)
        showSignalsPreview(signals, null, pending = true)

        client.matchOnce(this) { result ->
            runOnUiThread {
                showSignalsPreview(signals, result, pending = false)
            }
        }
    }

    private fun showSignalsPreview(
        signals: DeviceSignals,
        result: MatchResult?,
        pending: Boolean
    ) {
        val requestJson = signals.toPrettyJson()

        val ipNote = "IP не отправляется из приложения — сервер берёт его из TCP / X-Forwarded-For"

        // Pending is checked first, so any result passed with pending = true is ignored; after
        // that, a null result shows as unknown and the later branches can read result without null
        // checks.
        val responseBlock = when {
            pending -> "status: pending…"
            result == null -> "status: unknown"
            result.matched -> buildString {
                appendLine("matched: true")
                appendLine("confidence: ${result.confidence}")
                appendLine("click_id: ${result.clickId}")
                appendLine("probe_ip: ${result.probeIp}")
                appendLine("candidates: ${result.candidates}")
                appendLine("from_cache: ${result.fromCache}")
                appendLine("payload: ${result.payloadJson}")
            }
            else -> buildString {
                appendLine("matched: false")
                appendLine("probe_ip: ${result.probeIp}")
                appendLine("candidates: ${result.candidates}")
                appendLine("best_confidence: ${result.bestConfidence}")
                appendLine("from_cache: ${result.fromCache}")
                appendLine("payload: (none)")
                appendLine("hint: compare probe_ip with click.ip in DB (need same or strong soft match)")
            }
        }

        statusView.text = when {
            pending -> "Matching…"
            // A null result and a result with matched false both show No match.
            result?.matched == true -> "Matched"
            else -> "No match"
        }

        val dump = buildString {
            appendLine("api: ${BuildConfig.MATCHER_BASE_URL}/v1/match")
            appendLine(ipNote)
            appendLine()
            appendLine("request body:")
            appendLine(requestJson)
            appendLine()
            appendLine("response:")
            // Trailing newlines left by appendLine are trimmed, so the dump ends on its last
            // field.
            append(responseBlock.trimEnd())
        }

        lastCopyText = dump
        debugDump.text = dump
    }
}
