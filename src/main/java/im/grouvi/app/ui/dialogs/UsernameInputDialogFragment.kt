/*
 * Asks for a display name used to join a group. The name is checked as the user types and again
 * when Join is pressed. The dialog is shown inside onCreateDialog so its buttons can be fetched.
 * The positive button then gets its own click listener, which keeps the dialog open on invalid
 * input. A text watcher cleans up the input, shows any validation error and enables or disables
 * Join through setButtonEnable. A valid name goes to the host activity through Listener.
 */
package im.grouvi.app.ui.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText

import im.grouvi.app.App
import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.helpers.ValidationHelper

class UsernameInputDialogFragment : DialogFragment() {

    companion object {
        fun newInstance() : UsernameInputDialogFragment {
            val frag = UsernameInputDialogFragment()
            // Starts with an empty arguments bundle and puts nothing in it.
            frag.arguments = Bundle()
            return frag
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_username_input, null)

        val builder = context?.let {
            AlertDialog.Builder(it)
        }

        builder?.setView(dialogView)

        val fakeUsernameEditText = dialogView.findViewById<EditText>(R.id.edit_text_fake_username)
        val nameTextInputLayout = dialogView.findViewById<TextInputLayout>(R.id.text_input_layout_name)

        // The positive listener is null here. It is replaced below by a listener on the button
        // itself, so a click no longer dismisses the dialog on its own.
        builder?.setCancelable(false)
            ?.setPositiveButton(App.s(R.string.group_join_group), null)
            ?.setNegativeButton(App.s(R.string.alert_cancel)) { dialog, _ ->
                dialog.cancel()
            }

        val alertDialog = builder?.create()
        // getButton returns null until the dialog has been shown, so show must come before the
        // button setup below.
        alertDialog?.show()

        alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE).let {
            it?.setOnClickListener {
                val fakeUsername = fakeUsernameEditText.text.toString()

                val errorMessage = validateFakeUsername(fakeUsername)
                if (errorMessage != null) {
                    // The character counter is turned off while the error message is shown.
                    nameTextInputLayout.isCounterEnabled = false
                    nameTextInputLayout.error = errorMessage
                } else {
                    (activity as? Listener)?.onJoinClick(fakeUsername)
                    alertDialog?.dismiss()
                }
            }
        }

        // Join starts disabled because the field is empty.
        setButtonEnable(alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE), false)

        setButtonEnable(alertDialog?.getButton(AlertDialog.BUTTON_NEGATIVE), true)

        fakeUsernameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Clears the previous error before the new text is checked.
                nameTextInputLayout.isErrorEnabled = false

                // Removes line breaks and collapses double whitespace in a user's name
                val modifiedName = s.toString().replace("[\\n]".toRegex(), "").replace("[\\s]{2}".toRegex(), " ")

                // If the name changed, this will be triggered again
                if (s.toString() != modifiedName) {
                    // Each pass turns one pair of whitespace characters into a single space. For
                    // example, "a   b" with three spaces becomes "a  b", and the re-triggered pass
                    // then gives "a b".
                    fakeUsernameEditText.setText(modifiedName)
                    // setText puts the cursor at the start, so it is moved back to the end.
                    fakeUsernameEditText.setSelection(fakeUsernameEditText.length())
                }

                // Checks the cleaned name, so the error and button state match what the field will
                // show.
                val errorMessage = validateFakeUsername(modifiedName)
                nameTextInputLayout.error = errorMessage

                setButtonEnable(alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE), errorMessage == null)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // super's dialog is used only when there is no context.
        return alertDialog ?: super.onCreateDialog(savedInstanceState)
    }

    /**
     * Checks run in order: empty, longer than USERNAME_MAX, then invalid characters. The first
     * failure's message is returned, and null means the name is valid.
     */
    fun validateFakeUsername(fakeUsername: String): String? {
        return when {
            TextUtils.isEmpty(fakeUsername) -> App.s(R.string.main_groups_create_group_group_type_anonymous_group_fake_name_placeholder)
            fakeUsername.length > Constants.USERNAME_MAX -> App.s(R.string.main_groups_create_group_max_name_length,
                    "20")
            !ValidationHelper.isValidUserName(fakeUsername) -> App.s(R.string.profile_edit_profile_contains_invalid_characters)
            else -> {
                null
            }
        }
    }

    /**
     * Enabled buttons get dark grey text and disabled ones light grey. A null button is ignored.
     */
    fun setButtonEnable(button: Button?, isEnabled: Boolean) {
        button?.isEnabled = isEnabled
        val colorInt = if (isEnabled) {
            R.color.dark_grey
        } else {
            R.color.light_grey
        }
        button?.setTextColor(App.c(colorInt))

    }

    interface Listener {
        fun onJoinClick(fakeName: String)
    }
}
