/*
 * The app's start command (host's part, test source, never packed into the app): Robolectric creates
 * AldetraApp and the launcher activity as Android would, with the stand-ins running; the visible texts
 * of the main screen are printed and a PNG of it is written to target/main-screen.png.
 *   mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.aldetra.stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AppStart {
    @Test
    fun start() {
        PosHost().use { host ->
            val activity = host.launch().get()
            host.settle()
            val root = activity.window.decorView
            visibleTexts(root).forEach { println("SCREEN: $it") }
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/main-screen.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("SCREEN PNG: $png")
        }
    }

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
