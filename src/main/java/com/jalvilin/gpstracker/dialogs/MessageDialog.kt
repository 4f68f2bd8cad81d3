/*
 * Alert dialog whose title, message, button labels and cancelable flag are put into the fragment's
 * arguments Bundle by the create factories, and onCreateDialog reads them back from there. The
 * message is rendered as HTML with clickable links. A button click runs
 * positiveButtonClickListener or negativeButtonClickListener, and the dialog is dismissed only
 * when that listener returns true, so a caller can keep it open.
 */
package com.jalvilin.gpstracker.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.jalvilin.gpstracker.App

class MessageDialog : DialogFragment()
{
    companion object
    {
        fun create(title: String, message: String, positive_button: String, negative_button : String? = null, cancelable : Boolean = true) : MessageDialog
        {
            val dialog = MessageDialog()
            dialog.setParameters(title, message, positive_button, negative_button, cancelable)
            return dialog
        }

        fun create(title: Int, message: Int, positive_button: Int, negative_button : Int? = null, cancelable : Boolean = true) : MessageDialog
        {
            val dialog = MessageDialog()

            // A missing negative id becomes an empty label here, while the string overload passes
            // null through to the Bundle.
            val negative_button_text = if ( negative_button == null ) "" else App.appContext.getString(negative_button)
            val title_text = App.appContext.getString(title)
            val message_text = App.appContext.getString(message)
            val positiveButtonText = App.appContext.getString(positive_button)

            dialog.setParameters(title_text, message_text, positiveButtonText, negative_button_text, cancelable)
            return dialog
        }
    }

    /**
     * Listeners live only on this instance, not in the arguments, so a fragment recreated by the
     * system gets these defaults, which always dismiss.
     */
    var positiveButtonClickListener = { ->
        true
    }

    var negativeButtonClickListener = { ->
        true
    }

    private fun setParameters(title: String, message: String, positive_button: String, negative_button: String?, cancelable: Boolean)
    {
        val bundle = Bundle()
        bundle.putString("Title", title)
        bundle.putString("Message", message)
        bundle.putString("PositiveButton", positive_button)
        bundle.putString("NegativeButton", negative_button)
        bundle.putBoolean("Cancelable", cancelable)

        // Arguments survive fragment recreation, which is why the values go here instead of into
        // fields.
        arguments = bundle
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val builder = AlertDialog.Builder(context)
        val bundle = requireArguments()

        builder.setTitle(bundle.getString("Title"))
        builder.setMessage(Html.fromHtml(bundle.getString("Message")))
        // Passing null listeners leaves click handling to the show listener below, which replaces
        // the default auto-dismiss.
        builder.setPositiveButton(bundle.getString("PositiveButton"), null)
        builder.setNegativeButton(bundle.getString("NegativeButton"), null)

        // The builder is cancelable by default, so it only needs setting when the flag is false.
        if (!bundle.getBoolean("Cancelable"))
            builder.setCancelable(false)

        val dialog = builder.create()
        // buttons close the dialog only when their listener returns true
        dialog.setOnShowListener {
            val button: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val negButton : Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            button.setOnClickListener {
                if ( positiveButtonClickListener() )
                    dialog.dismiss()
            }
            negButton.setOnClickListener {
                if ( negativeButtonClickListener() )
                    dialog.dismiss()
            }

            dialog.findViewById<TextView>(android.R.id.message).movementMethod = LinkMovementMethod.getInstance()
        }

        return dialog
    }
}
