/*
 * Hosts the bottom-navigation UI and holds back app start-up until runtime permissions are
 * granted. onCreate builds the navigation and then calls requestAllPermissions. If everything is
 * already granted, initializeApp runs at once; otherwise onRequestPermissionsResult runs it once
 * no permission was denied. initializeApp starts the Updater and shows the registration dialog
 * when no registration is stored.
 */
package com.jalvilin.gpstracker

import android.content.pm.PackageManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.jalvilin.gnssmaster.PERMISSION_REQUEST_CODE
import com.jalvilin.gnssmaster.requestAllPermissions
import com.jalvilin.gpstracker.databinding.ActivityMainBinding
import com.jalvilin.gpstracker.dialogs.MessageDialog
import com.jalvilin.gpstracker.dialogs.TrackerRegistrationDialog
import com.jalvilin.gpstracker.tracker.TrackerSettings
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Touching TrackerSettings here makes its object initialisation run now; the value read is
        // discarded.
        TrackerSettings.trackerId

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.appToolbar)
        val navView: BottomNavigationView = binding.navView
        val navController = findNavController(R.id.nav_host_fragment_activity_main2)
        // Both destinations are top-level, so the toolbar shows no Up arrow on either of them.
        val appBarConfiguration = AppBarConfiguration(
            setOf(R.id.navigation_tracker, R.id.navigation_map)
        )
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        // False means a system request was launched, and start-up then continues in
        // onRequestPermissionsResult.
        if(requestAllPermissions(this)) {
            initializeApp()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PERMISSION_REQUEST_CODE) {
            var permissionsError = 0
            for (i in permissions.indices) {
                // Each denied entry shows its own dialog that cannot be cancelled: Retry asks
                // again for the whole set, and Exit finishes the activity.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionsError++
                    val messageDialog = MessageDialog.create(
                        getString(R.string.app_name),
                        getString(R.string.permission_error_message),
                        getString(R.string.retry),
                        getString(R.string.exit))
                    messageDialog.isCancelable = false
                    messageDialog.positiveButtonClickListener = {
                        requestAllPermissions(this)
                        true
                    }
                    messageDialog.negativeButtonClickListener = {
                        this.finish()
                        true
                    }
                    messageDialog.show(supportFragmentManager, "")
                }
            }

            // A cancelled request delivers empty arrays, so an empty result is not taken as
            // success even though nothing was denied.
            if (permissionsError == 0 && permissions.isNotEmpty()) {
                initializeApp()
            }
        }
    }

    private fun checkForUpdates() {
        Updater(this)
    }

    private fun initializeApp() {
        checkForUpdates()

        // The dialog appears only when the stored REGISTERED flag is false, so a registered device
        // skips straight to normal use.
        if(!TrackerRegistration.isRegistered()) {
            val dlgTrackerRegistration = TrackerRegistrationDialog()
            dlgTrackerRegistration.show(supportFragmentManager, "")
        }
    }
}
