/*
 * Lists the tracker's states, each with its status label text, its color resource, and whether it
 * counts as started.
 */
package com.jalvilin.gpstracker.tracker

import com.jalvilin.gpstracker.R

/**
 * isStarted is false until TrackerService has run TrackerSystem.startTracker.
 */
enum class TrackerStatus(val message: String, val colorRes: Int, val isStarted: Boolean) {
    NOT_STARTED("Tracker not started", R.color.colorError, false),
    GETTING_SETTINGS("Getting tracker settings..", R.color.colorWarning, false),
    /**
     * The last three count as started, so a lost connection or disabled location still leaves the
     * tracker on.
     */
    NOT_CONNECTED("Not connected to server", R.color.colorWarning, true),
    RUNNING("Tracker running", R.color.colorOk, true),
    LOCATION_DISABLED("Location disabled", R.color.colorError, true)
}
