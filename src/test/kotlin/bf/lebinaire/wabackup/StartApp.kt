package bf.lebinaire.wabackup

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not a test; left out of the test run): MainActivity under Robolectric against the
 * stand-in server. -Dsteps="Field=text|Button" types into fields and taps what a user would;
 * then it prints the texts on the screen and saves target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : HostTest() {
    @Test fun start() {
        for (step in System.getProperty("steps", "").split("|").filter { it.isNotBlank() }) {
            val (target, text) = step.split("=", limit = 2).let { it[0] to it.getOrNull(1) }
            waitFor(target)
            if (text == null) click(target) else type(target, text)
            rule.waitForIdle(); runServices()
        }
        rule.waitForIdle()
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
        texts(rule.onRoot().fetchSemanticsNode()).forEach(::println)
        File("target/screen.png").outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screenshot: target/screen.png")
    }
}
