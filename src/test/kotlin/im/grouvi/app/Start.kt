package im.grouvi.app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start under Robolectric, its host: the real App and LauncherActivity, then the
 * screen they reach, whose texts are printed and whose picture is left in target/start-screen.png.
 * Run by the README's start command (`mvn test -Dtest=Start`), not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val screen = Screens.launch()
        val root = screen.window.decorView
        println("Screen: " + screen.javaClass.simpleName)
        Screens.texts(root).forEach { println("  $it") }

        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/start-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/start-screen.png")
    }
}
