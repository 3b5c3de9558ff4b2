/*
 * Draws the first screen MainActivity shows at a fixed 360×640 dp xhdpi size into a PNG, using
 * Robolectric's native graphics so the drawing produces real pixels.
 */
package com.meldavia.shop

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (`mvn test -Dtest=StartApp`): the host's part. Starts the shop server's
 * replacement, launches the app as Android does and writes the screen it shows to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val screen = Host.launch().window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        // PNG is lossless, so the quality of 100 has no effect. The path is relative to the
        // working directory.
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
