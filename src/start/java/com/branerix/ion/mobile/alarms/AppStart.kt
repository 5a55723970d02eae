package com.branerix.ion.mobile.alarms

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.branerix.ion.mobile.stub.StubService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part of a start: Robolectric stands for the device. It starts the stand-in service,
 * launches SplashActivity under the manifest's application, follows the activities it starts,
 * prints the texts of the screen that shows and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // Port 0 lets the system pick a free port. The printed config points both addresses at
        // that URL so it can be entered as a connection.
        val service = StubService.start(0)
        println("Stand-in service at ${service.url()}; connection config for it: " +
                "{\"iu\":\"${service.url()}\",\"ti\":\"TENANT\",\"pu\":\"${service.url()}/TENANT/as/\"}")
        var shown: Activity = Robolectric.setupActivity(SplashActivity::class.java)
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity takes the oldest pending start off the queue, so a chain of
            // screens is followed one step at a time until the queue is empty.
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            // Each started activity is built with the intent the app sent, so its extras reach it
            // as they would on a device.
            shown = Robolectric.buildActivity(type, next).setup().get()
        }
        val root = shown.window.decorView
        println("Screen: ${shown.javaClass.simpleName}")
        printTexts(root)
        // The bitmap takes the decor view's laid-out size, and native graphics mode lets draw put
        // real pixels into it.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and each run overwrites the file.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-screen.png")
        service.stop()
    }

    private fun printTexts(view: View) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
