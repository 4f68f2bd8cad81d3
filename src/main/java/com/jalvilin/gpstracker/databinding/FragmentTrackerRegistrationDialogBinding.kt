/*
 * Gives the registration dialog's three text fields, the vehicle type spinner and the warning
 * label as fields, looked up once from the inflated fragment_tracker_registration_dialog root.
 */
package com.jalvilin.gpstracker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.jalvilin.gpstracker.R

/**
 * View binding of layout fragment_tracker_registration_dialog, written by hand: no binding
 * generator runs in this build.
 */
class FragmentTrackerRegistrationDialogBinding(val root: View) {
    /**
     * These are resolved in the constructor, and a missing id makes construction throw because the
     * fields are non-null.
     */
    val txtName: EditText = root.findViewById(R.id.txtName)
    val txtContact: EditText = root.findViewById(R.id.txtContact)
    val txtPassword: EditText = root.findViewById(R.id.txtPassword)
    val spnVehicleType: Spinner = root.findViewById(R.id.spnVehicleType)
    val lblWarning: TextView = root.findViewById(R.id.lblWarning)

    companion object {
        // With a null parent and false, root is the dialog layout itself; with attachToParent
        // true, root is the parent.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentTrackerRegistrationDialogBinding(
                inflater.inflate(R.layout.fragment_tracker_registration_dialog, parent, attachToParent))
    }
}
