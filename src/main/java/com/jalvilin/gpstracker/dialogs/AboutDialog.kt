/*
 * Shows the dialog_about layout inside a plain alert dialog with a single Close button. Because
 * the button's listener is null, clicking it just dismisses the dialog.
 */
package com.jalvilin.gpstracker.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater

import androidx.fragment.app.DialogFragment

import com.jalvilin.gpstracker.R

class AboutDialog : DialogFragment()
{
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val builder = AlertDialog.Builder(context)
        val inflater : LayoutInflater = requireActivity().layoutInflater

        builder.setView(inflater.inflate(R.layout.dialog_about, null, false))
        builder.setPositiveButton("Close",null)

        return builder.create()
    }
}
