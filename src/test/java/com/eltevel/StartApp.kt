/*
 * Starts the app and waits until the current wallpaper's bitmap is in Fresco's memory cache. It
 * then prints the counter, the id with its image URI, and the checked list's label. Finally it
 * draws the window into a bitmap and writes it out as PNG.
 */
package com.eltevel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import android.widget.ToggleButton
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not one of the tests): Robolectric creates MyApplication and
 * launches MainActivity against the wallpaper server stand-in, then this prints what the screen
 * shows and saves target/screenshot.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        // Fresco's native memory and codecs don't load on the JVM: the same pipeline on Java memory.
        val app = RuntimeEnvironment.getApplication()
        // Drops the pipeline the application's start built, so that the Java-memory pipeline
        // configured next is the one in use.
        Fresco.shutDown()
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .experiment().setNativeCodeDisabled(true).build())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.adapter!!.count > 0 }
        // imagesBig holds the placeholder [ID], which is replaced with the current id to get the
        // URI whose cache entry marks the image as decoded.
        val imageUri = Uri.parse(Config.server.imagesBig.replace("[ID]", activity.currentId))
        idleUntil { Fresco.getImagePipeline().isInBitmapMemoryCache(imageUri) }

        val list = listOf(R.id.btnNews, R.id.btnTop, R.id.btnFavor)
            .map { activity.findViewById<ToggleButton>(it) }.first { it.isChecked }.textOn
        println("Page counter: ${activity.findViewById<TextView>(R.id.tvPageCounter).text}")
        println("Wallpaper: ${activity.currentId} ($imageUri)")
        println("List: $list")

        val root = activity.window.decorView
        // Sized from the decor view, which has its width and height after setup()'s layout pass.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // The first frame starts the page's fade-in; the second, a second later, shows it whole.
        root.draw(Canvas(bitmap))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        root.draw(Canvas(bitmap))
        // The quality value 100 has no effect for PNG, which is lossless.
        File("target/screenshot.png").also { FileOutputStream(it).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) } }
        println("Screenshot: target/screenshot.png")
    }
}
