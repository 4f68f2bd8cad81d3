/*
 * Keeps one shared GPS track and draws it on a Google map as a red line. addPoint appends a fix
 * and posts the new size to pointCount; observers then call updateMap, which creates the polyline
 * once two points exist and afterwards only swaps its points. clear empties everything and posts
 * zero.
 */
package com.jalvilin.gpstracker.ui

import android.graphics.Color
import android.location.Location
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import java.util.concurrent.CopyOnWriteArrayList

object MapViewModel {
    var polyline: Polyline? = null
    // IO coroutines add fixes while the main thread draws: iterations see a snapshot.
    var points = CopyOnWriteArrayList<LatLng>()

     fun addPoint(loc: Location) {
         // Keep the track bounded by dropping the oldest points
         while(points.size > 500) {
            points.removeAt(0)
         }
         points.add(LatLng(loc.latitude, loc.longitude))
         pointCount.postValue(points.size)
     }

    fun updateMap(map: GoogleMap?) {

        if( map == null) {
            return
        }
        if(points.isEmpty()) {
            map.clear()
            polyline = null
        } else {
            if(polyline == null) {
                // With a single point nothing is drawn until a second fix arrives.
                if (points.size > 1) {
                    val polylineOptions = PolylineOptions()
                    polylineOptions.color(Color.RED)
                    polylineOptions.width(4.0f)
                    polylineOptions.addAll(points)
                    map.clear()
                    polyline = map.addPolyline(polylineOptions)
                }
            } else {
                polyline!!.points = points
            }
        }
    }

    val pointCount : MutableLiveData<Int> = MutableLiveData<Int>(0)

    fun clear() {
        points.clear()
        polyline?.remove()
        pointCount.postValue(0)
        polyline = null
    }
}
