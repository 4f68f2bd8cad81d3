package com.jalvilin.gpstracker.ui

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.jalvilin.gpstracker.TrackerRegistration
import com.jalvilin.gpstracker.database.appDb
import com.jalvilin.gpstracker.databinding.FragmentTrackerBinding
import com.jalvilin.gpstracker.dialogs.AboutDialog
import com.jalvilin.gpstracker.dialogs.TrackerRegistrationDialog
import com.jalvilin.gpstracker.tracker.TrackerService
import com.jalvilin.gpstracker.tracker.TrackerSettings
import com.jalvilin.gpstracker.tracker.TrackerStatus
import com.jalvilin.gpstracker.tracker.TrackerSystem

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TrackerFragment : Fragment() {

    lateinit var binding: FragmentTrackerBinding

    // The running settings fetch, which a stop cancels.
    private var startJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is not attached to the container here, because the fragment manager adds it.
        binding = FragmentTrackerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Update label with stored tracker ID as a label.
        binding.lblTrackerId.text = TrackerSettings.trackerId.value

        // Whenever tracker ID changes, the UI must be updated
        TrackerSettings.trackerId.observe(viewLifecycleOwner) {
            binding.lblTrackerId.text = it
        }

        // Server settings are shown only once tracking has started; otherwise the label is
        // cleared.
        if (TrackerSystem.trackerStatus.value != TrackerStatus.NOT_STARTED) {
            binding.lblTrackerSettings.text =
                "Server Address: ${TrackerSettings.serverAddress}:${TrackerSettings.serverPort}\n" +
                        "Time Interval: ${TrackerSettings.minTimeInterval}s\n" +
                        "Min Distance: ${TrackerSettings.minDistance}m"
        } else {
            binding.lblTrackerSettings.text = ""
        }

        binding.btnAbout.setOnClickListener {
            AboutDialog().show(parentFragmentManager, "")
        }

        // Set the listener for start/stop tracking button
        binding.btnTrack.setOnClickListener { onBtnTrackClick() }

        // Update status label whenever status is changed
        TrackerSystem.trackerStatus.observe(viewLifecycleOwner) { status ->
            setStatusLabel(status)
        }

        // Update cache status information
        TrackerSystem.cachedPointCount.observe(viewLifecycleOwner) { count ->
            binding.lblDbStatus.visibility = View.VISIBLE
            binding.lblDbStatus.text = "Cached Points: $count"
        }

        // Get the initial status
        // The status LiveData must already hold a value here, or the non-null assertion throws.
        setStatusLabel(TrackerSystem.trackerStatus.value!!)

        // Update information about what we think our location is.
        TrackerSystem.lastLocation.observe(viewLifecycleOwner) { setLocationLabel(it) }

        // Call set label location for initial value
        setLocationLabel(TrackerSystem.lastLocation.value)

        // Set tap listener for setting button.
        binding.btnSettings.setOnClickListener {
            TrackerRegistrationDialog().show(parentFragmentManager, "")
        }
    }

    /**
     * Status, location and cached count are refreshed from current values each time the fragment
     * resumes.
     */
    override fun onResume() {
        super.onResume()

        // Getting status for updating labels in onResume()
        setStatusLabel(TrackerSystem.trackerStatus.value!!)
        setLocationLabel(TrackerSystem.lastLocation.value)
    }

    /**
     * Set the information on the location label
     */
    private fun setLocationLabel(location: Location?) {
        if (location == null) {
            binding.lblLocation.text = "No location information"
            return
        }
        val str = StringBuilder()
        // Latitude and longitude show seven decimals; speed shows two.
        val coordinateFormat = DecimalFormat("0.0000000")
        val speedFormat = DecimalFormat("0.00")
        // Both formatters use UTC and Locale.ROOT, so the shown date and time do not depend on the
        // device zone or language.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).also {
            it.timeZone = TimeZone.getTimeZone("UTC")
        }
        val time = SimpleDateFormat("HH:mm:ss", Locale.ROOT).also {
            it.timeZone = TimeZone.getTimeZone("UTC")
        }
        str.append("Location Information")
            .appendLine()
            .appendLine("Date: ${date.format(location.time)}")
            .appendLine("Time: ${time.format(location.time)}")
            .appendLine("Lat: ${coordinateFormat.format(location.latitude)}º")
            .appendLine("Lon: ${coordinateFormat.format(location.longitude)}º")
            .appendLine("Speed: ${speedFormat.format(3.6 * location.speed)} km/hr")
        binding.lblLocation.text = str.toString()
    }

    /**
     * Sets the text and color for status label.
     */
    private fun setStatusLabel(status: TrackerStatus) {
        binding.lblStatus.text = status.message
        if (status == TrackerStatus.NOT_STARTED) {
            binding.btnTrack.text = "Start Tracking"
        } else {
            binding.btnTrack.text = "Stop Tracking"
        }
        binding.lblStatus.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                status.colorRes
            )
        )

        // The count is read again on every status refresh; posting it also reaches the
        // cachedPointCount observer.
        val count = appDb.trackerPointDao().getCount()
        TrackerSystem.cachedPointCount.postValue(count)
        // Here the label is shown only for a non-zero count, while the observer shows it for any
        // count.
        if (count > 0) {
            binding.lblDbStatus.visibility = View.VISIBLE
            binding.lblDbStatus.text = "Cached Points: $count"
        }
    }

    /**
     * Handles click event for Start/Stop tracking button key.
     */
    private fun onBtnTrackClick() {
        // Any status other than NOT_STARTED, including GETTING_SETTINGS, counts as active, so a
        // click then sends a stop.
        if (TrackerSystem.trackerStatus.value != TrackerStatus.NOT_STARTED) {
            // Sending Stop request to the service
            stopTracking()
        } else {
            // Settings are fetched off the main thread; every view or toast change inside
            // startTracking is sent back to the main thread. The view's lifecycle scope cancels
            // the fetch when the view is destroyed.
            startJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                startTracking()
            }
        }
    }

    /**
     * Stop current active tracker. Send a stop request to the service
     */
    private fun stopTracking() {
        // A stop during the settings fetch cancels it, so no service is started after it.
        startJob?.cancel()
        if (TrackerSystem.trackerStatus.value == TrackerStatus.GETTING_SETTINGS)
            TrackerSystem.trackerStatus.value = TrackerStatus.NOT_STARTED
        // Send a stop command.
        Toast.makeText(requireContext(), "Stopping tracker..", Toast.LENGTH_SHORT).show()
        val intent = Intent(requireContext(), TrackerService::class.java)
        requireActivity().stopService(intent)
    }

    /**
     * The code necessary to set up the tracking system.
     */
    suspend fun startTracking() {
        // Attempt contacting the server and get tracking settings
        withContext(Dispatchers.Main) {
            Toast.makeText(requireContext(), "Starting tracker..", Toast.LENGTH_SHORT).show()
            // Assigning value directly is only allowed on the main thread, which is why this sits
            // inside withContext(Dispatchers.Main).
            TrackerSystem.trackerStatus.value = TrackerStatus.GETTING_SETTINGS
        }

        var success = TrackerRegistration.fetchTrackerSettings()
        if (success) {
            withContext(Dispatchers.Main) {
                binding.lblTrackerSettings.text =
                    "Server Address: ${TrackerSettings.serverAddress}:${TrackerSettings.serverPort}\n" +
                            "Time Interval: ${TrackerSettings.minTimeInterval}s\n" +
                            "Min Distance: ${TrackerSettings.minDistance}m"

                // Ready for tracking. So do the tracking.
                val intent = Intent(requireContext(), TrackerService::class.java)
                // The service is started only after the settings fetch succeeds, so it runs with
                // the values just shown in the label.
                requireActivity().startService(intent)
            }

        } else {
            // Update the status to tracking not started
            TrackerSystem.trackerStatus.postValue(TrackerStatus.NOT_STARTED)
            // This runs on the IO thread, so the status above is set with postValue, and the toast
            // is shown on the UI thread.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    requireContext(),
                    TrackerRegistration.errorMessage,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
