package com.jalvilin.gpstracker.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalvilin.gpstracker.R

/**
 * View binding of layout activity_main, written by hand: no binding generator runs in this build.
 */
class ActivityMainBinding(val root: View) {
    val appToolbar: Toolbar = root.findViewById(R.id.appToolbar)
    val navView: BottomNavigationView = root.findViewById(R.id.nav_view)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
