package com.jalvilin.gpstracker

import android.Manifest
import android.app.Activity
import backend.TrackerBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper until the condition holds, as the app's threads post back to it. */
fun waitFor(what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
    ShadowLooper.idleMainLooper()
}

/** Runs a suspend call on the IO dispatcher, as the app does, while the main looper runs. */
fun <T> onIo(block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    waitFor("IO call") { job.isCompleted }
    return runBlocking { job.await() }
}

fun launchWithPermissions(): Activity {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The tracker backend from stubs/, started once a test JVM, with the app pointed at it. */
val backend: TrackerBackend by lazy {
    TrackerBackend(0, 0, "secret", 10, 20, "stubs/update.json").also {
        System.setProperty("tracker.api", it.apiAddress())
        System.setProperty("tracker.update", it.updateAddress())
    }
}
