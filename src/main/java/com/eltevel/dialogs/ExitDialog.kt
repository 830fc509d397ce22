/*
 * Builds the exit choices from exitMessages, which the host sets on the instance before showing
 * the dialog. Each row and button either launches an ACTION_VIEW intent or finishes the hosting
 * activity.
 */
package com.eltevel.dialogs

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.eltevel.Config
import com.eltevel.R
import com.eltevel.models.ExitMessage

/**
 * Lists the recommended entries (a tap opens one), offers the rating only when
 * Config.showExitActions, and its exit button finishes the activity.
 */
class ExitDialog : DialogFragment() {
    var exitMessages: Array<ExitMessage> = emptyArray()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle(R.string.exit_dialog_title)
            .setItems(exitMessages.map { it.name }.toTypedArray()) { _, which -> open(exitMessages[which].link) }
            .setPositiveButton(R.string.exit) { _, _ -> requireActivity().finish() }
        if (Config.showExitActions)
            builder.setNeutralButton(R.string.rate) { _, _ -> open("market://details?id=${requireContext().packageName}") }
        return builder.create()
    }

    private fun open(link: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
}
