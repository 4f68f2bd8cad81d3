/*
 * Shows the map screen and keeps the track drawn on it. The map arrives asynchronously into map
 * through the callback, and each pointCount change calls updateMap, which draws nothing while map
 * is still null.
 */
package com.jalvilin.gpstracker.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.jalvilin.gpstracker.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment

class MapsFragment : Fragment() {

    var map: GoogleMap? = null
    private val callback = OnMapReadyCallback { googleMap ->
        map = googleMap
        googleMap.uiSettings.isMyLocationButtonEnabled = true
        googleMap.uiSettings.isZoomControlsEnabled = true
        // Enabling the my-location layer needs location permission already granted, otherwise it
        // throws SecurityException.
        googleMap.isMyLocationEnabled = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_maps, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        if (mapFragment != null) {
            mapFragment.getMapAsync(callback)
        }
        // Observing with viewLifecycleOwner stops redraws once the view is destroyed.
        MapViewModel.pointCount.observe(viewLifecycleOwner) {
            MapViewModel.updateMap(map)
        }
    }
}
