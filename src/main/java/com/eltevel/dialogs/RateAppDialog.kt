/*
 * Two buttons and no list. The store link is built at click time from the context's package name,
 * and the exit button finishes the activity that hosts the dialog. Cancelling the dialog only
 * closes it, and the app stays open.
 */
package com.eltevel.dialogs

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.eltevel.R

/**
 * Asks for a rating on the app's store page, or leaves the app.
 */
class RateAppDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.rate_app_title)
            .setMessage(R.string.rate_app_message)
            .setPositiveButton(R.string.rate) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${requireContext().packageName}")))
            }
            .setNegativeButton(R.string.exit) { _, _ -> requireActivity().finish() }
            .create()
}
