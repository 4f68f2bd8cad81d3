/*
 * Works out which runtime permissions the app needs on the running Android version, and checks or
 * requests them. getAllPermissions picks one of three arrays by SDK level. The other two functions
 * test each entry with checkSelfPermission, and a request's answer arrives later in the activity's
 * onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
 */
package com.jalvilin.gnssmaster

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

fun requestAllPermissions(activity: Activity) : Boolean
{
    val permissionsList = mutableListOf<String>()
    for(p in getAllPermissions())
    {
        if(ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED)
        {
            permissionsList.add(p)
        }
    }

    // Returns true only when nothing is missing. False means a system request was started for the
    // full set, and the caller must wait for the result callback.
    return if(permissionsList.any())
    {
        ActivityCompat.requestPermissions(activity, getAllPermissions(), PERMISSION_REQUEST_CODE)
        false
    }
    else true
}

fun permissionsAllAvailable(activity: Activity) : Boolean {
    val permissionsList = mutableListOf<String>()
    for(p in getAllPermissions())
    {
        if(ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED)
        {
            permissionsList.add(p)
        }
    }

    return permissionsList.isEmpty()
}

fun getAllPermissions() : Array<String>
{
    // Exactly R gets fine location only, S and newer add POST_NOTIFICATIONS, and every older level
    // asks for coarse and fine location.
    return if(Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
        REQUIRED_PERMISSIONS_R
    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        REQUIRED_PERMISSIONS_S
    } else {
        REQUIRED_PERMISSIONS
    }
}

const val PERMISSION_REQUEST_CODE : Int = 5000

val REQUIRED_PERMISSIONS : Array<String> = arrayOf(
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION)

val REQUIRED_PERMISSIONS_R : Array<String> = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION)

val REQUIRED_PERMISSIONS_S : Array<String> = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.POST_NOTIFICATIONS)
