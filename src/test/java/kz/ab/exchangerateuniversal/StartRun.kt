/*
 * Starts the app on a 1080 by 1920 pixel window, waits for the Home rates, then lays out and draws
 * the whole window by hand. It prints the visible texts and saves a PNG of the window, and it
 * makes no assertions.
 */
package kz.ab.exchangerateuniversal

import android.graphics.Bitmap
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs MainActivity against the stand-in server, waits for the Home screen's rates,
 * prints the texts on the screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    @Test
    fun start() {
        val activity = launch().get()
        // The "?: 0" treats a list without an adapter as empty, so the wait continues.
        waitUntil { (activity.findViewById<RecyclerView>(R.id.rvRates).adapter?.itemCount ?: 0) > 0 }
        val root = activity.window.decorView
        // Robolectric does not give the window a real size, so it is measured with EXACTLY specs
        // and laid out at 1080 by 1920 before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        texts(root).filter { it.isNotBlank() }.forEach(::println)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        // The path is relative to the working directory, so a missing target folder makes this
        // throw.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("country: ${activity.currentCountry}, package: ${activity.packageName}, screenshot: target/start.png")
    }
}
