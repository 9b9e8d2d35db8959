package com.mivitix.matcher

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MatcherClient(private val baseUrl: String, private val prefs: SharedPreferences) {

    /**
     * Trailing slashes are trimmed so the request URL does not become "//v1/match"; the primary
     * constructor uses baseUrl as given.
     */
    constructor(context: Context, baseUrl: String) : this(
        baseUrl.trimEnd('/'),
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
    )

    /**
     * Run the one-time deferred match. Returns instantly from cache on every
     * launch after the first attempt; otherwise does a single network attempt.
     * Failures of that attempt (including network errors) yield [MatchResult]
     * with [MatchResult.matched] = false.
     *
     * Threading: returns immediately with a cached result; the network attempt
     * runs off the main thread and invokes [callback] when finished.
     */
    fun matchOnce(context: Context, callback: Callback) {
        // A cached result is delivered synchronously on the calling thread, with no network work.
        prefs.getString(KEY_RESULT, null)?.let {
            callback.onResult(MatchResult.fromCacheJson(it))
            return
        }
        // An attempt with no stored result still counts as done and reports a no-match instead of
        // retrying.
        if (prefs.getBoolean(KEY_ATTEMPTED, false)) {
            callback.onResult(MatchResult(matched = false, fromCache = true))
            return
        }

        // The executor is one thread shared by all instances, so attempts run one at a time; the
        // callback then runs on that thread, not the main thread.
        executor.execute {
            // A call made while an earlier attempt was in flight, e.g. from an activity recreated
            // on rotation, gets that attempt's stored result instead of a second attempt.
            prefs.getString(KEY_RESULT, null)?.let {
                callback.onResult(MatchResult.fromCacheJson(it))
                return@execute
            }
            val result = try {
                performMatch(collectSignals(context))
            } catch (_: Exception) {
                MatchResult(matched = false)
            }
            // Mark attempted regardless of outcome — one attempt, ever.
            prefs.edit()
                .putBoolean(KEY_ATTEMPTED, true)
                .putString(KEY_RESULT, result.toCacheJson())
                .apply()
            // apply() writes in the background, so the preferences may not be on disk yet when the
            // callback runs.
            callback.onResult(result)
        }
    }

    fun collectSignals(context: Context): DeviceSignals {
        val dm = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        // Real metrics include the areas taken by system bars, giving the full physical screen
        // size.
        display.getRealMetrics(dm)

        return DeviceSignals(
            timezone = TimeZone.getDefault().id,
            locale = Locale.getDefault().toLanguageTag(),
            screenW = dm.widthPixels,
            screenH = dm.heightPixels,
            screenDpr = dm.density.toDouble(),
            osVersion = Build.VERSION.RELEASE ?: "",
            model = Build.MODEL ?: "",
        )
    }

    private fun performMatch(signals: DeviceSignals): MatchResult {
        val url = URL("$baseUrl/v1/match")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Connect and read each allow 10 s, so one attempt can take about 20 s before failing.
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        try {
            OutputStreamWriter(conn.outputStream, "UTF-8").use {
                it.write(signals.toJson().toString())
            }
            val status = conn.responseCode
            // The body is read for any status before disconnecting; a non-2xx status then yields a
            // no-match without parsing it.
            val input = if (status in 200..299) conn.inputStream else conn.errorStream
            val body = BufferedReader(InputStreamReader(input, "UTF-8")).use { it.readText() }
            if (status !in 200..299) return MatchResult(matched = false)
            return MatchResult.fromApiJson(body)
        } finally {
            conn.disconnect()
        }
    }

    fun clearCache() {
        // Allows re-running a match (undoes "one attempt, ever").
        prefs.edit().remove(KEY_ATTEMPTED).remove(KEY_RESULT).apply()
    }

    fun interface Callback {
        fun onResult(result: MatchResult)
    }

    companion object {
        private const val PREFS = "mivitix_matcher"
        private const val KEY_ATTEMPTED = "match_attempted"
        private const val KEY_RESULT = "match_result"

        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
