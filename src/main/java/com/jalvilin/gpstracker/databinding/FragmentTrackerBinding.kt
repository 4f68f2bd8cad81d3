/*
 * Gives the tracker screen's labels and buttons as fields, each looked up once from the root of
 * the inflated fragment_tracker layout.
 */
package com.jalvilin.gpstracker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.jalvilin.gpstracker.R

/**
 * View binding of layout fragment_tracker, written by hand: no binding generator runs in this
 * build.
 */
class FragmentTrackerBinding(val root: View) {
    /**
     * Every lookup runs while the object is built. If the layout lacks one of these ids, the null
     * result can't be stored in a non-null field, so construction throws.
     */
    val lblTrackerId: TextView = root.findViewById(R.id.lblTrackerId)
    val lblStatus: TextView = root.findViewById(R.id.lblStatus)
    val lblTrackerSettings: TextView = root.findViewById(R.id.lblTrackerSettings)
    val lblLocation: TextView = root.findViewById(R.id.lblLocation)
    val lblDbStatus: TextView = root.findViewById(R.id.lblDbStatus)
    val btnTrack: Button = root.findViewById(R.id.btnTrack)
    val btnSettings: Button = root.findViewById(R.id.btnSettings)
    val btnAbout: Button = root.findViewById(R.id.btnAbout)

    companion object {
        // With attachToParent true, LayoutInflater returns the parent, so root is the parent and
        // the lookups search its whole tree.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentTrackerBinding(inflater.inflate(R.layout.fragment_tracker, parent, attachToParent))
    }
}
