/*
 * Drives MainActivity through Robolectric and reads back what its Compose screen shows. launch and
 * screenTexts are shared with MainActivityTest, and launch must come first so the screen has
 * composed before screenTexts walks its semantics tree. start then renders the decor view to a PNG
 * file.
 */
package com.example.myapplication

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, with Robolectric as Android's host: launches MainActivity as Android does, prints
 * each text the screen shows (header first) and writes the screen to target/screen.png.
 * Run it with `mvn -q test -Dtest=Launcher`; its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val activity = launch()
        screenTexts(activity).forEach(::println)
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which is set by the time launch
        // returns.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 has no effect on the output. The path is
        // relative to the working directory.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Starts MainActivity (create, start, resume, visible) and lets the screen compose. */
fun launch(): Activity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Idling runs the pending main-looper tasks, so composition and layout finish before any text
    // is read.
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

/** Each text that the activity's Compose screen shows, in screen order. */
fun screenTexts(activity: Activity): List<String> {
    // Depth-first search that checks the view itself before its children and returns the first
    // ViewRootForTest found.
    fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }
    // Pre-order traversal: a node's own texts come before its children's, which puts the header
    // ahead of the rows.
    fun texts(node: SemanticsNode): List<String> =
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + node.children.flatMap(::texts)
    // The unmerged tree keeps each text on its own node; !! throws if no Compose root is found.
    return texts(composeRoot(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
}
