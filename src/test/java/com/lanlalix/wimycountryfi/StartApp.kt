package com.lanlalix.wimycountryfi

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess

/** `mvn -q test-compile exec:java` (or plain `java -cp ... com.lanlalix.wimycountryfi.StartApp`):
 *  starts the manifest's launcher activity under Robolectric, prints its texts, saves a PNG. */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        // nativeruntime-dist-compat 1.0.19 ships native/linux/x86_64 only (no linux/aarch64):
        // real rendering (NATIVE graphics) on x86_64, a text-only start (LEGACY) elsewhere
        val native = System.getProperty("os.arch") in setOf("amd64", "x86_64")
        System.setProperty("robolectric.graphicsMode", System.getProperty("startapp.graphics", if (native) "NATIVE" else "LEGACY"))
        args.firstOrNull()?.let { System.setProperty("startapp.png", it) }
        val result = JUnitCore().run(LaunchApp::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // Robolectric's "SDK 35 Main Thread" and Glide's pools are non-daemon threads:
        // without an explicit exit, exec:java (and plain java) wait forever
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Not matched by surefire's default includes (*Test, Test*, *Tests, *TestCase), so `mvn test` skips it. */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(intent, 0).first().activityInfo
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        repeat(50) { // let coroutines, Glide and Lottie settle
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(5)
        }
        val root = activity.window.decorView
        println("== ${info.name} (${root.width}x${root.height}) ==")
        dump(root)
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") { println("no screenshot (LEGACY graphics)"); return }
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File(System.getProperty("startapp.png", "target/screenshots/app.png")).absoluteFile
        out.parentFile.mkdirs()
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
    }

    private fun dump(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotEmpty()) println("  [${v.javaClass.simpleName}] ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i))
    }
}
