/*
 * Shows a group's description, or an age-restriction confirmation, in an alert dialog with Join
 * and Cancel buttons. On first creation the description and age flag are read from the arguments.
 * After recreation they come from the saved state, which onSaveInstanceState writes under the same
 * keys. onCreateDialog picks the title and body from the age flag and reports Join to the hosting
 * activity through Listener.
 */
package im.grouvi.app.ui.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.TextView
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.GroupChannel

class GroupInfoDialogFragment : DialogFragment() {

    var description: String? = null
    private var ageRestricted: Boolean? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // A null description or flag is not written. On restore, getString then returns null and
        // getBoolean returns false.
        description?.let { outState.putString(keyDescription, it) }
        ageRestricted?.let { outState.putBoolean(keyAgeRestricted, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The arguments are read only when there is no saved state, so after recreation the saved
        // values are used.
        if (savedInstanceState == null) {
            arguments?.let { description = it.getString(keyDescription) }
            arguments?.let { ageRestricted = it.getBoolean(keyAgeRestricted) }
        } else {
            description = savedInstanceState.getString(keyDescription)
            ageRestricted = savedInstanceState.getBoolean(keyAgeRestricted)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_group_description, null)
        val builder = context?.let {
            val builder = AlertDialog.Builder(it)
            builder.setView(view)
        }

        val descriptionText: TextView = view.findViewById(R.id.description_text)
        val titleText: TextView = view.findViewById(R.id.dialog_title)

        // When the group is age-restricted, the stored description is not shown. The title becomes
        // a span built with the title's paint, and the body becomes a fixed confirmation text.
        if (ageRestricted == true) {
            titleText.text = GroupChannel.getAgeRestrictionSpanned(titleText.paint)
            descriptionText.setText(R.string.group_join_age_restricted_group_confirmation_message)
        } else {
            titleText.setText(R.string.group_about_this_group)
            descriptionText.text = description
        }

        // Join reaches the activity only if it implements Listener; otherwise the click just
        // closes the dialog. Cancel has no handler.
        builder?.setPositiveButton(App.s(R.string.group_join_group), DialogInterface.OnClickListener { _, _ -> (activity as? Listener)?.onJoinClick() })?.setNegativeButton(App.s(R.string.alert_cancel), null)

        // Without a context no builder exists, so the default DialogFragment dialog is returned.
        return builder?.create() ?: super.onCreateDialog(savedInstanceState)
    }

    interface Listener {
        fun onJoinClick()
    }

    companion object {
        private const val keyDescription = "description"
        private const val keyAgeRestricted = "age_restricted"

        fun newInstance(description: String?, ageRestricted: Boolean = false): GroupInfoDialogFragment {
            val fragment = GroupInfoDialogFragment()
            val bundle = Bundle()
            bundle.putString(keyDescription, description)
            bundle.putBoolean(keyAgeRestricted, ageRestricted)
            fragment.arguments = bundle
            return fragment
        }
    }
}
