/*
 * Shows a single-choice list of group delete reasons and sends the chosen reason's code, with the
 * list position from its arguments, to the hosting activity if it implements Listener. The
 * selected index and position are written to the saved state and restored in onCreate, which runs
 * before onCreateDialog, so a recreated dialog reopens with the same reason checked. onStart grabs
 * the positive button so that the choice callback can enable it once a reason is picked.
 */
package im.grouvi.app.modules.settings.reportedGroups

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.widget.Button

import im.grouvi.app.R
import im.grouvi.app.entity.Reasons

class DeleteWithReasonDialogFragment : DialogFragment() {

    companion object {

        const val KEY_POSITION = "position"
        const val KEY_SELECTED_INDEX = "selected_index"
    }

    interface Listener {

        fun onDeleteWithReason(position: Int, reasonKey: String)
    }

    private val itemTitles: Array<String> by lazy {
        Array(Reasons.groupDeleteReasons.size, { i -> Reasons.groupDeleteReasons[i].title })
    }

    private var position = 0
    /**
     * -1 means no reason has been chosen yet; passed to setSingleChoiceItems, it leaves every row
     * unchecked.
     */
    private var selectedIndex = -1

    /**
     * Null until onStart runs, so the choice callback updates it null-safely.
     */
    private var positiveButton: Button? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_SELECTED_INDEX, selectedIndex)
        outState.putInt(KEY_POSITION, position)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.run {
            selectedIndex = getInt(KEY_SELECTED_INDEX)
            position = getInt(KEY_POSITION)
        }
    }

    override fun onStart() {
        super.onStart()
        // The delete button stays disabled until a reason has been chosen
        (dialog as? AlertDialog)?.let {
            positiveButton = it.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton?.isEnabled = selectedIndex != -1
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        activity?.run {
            // A position in the arguments overrides the one restored from saved state.
            arguments?.let { position = it.getInt(KEY_POSITION) }
            AlertDialog.Builder(this)
                    .setTitle(R.string.main_contacts_contact_info_report_user_select_reason)
                    .setSingleChoiceItems(itemTitles, selectedIndex) { _, which ->
                        selectedIndex = which
                        positiveButton?.isEnabled = true
                    }
                    .setNegativeButton(R.string.alert_cancel, null)
                    .setPositiveButton(R.string.alert_delete) { _, _ ->
                        (getActivity() as? Listener)?.let {
                            // This runs only while the button is enabled, so selectedIndex is a
                            // chosen row, never -1.
                            it.onDeleteWithReason(position, Reasons.groupDeleteReasons[selectedIndex].code)
                        }
                    }
                    .create()
                    ?.let { return it }
        }
        return super.onCreateDialog(savedInstanceState)
    }
}
