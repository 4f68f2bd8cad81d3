/*
 * Keeps the tracker going as a foreground service. From creation, a main-looper Handler calls
 * TrackerSystem.refreshState in a self-reposting loop, and a receiver listens for location
 * provider changes. Each start command posts an ongoing low-importance notification, goes
 * foreground, and calls TrackerSystem.startTracker. onDestroy takes these down in order: the loop,
 * then the receiver, then the tracker.
 */
package com.jalvilin.gpstracker.tracker

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.jalvilin.gpstracker.R

/**
 * Runs the tracker in the foreground: starts TrackerSystem, re-enables location updates when a
 * provider is turned on, and reconnects a lost connection every few seconds until it is stopped.
 */
class TrackerService : Service() {

    /**
     * The Handler is bound to the main looper, so refreshState runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The task reposts itself after each run, which makes a loop with REFRESH_INTERVAL between
     * runs until onDestroy removes it.
     */
    private val refreshTask = object : Runnable {
        override fun run() {
            TrackerSystem.refreshState()
            handler.postDelayed(this, REFRESH_INTERVAL)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // This is paired with the unregisterReceiver in onDestroy. onCreate runs once per service
        // instance, so repeated start commands add no second registration.
        ContextCompat.registerReceiver(this, InternalGnssLocationProvider.locationProviderStateListener,
            IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), ContextCompat.RECEIVER_EXPORTED)
        // The first refresh comes one interval after creation, not at once.
        handler.postDelayed(refreshTask, REFRESH_INTERVAL)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel has to exist before a notification is posted to it. Creating it again with
        // the same id on a later start raises no error.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.app_name)).build())
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.baseline_add_location_alt_24)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Tracking location")
            .setOngoing(true)
            .build()
        // The service goes foreground before startTracker runs. Reusing NOTIFICATION_ID on every
        // start replaces the notification rather than adding another.
        startForeground(NOTIFICATION_ID, notification)

        TrackerSystem.startTracker()
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent; the intent is never read here.
        return START_STICKY
    }

    override fun onDestroy() {
        // The callback is removed first; without this the self-reposting loop would keep calling
        // refreshState after the service is gone.
        handler.removeCallbacks(refreshTask)
        unregisterReceiver(InternalGnssLocationProvider.locationProviderStateListener)
        // The tracker is stopped last, after no more refreshes can be posted.
        TrackerSystem.stopTracker()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "tracker"
        const val NOTIFICATION_ID = 1
        /**
         * This is the gap, in milliseconds, between refreshState calls.
         */
        const val REFRESH_INTERVAL = 5000L
    }
}
