// The start: runs the app in its host, Robolectric, as Android would, against the tracker backend
// from stubs/. Run by the README's start command; not part of the test suite.
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.TrackerBackend
import com.jalvilin.gpstracker.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Native graphics mode makes the draw calls below render real pixels into the bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Ports 0 let the system choose free ports. The tracker key is "tracker", with a 10 s
        // interval, 20 m distance and the update file under stubs/.
        val backend = TrackerBackend(0, 0, "tracker", 10, 20, "stubs/update.json")
        // Set before the activity is built, since the backend's ports are only known after it has
        // started.
        System.setProperty("tracker.api", backend.apiAddress())
        System.setProperty("tracker.update", backend.updateAddress())
        try {
            val activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The user taps Allow on the permission request.
            val request = shadowOf(activity).lastRequestedPermission
            shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
            // Delivers the result as if every requested permission had been granted.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            // Thirty rounds of idling with 100 ms sleeps give background work about three seconds
            // to post its results, such as dialogs, to the main thread.
            repeat(30) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }

            // The activity's window comes first, then each dialog that is still showing.
            val windows = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
            windows.forEach { println("--- window"); printTexts(it) }

            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            for (window in windows) {
                canvas.save()
                // Centres each window on the activity's screen. For example, a 600 px wide dialog
                // on a 1080 px screen is shifted by 240 px.
                canvas.translate((screen.width - window.width) / 2f, (screen.height - window.height) / 2f)
                window.draw(canvas)
                canvas.restore()
            }
            // Relative to the working directory. The absolute path is what gets printed.
            val png = File("target/screen.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to $png")
        } finally {
            // Runs even when something above fails. Closing the TCP socket also ends the backend's
            // accept loop.
            backend.stop()
        }
    }

    /**
     * Prints the visible text of a view tree depth first. Edit fields show their hint in brackets,
     * then their text.
     */
    private fun printTexts(view: View) {
        // Returning here also skips every child of a hidden view, since children are only visited
        // below.
        if (view.visibility != View.VISIBLE) return
        if (view is EditText) println("[${view.hint}] ${view.text}")
        else if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
