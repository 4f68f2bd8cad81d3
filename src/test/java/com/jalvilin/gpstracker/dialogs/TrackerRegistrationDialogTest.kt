/*
 * Runs TrackerRegistrationDialog against the shared TrackerBackend from TestUtil. It checks that
 * empty fields are refused with a toast, that the dialog stays open when the server refuses, and
 * that it closes and stores the details on success. It also checks that the Settings button
 * reopens the dialog prefilled, and that cancelling while unregistered finishes the activity.
 */
package com.jalvilin.gpstracker.dialogs

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.jalvilin.gpstracker.R
import com.jalvilin.gpstracker.backend
import com.jalvilin.gpstracker.TrackerRegistration
import com.jalvilin.gpstracker.launchWithPermissions
import com.jalvilin.gpstracker.tracker.TrackerSettings
import com.jalvilin.gpstracker.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TrackerRegistrationDialogTest {
    init {
        // Touching backend starts it and sets the tracker.api and tracker.update properties before
        // any activity launches.
        backend
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Fills the three fields and presses the positive button, then idles so the dialog's checks
     * and toast run.
     */
    private fun AlertDialog.fill(name: String, contact: String, password: String) {
        findViewById<EditText>(R.id.txtName)!!.setText(name)
        findViewById<EditText>(R.id.txtContact)!!.setText(contact)
        findViewById<EditText>(R.id.txtPassword)!!.setText(password)
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun registerChecksFieldsStoresDetailsAndSettingsReopensIt() {
        val activity = launchWithPermissions() as FragmentActivity
        val dialog = latestDialog()
        // The warning label stays hidden on first display.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.lblWarning)!!.visibility)
        // Each case blanks one field in turn. A contact of a single space counts as empty, and
        // every case leaves the dialog open.
        for ((fields, toast) in listOf(listOf("", "555", "pw") to "Enter your name!",
                listOf("Ann", " ", "pw") to "Enter contact number!", listOf("Ann", "555", "") to "Enter password!")) {
            dialog.fill(fields[0], fields[1], fields[2])
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertTrue(dialog.isShowing)
        }

        dialog.fill("Ann", "555", "wrong")
        // The wrong password is refused by the server, the error reaches the user as a toast, and
        // the dialog stays open.
        waitFor("the error toast") { ShadowToast.getTextOfLatestToast() == "Unauthorized" }
        assertTrue(dialog.isShowing)

        // This password matches the one passed to TrackerBackend in TestUtil.
        dialog.fill("Ann", "555", "secret")
        waitFor("registration") { ShadowToast.getTextOfLatestToast() == "Tracker registered!" }
        assertFalse(dialog.isShowing)
        assertTrue(TrackerRegistration.isRegistered())
        // The backend keeps registrations keyed by tracker id, so the stored name can be read
        // back.
        assertEquals("Ann", backend.registrations[TrackerSettings.trackerId.value]!!.getString("name"))

        activity.findViewById<Button>(R.id.btnSettings).performClick()
        ShadowLooper.idleMainLooper()
        val again = latestDialog()
        // The reopened dialog is prefilled from the stored details, and its warning label now
        // shows.
        assertEquals("555", again.findViewById<EditText>(R.id.txtContact)!!.text.toString())
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.lblWarning)!!.visibility)
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertFalse(again.isShowing)
        // Cancelling while registered closes only the dialog; the activity stays.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun cancelWhileUnregisteredFinishesTheActivity() {
        TrackerRegistration.unregisterTracker()
        val activity = launchWithPermissions() as FragmentActivity
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Cancelling while unregistered finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
