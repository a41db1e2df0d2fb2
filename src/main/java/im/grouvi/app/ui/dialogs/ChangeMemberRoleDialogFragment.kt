/*
 * Asks the user to confirm making a group member an admin and, on confirmation, hands that member
 * to the hosting activity. The member travels as a JSON string. newInstance writes it into the
 * arguments, and onSaveInstanceState writes the current value into the saved state. onCreate
 * parses the arguments first and then, on recreation, the saved state, whose result replaces the
 * first. A parse failure is printed and leaves member null, and the positive button then does
 * nothing.
 */
package im.grouvi.app.ui.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.GroupMember

class ChangeMemberRoleDialogFragment : DialogFragment() {

    /**
     * Public and mutable, so callers may replace it after creation. onSaveInstanceState stores
     * whatever value it holds at that moment.
     */
    var member: GroupMember? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        member?.apply { outState.putString(memberKey, toJsonString()) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val memberJsonString = arguments?.getString(memberKey)
        member = try {
            memberJsonString?.run { GsonFactory.gson.fromJson<GroupMember>(this, object : TypeToken<GroupMember>() {}.type) }
        } catch (e: JsonParseException) {
            e.printStackTrace()
            null
        }

        savedInstanceState?.apply {
            member = getString(memberKey)?.let { json ->
                try {
                    GsonFactory.gson.fromJson<GroupMember>(json, object : TypeToken<GroupMember>() {}.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                    null
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The listener is looked up when the button is tapped, not when the dialog is built.
        // Nothing is sent if the activity is not a Listener or member is null. Cancel has no
        // listener and only dismisses.
        val dialog = activity?.let {
            AlertDialog.Builder(it)
                    .setMessage(getString(R.string.group_group_info_manage_admins_window_admin_confirmation_message))
                    .setPositiveButton(R.string.group_group_info_manage_admins_window_make_admin) { _, _ ->
                        member?.apply { (activity as? Listener)?.onChangeMemberRole(this) }
                    }
                    .setNegativeButton(R.string.alert_cancel, null)
                    .create()
        }
        // Falls back to a plain dialog when the fragment has no activity.
        return dialog ?: super.onCreateDialog(savedInstanceState)
    }

    interface Listener {
        fun onChangeMemberRole(member: GroupMember)
    }

    companion object {

        /**
         * The arguments and the saved state use this same key, so either source is read the same
         * way.
         */
        private val memberKey = "member"

        fun newInstance(member: GroupMember): ChangeMemberRoleDialogFragment {
            val fragment = ChangeMemberRoleDialogFragment()
            val args = Bundle()
            args.putString(memberKey, member.toJsonString())
            fragment.arguments = args
            return fragment
        }
    }

}
