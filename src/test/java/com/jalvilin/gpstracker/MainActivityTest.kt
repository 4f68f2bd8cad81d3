package com.jalvilin.gpstracker

import android.Manifest
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsToolbarNavigationAndTrackerTab() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertNotNull(activity.supportActionBar)
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(2, nav.menu.size())
        assertEquals(R.id.navigation_tracker, nav.selectedItemId)
        val id = activity.findViewById<TextView>(R.id.lblTrackerId).text.toString()
        assertEquals(10, id.length)
    }
}
