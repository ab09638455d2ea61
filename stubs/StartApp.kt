// The README's start command: starts the stand-in (StandInServer), opens com.example.MainActivity under Robolectric
// pointed at it, prints what the screen shows and saves target/screenshot.png. Not a test: surefire runs it only by name.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import com.example.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val server = StandInServer().start().useForApp()
        // The power button's endless animations would keep setup() drawing frames forever: frames run on the looper clock.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Let the catalog and the direct IP arrive: real threads answer, the main looper runs what they post.
        repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        val root = controller.get().window.decorView
        println("── screen ──")
        composeRoots(root).forEach { printNode(it.semanticsOwner.rootSemanticsNode, 0) }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("── screenshot: target/screenshot.png (${root.width}x${root.height}) ──")
        println("── stand-in log ──")
        server.log.forEach(::println)
        controller.pause().stop().destroy()
        server.stop()
    }

    private fun composeRoots(v: View): List<RootForTest> =
        listOfNotNull(v as? RootForTest) + ((v as? ViewGroup)?.children?.flatMap { composeRoots(it) }?.toList() ?: emptyList())

    /** One line per node that shows text, a description, a state or takes a click; children indented. */
    private fun printNode(n: SemanticsNode, depth: Int) {
        val c = n.config
        val parts = listOfNotNull(
            c.getOrNull(SemanticsProperties.Role)?.let { "<$it>" },
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            c.getOrNull(SemanticsProperties.EditableText)?.let { "[field: $it]" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
            c.getOrNull(SemanticsProperties.ToggleableState)?.let { "[$it]" },
            "[clickable]".takeIf { SemanticsActions.OnClick in c },
        )
        if (parts.isNotEmpty()) println("  ".repeat(depth) + parts.joinToString(" "))
        n.children.forEach { printNode(it, if (parts.isEmpty()) depth else depth + 1) }
    }
}
