package kz.ab.exchangerateuniversal

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the stand-in server of stubs/server once per JVM and points the app's network layer at it. */
object StubServer {
    val url: String by lazy {
        val process = ProcessBuilder("python3", "stubs/server/server.py", "--port", "0")
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val url = process.inputStream.bufferedReader().readLine().substringAfter(" on ")
        System.setProperty("exchangerate.server", url)
        url
    }
}

/** Runs the main looper until [done] holds, while the app's background loads finish. */
fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        // A view that is not there yet, e.g. while an activity is recreated, counts as not done.
        if (runCatching(done).getOrDefault(false)) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met in $timeoutMs ms")
}

/** Launches MainActivity as a device would, with the stand-in server answering. */
fun launch(): ActivityController<MainActivity> {
    StubServer.url
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Every text shown under [view], depth first. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
