/*
 * Drives MainActivity under Robolectric and checks what the user sees. This covers the toolbar and
 * two-tab navigation, the permission retry-or-exit dialog, the update prompt from a local
 * TrackerBackend, the status label and button for each TrackerStatus, the map tab with its capped
 * track, and the About dialog. Most tests launch through launchWithPermissions, which grants
 * location and notification access first. UI work queued on the main looper only runs when a test
 * idles it with ShadowLooper.
 */
package com.jalvilin.gpstracker

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import backend.TrackerBackend
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalvilin.gpstracker.dialogs.MessageDialog
import com.jalvilin.gpstracker.dialogs.TrackerRegistrationDialog
import com.jalvilin.gpstracker.tracker.TrackerStatus
import com.jalvilin.gpstracker.tracker.TrackerSystem
import com.jalvilin.gpstracker.ui.MapViewModel
import com.jalvilin.gpstracker.ui.MapsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launchShowsToolbarNavigationAndTrackerTab() {
        // Permissions are granted before launch, so no permission dialog interrupts it.
        val activity = launchWithPermissions() as MainActivity
        assertNotNull(activity.supportActionBar)
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // The bottom navigation holds exactly two items and opens on the tracker tab.
        assertEquals(2, nav.menu.size())
        assertEquals(R.id.navigation_tracker, nav.selectedItemId)
        // The id label shows the tracker id, which is ten digits long.
        assertTrue(activity.findViewById<TextView>(R.id.lblTrackerId).text.matches(Regex("\\d{10}")))
    }

    @Test
    fun eachDeniedPermissionShowsRetryOrExitThenAllGrantedInitializes() {
        // The activity is built without granted permissions, so it requests them itself.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(android.Manifest.permission.POST_NOTIFICATIONS))
        // Results are given in requestedPermissions order: the first is denied and the second
        // granted. A single denial is enough to raise the MessageDialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        ShadowLooper.idleMainLooper()
        val dialogs = activity.supportFragmentManager.fragments.filterIsInstance<MessageDialog>()
        assertEquals(1, dialogs.size)
        // The dialog is not cancelable, so the user has to pick retry or exit.
        assertFalse(dialogs[0].isCancelable)
        val shown = dialogs[0].dialog as AlertDialog
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Retry sends a fresh permission request, seen here as a different request object.
        assertTrue(shadowOf(activity).lastRequestedPermission !== request)
        shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(activity.isFinishing)

        val next = shadowOf(activity).lastRequestedPermission
        // Granting every permission of the latest request leads on to initialization, which opens
        // the TrackerRegistrationDialog.
        activity.onRequestPermissionsResult(next.requestCode, next.requestedPermissions,
            IntArray(next.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        ShadowLooper.idleMainLooper()
        assertEquals(1, activity.supportFragmentManager.fragments.filterIsInstance<TrackerRegistrationDialog>().size)
    }

    /**
     * Serves an update JSON from a TrackerBackend, with latestVersionCode set to versionCode and
     * latestVersion set to 1.<versionCode>, so 2 gives 1.2. It then launches the activity and
     * returns the showing dialog titled Update available, or null. The finally block stops the
     * backend even if launch throws.
     */
    private fun updateDialogFor(versionCode: Int): AlertDialog? {
        val json = File.createTempFile("update", ".json")
        json.writeText("""{"latestVersion": "1.$versionCode", "latestVersionCode": $versionCode, "url": "http://127.0.0.1/app.apk"}""")
        val backend = TrackerBackend(0, 0, "secret", 10, 20, json.path)
        // The tracker.update property points the app's update check at this backend.
        System.setProperty("tracker.update", backend.updateAddress())
        try {
            launchWithPermissions()
            // The check's answer arrives asynchronously. The sleep gives it time to land before
            // the main looper is idled to show the dialog.
            Thread.sleep(1000)
            ShadowLooper.idleMainLooper()
            return ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().firstOrNull { it.isShowing && shadowOf(it).title == "Update available" }
        } finally {
            backend.stop()
        }
    }

    @Test
    fun newerVersionShowsNonCancelableUpdateDialogAndSameVersionNothing() {
        val dialog = updateDialogFor(2)!!
        assertTrue(shadowOf(dialog).message.contains("1.2"))
        assertFalse(shadowOf(dialog).isCancelable)
        // The neutral button must not be visible, so the dialog offers no third choice.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isShown)
        dialog.dismiss()
        // Version code 1 is the same-version case named in the test, and it brings up no dialog.
        assertNull(updateDialogFor(1))
    }

    @Test
    fun statusLabelAndButtonFollowEachStatus() {
        val activity = launchWithPermissions()
        val label = activity.findViewById<TextView>(R.id.lblStatus)
        val button = activity.findViewById<Button>(R.id.btnTrack)
        for (status in TrackerStatus.values()) {
            // Setting the shared LiveData and then idling lets the activity's observers redraw the
            // label and button before the checks.
            TrackerSystem.trackerStatus.value = status
            ShadowLooper.idleMainLooper()
            assertEquals(status.message, label.text)
            assertEquals(app.getColor(status.colorRes), label.currentTextColor)
            // Only NOT_STARTED shows Start Tracking. Every other status, GETTING_SETTINGS
            // included, shows Stop Tracking.
            assertEquals(if (status == TrackerStatus.NOT_STARTED) "Start Tracking" else "Stop Tracking", button.text)
        }
        // The five statuses share three colors.
        assertEquals(3, TrackerStatus.values().map { it.colorRes }.distinct().size)
        // The shared status is put back so later tests start from NOT_STARTED.
        TrackerSystem.trackerStatus.value = TrackerStatus.NOT_STARTED
    }

    @Test
    fun mapTabHoldsTheMapAndTheTrackStaysBounded() {
        val activity = launchWithPermissions() as FragmentActivity
        // Selecting the map item makes the nav host show MapsFragment, which holds a
        // SupportMapFragment.
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_map
        ShadowLooper.idleMainLooper()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main2)!!
        val maps = host.childFragmentManager.primaryNavigationFragment as MapsFragment
        assertTrue(maps.childFragmentManager.findFragmentById(R.id.map) is SupportMapFragment)

        // MapViewModel is shared state, so it is emptied before counting.
        MapViewModel.clear()
        repeat(510) { MapViewModel.addPoint(android.location.Location("gps").apply { latitude = it / 100.0 }) }
        // 510 points go in, with latitudes 0.00 to 5.09, and only 501 stay. The newest point,
        // 5.09, is last, so the track is capped rather than cut off at the end.
        assertEquals(501, MapViewModel.points.size)
        assertEquals(5.09, MapViewModel.points.last().latitude, 0.0)
    }

    @Test
    fun aboutButtonOpensAboutDialogWithClose() {
        val activity = launchWithPermissions()
        activity.findViewById<Button>(R.id.btnAbout).performClick()
        ShadowLooper.idleMainLooper()
        // The About dialog is the latest one shown; its positive button reads Close and its
        // content view exists.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertNotNull(dialog.findViewById<TextView>(android.R.id.content))
    }
}
