/*
 * Shows a single-choice list of report reasons and, when Send is pressed, hands the chosen
 * reason's code to the host activity. The selected index is saved and restored across recreation.
 * onStart disables Send until an item is chosen, and the item click handler enables it.
 */
package im.grouvi.app.ui.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.widget.Button

import im.grouvi.app.R
import im.grouvi.app.entity.Reasons

class ReportReasonDialogFragment : DialogFragment() {

    private val SELECTED_INDEX = "selected_index"

    /**
     * -1 means nothing is chosen. setSingleChoiceItems then checks no row, and onStart keeps Send
     * disabled.
     */
    private var selectedIndex: Int = -1

    private var positiveButton: Button? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(SELECTED_INDEX, selectedIndex)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt(SELECTED_INDEX)
        }
    }

    override fun onStart() {
        super.onStart()

        val alertDialog = dialog as? AlertDialog

        if (alertDialog != null) {
            // The buttons exist only after super.onStart has shown the dialog. The item click
            // handler reuses this reference.
            positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE)
            positiveButton?.isEnabled = selectedIndex != -1
        }
    }

    /**
     * Titles are built in reportReasons order, so list row i maps to reportReasons[i]. The Send
     * handler depends on this.
     */
    private val itemTitles: Array<String> by lazy {
        Array(Reasons.reportReasons.size) {""}.mapIndexed { index, _ ->
            Reasons.reportReasons[index].title
        }.toTypedArray()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        activity?.let {
            val dialog = AlertDialog.Builder(it)
                    .setTitle(R.string.main_contacts_contact_info_report_user_select_reason)
                    .setSingleChoiceItems(itemTitles, selectedIndex) { _, i ->
                        selectedIndex = i
                        // This is still null if onStart has not run yet.
                        positiveButton?.isEnabled = true
                    }
                    .setNegativeButton(R.string.alert_cancel, null)
                    .setPositiveButton(R.string.alert_send) { _, _ ->
                        (activity as? Listener)?.onReportWithReason(Reasons.reportReasons[selectedIndex].code)
                    }
                    .create()

            if (dialog != null) {
                return dialog
            }
        }

        // Reached only when there is no activity to build the AlertDialog with.
        return super.onCreateDialog(savedInstanceState)
    }

    interface Listener {
        fun onReportWithReason(reasonKey: String)
    }
}
