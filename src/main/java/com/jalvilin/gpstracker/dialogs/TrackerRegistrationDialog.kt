/*
 * Shows a registration dialog that cannot be cancelled by the user and collects name, contact
 * number, vehicle type and password, prefilled from TrackerRegistration's stored values. Register
 * rejects the first blank field with a toast. Otherwise it calls
 * TrackerRegistration.registerTracker in a coroutine and dismisses the dialog only on success.
 * Cancel finishes the hosting activity when nothing is registered yet, and otherwise just closes
 * the dialog.
 */
package com.jalvilin.gpstracker.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.jalvilin.gpstracker.R
import com.jalvilin.gpstracker.TrackerRegistration
import com.jalvilin.gpstracker.databinding.FragmentTrackerRegistrationDialogBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TrackerRegistrationDialog : DialogFragment()
{
    /**
     * Set in onCreateDialog; being lateinit, any read before that call throws.
     */
    private lateinit var binding: FragmentTrackerRegistrationDialogBinding

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        // Inflated with no parent because the dialog builder attaches binding.root itself through
        // setView.
        binding = FragmentTrackerRegistrationDialogBinding.inflate(requireActivity().layoutInflater, null, false)

        val builder = MaterialAlertDialogBuilder(requireContext())
            .apply {
                setTitle("Register Tracker")
                setView(binding.root)
                // Both buttons get null handlers here; their real click handling is installed in
                // the show listener below.
                setPositiveButton("Register", null)
                setNegativeButton("Cancel", null)
                setCancelable(false)
            }

        val dialog = builder.create()
        // With back and outside touches blocked, only the Register and Cancel handlers can close
        // the dialog.
        dialog.setCanceledOnTouchOutside(false)

        val vehicleOptions = resources.getStringArray(R.array.vehicle_types)
        // indexOf gives -1 when the stored type is not one of vehicle_types, for example an
        // unmatched stored value, so the spinner falls back to position 0.
        val selectedPosition = vehicleOptions.indexOf(TrackerRegistration.getVehicleType()).let {
            if (it < 0) 0 else it
        }

        binding.apply {
            txtName.setText(TrackerRegistration.getName())
            txtContact.setText(TrackerRegistration.getContactNumber())
            spnVehicleType.setSelection(selectedPosition)
            // The warning is visible only when TrackerRegistration already reports a registration.
            lblWarning.visibility = if (TrackerRegistration.isRegistered())
            {
                View.VISIBLE
            }
            else
            {
                View.GONE
            }
        }

        // Button listeners are attached after showing so that validation failures keep the dialog open
        dialog.setOnShowListener {
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

            cancelButton.setOnClickListener {
                // Without an existing registration, Cancel closes the whole activity rather than
                // returning to it.
                if (!TrackerRegistration.isRegistered())
                {
                    requireActivity().finish()
                }
                else
                {
                    dialog.dismiss()
                }
            }

            positiveButton.setOnClickListener {
                val name = binding.txtName.text.toString()
                val contactNumber = binding.txtContact.text.toString()
                val vehicleType = binding.spnVehicleType.selectedItem.toString()
                // Password is never prefilled, so it must be typed again each time the dialog
                // opens.
                val password = binding.txtPassword.text.toString()

                // Checks run in the order name, contact, password; only the first blank field is
                // reported and nothing is sent.
                if (name.isBlank())
                {
                    Toast.makeText(requireContext(), "Enter your name!", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (contactNumber.isBlank())
                {
                    Toast.makeText(requireContext(), "Enter contact number!", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (password.isBlank())
                {
                    Toast.makeText(requireContext(), "Enter password!", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // Registration runs on the IO dispatcher; toasts and dismissal are posted back to
                // the UI thread. On failure the dialog stays open with the entered values so the
                // user can retry. The dialog's lifecycle scope cancels it when the dialog is destroyed.
                lifecycleScope.launch(Dispatchers.IO) {

                    // Called off the main thread, so registerTracker may block, for example on
                    // network I/O.
                    val success = TrackerRegistration.registerTracker(name, contactNumber, vehicleType, password)

                    if (success)
                    {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(requireContext(), "Tracker registered!", Toast.LENGTH_SHORT).show()
                            dialog.dismiss()
                        }
                    }
                    else
                    {
                        withContext(Dispatchers.Main) {
                            // Shows whatever TrackerRegistration.errorMessage holds once
                            // registerTracker has returned false.
                            Toast.makeText(requireContext(), TrackerRegistration.errorMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }

        return dialog
    }
}
