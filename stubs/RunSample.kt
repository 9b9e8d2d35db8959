// The sample app's start: does the Android host's part under Robolectric, with the stand-in server.
package com.mivitix.matcher.stubs

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.mivitix.matcher.sample.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File

/** `mvn -q test -Dtest=RunSample [-Dclicks=FILE]`: its name keeps it out of the plain test run. */
@RunWith(RobolectricTestRunner::class)
class RunSample {
    @Test
    fun run() {
        MatchingServer(File(System.getProperty("clicks", "stubs/clicks.json"))).use { server ->
            System.setProperty("matcher.baseUrl", server.baseUrl)
            val activity = openSample().start().postCreate(null).resume().visible().get()
            println(awaitMatch(activity))
            println(activity.findViewById<TextView>(R.id.debugDump).text)
        }
    }

    companion object {
        /** Creates the manifest's launcher activity, as Android does when the app is opened. */
        fun openSample(): ActivityController<Activity> {
            val context = RuntimeEnvironment.getApplication()
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(type, intent).create()
        }

        /** Runs the main looper until the status leaves "Matching…", and returns the status. */
        fun awaitMatch(activity: Activity): String {
            val status = activity.findViewById<TextView>(R.id.status)
            val deadline = System.currentTimeMillis() + 30_000
            while (status.text == "Matching…" && System.currentTimeMillis() < deadline) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            return status.text.toString()
        }
    }
}
