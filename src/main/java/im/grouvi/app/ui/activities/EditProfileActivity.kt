/*
 * Lets a user edit an existing profile, building on the profile-creation screen it extends.
 * onCreate fills the name, description, contact phone and avatar fields from viewModel.user, and
 * the toolbar OK button leads into showSaveProfileWarning. Each confirmation dialog carries an
 * action code that comes back through onPositiveButtonClick to update the profile, delete it or
 * open the contact-phone editor. The phone editor's result returns through onActivityResult, and
 * the activity closes when the view model fires finishLiveEvent.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.SpannableString
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.imagepipeline.request.ImageRequest

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.User
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.emoji.EmojiManager

class EditProfileActivity : CreateProfileActivity(), AlertDialogFragment.Listener {

    /**
     * True when either trimmed name field differs from the stored name, with a null stored name
     * treated as empty; for example, a stored "Ann" and a field holding " Ann " compare equal.
     */
    private val isNameChanged: Boolean
        get() = viewModel.user?.firstName.orEmpty() != firstNameEditText.text.toString().trim()
            || viewModel.user?.lastName.orEmpty() != lastNameEditText.text.toString().trim()

    /**
     * Compares the untrimmed field text with the stored description, so a null stored description
     * always counts as changed.
     */
    private val isDescriptionChanged: Boolean
        get() = descriptionEditText.text.toString() != viewModel.user?.description

    private lateinit var deleteAccountButton: View
    private lateinit var deleteAccountWrapper: View
    private lateinit var phoneNumberTextView: TextView
    private lateinit var phoneNumberWrapper: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.profile_edit_profile_title)

        // Closes the screen whenever the view model posts a finish event.
        viewModel.finishLiveEvent.observe(this, Observer {
            finish()
        })

        phoneNumberTextView = findViewById(R.id.phone_number_text_view)
        phoneNumberWrapper = findViewById(R.id.phone_number_wrapper)

        deleteAccountWrapper = findViewById(R.id.delete_wrapper)
        deleteAccountButton = findViewById(R.id.delete_account_button)

        // A missing stored name prefills as empty text.
        firstNameEditText.append(viewModel.user?.firstName.orEmpty())
        lastNameEditText.append(viewModel.user?.lastName.orEmpty())
        val description = SpannableString(viewModel.user?.description ?: "")
        // Emoji spans are applied to the description with the theme's text paint before it is put
        // into the field.
        EmojiManager.replaceEmoji(description, Theme.textPaint)
        descriptionEditText.setText(description)

        // Strips every plus sign before formatting with the dial-code string, so "+15550100"
        // becomes "15550100"; a null or empty phone leaves the label untouched.
        viewModel.user?.contactPhone?.replace("+", "")?.let { phone ->
            if (phone.isNotEmpty()) {
                phoneNumberTextView.text = App.s(R.string.dial_code, phone)
            }
        }

        // The wrapper is always shown, and a tap either opens the phone editor directly or asks
        // first.
        phoneNumberWrapper.visibility = View.VISIBLE
        phoneNumberWrapper.setOnClickListener { showAddContactPhoneWarning() }

        // Loads the stored avatar thumbnail and records its URI as the selected file path, so the
        // form starts with the current avatar selected.
        if (!viewModel.user?.avatarThumb.isNullOrEmpty()) {
            val controller: DraweeController = Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequest.fromUri(Uri.parse(viewModel.user?.avatarThumb)))
                .build()
            avatarImageView.controller = controller
            viewModel.selectedFilePath = viewModel.user?.avatarThumb
        }

        deleteAccountWrapper.visibility = View.VISIBLE
        deleteAccountButton.setOnClickListener { showDeleteProfileWarning() }
    }

    /**
     * Home acts like back and the OK item starts the save flow; both consume the event.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.ok_button -> showSaveProfileWarning()
            else -> return super.onOptionsItemSelected(menuItem)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result with data from the phone editor changes the label: an empty
        // returned phone clears it, and a missing extra leaves it unchanged.
        if (requestCode == EDIT_CONTACT_PHONE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            data.getStringExtra(EditContactPhoneActivity.keyPhoneNumber)?.let { phone ->
                if (phone.isNotEmpty()) {
                    phoneNumberTextView.text = App.s(R.string.dial_code, phone)
                } else {
                    phoneNumberTextView.text = ""
                }
            }
        }
    }

    /**
     * Dispatches on the action code given to the dialog when it was created; a null or unknown
     * code does nothing.
     */
    override fun onPositiveButtonClick(actionType: Int?) {
        when (actionType) {
            ACTION_UPDATE_PROFILE -> {
                updateProfile()
            }
            ACTION_DELETE_PROFILE -> {
                viewModel.deleteProfile()
            }
            ACTION_ADD_CONTACT_PHONE -> {
                openEditContactPhoneActivity()
            }
        }
    }

    /**
     * Cancelling any dialog leaves the form as it is.
     */
    override fun onNegativeButtonClick(actionType: Int?) {

    }

    private fun updateProfile() {
        // An empty description is sent as an empty string, and any other description is trimmed of
        // surrounding whitespace.
        val description = if (descriptionEditText.text.isNotEmpty()) descriptionEditText.text.toString().trim() else ""
        val firstName = firstNameEditText.text.toString().trim()
        val lastName = lastNameEditText.text.toString().trim()

        viewModel.updateProfile(firstName, lastName, description, null)
    }

    private fun openEditContactPhoneActivity() {
        // Passes the phone text currently shown, including its dial-code formatting, to the
        // editor.
        startActivityForResult(EditContactPhoneActivity.getIntent(this, phoneNumberTextView.text.toString()), EDIT_CONTACT_PHONE_REQUEST)
    }

    override val isFormValid: Boolean
        get() {
            // Starts from the base checks, then also rejects an untrimmed description longer than
            // MAX_DESCRIPTION_LENGTH and shows the error on the description layout.
            var valid = super.isFormValid

            if (descriptionEditText.text.toString().length > MAX_DESCRIPTION_LENGTH) {
                descriptionLayout.error = App.s(R.string.profile_description_limit_warning)
                valid = false
            }

            return valid
        }

    private fun showSaveProfileWarning() {
        // A name change must be confirmed in a dialog, and a description-only change saves at
        // once; with neither change, only the avatar is uploaded.
        if (isFormValid) {
            if (isNameChanged) {
                AlertDialogFragment.newInstance(
                    R.string.profile_edit_profile_name_window_description, null,
                    R.string.alert_save, R.string.alert_cancel,
                    ACTION_UPDATE_PROFILE
                ).show(supportFragmentManager, "action_update_profile")
            } else if (isDescriptionChanged) {
                updateProfile()
            } else {
                viewModel.uploadAvatar()
            }
        }
    }

    private fun showDeleteProfileWarning() {
        // Joins the title and explanation strings with a blank line between them.
        AlertDialogFragment.newInstance(
            "${getString(R.string.profile_edit_profile_delete_account)}\n\n${getString(R.string.profile_edit_profile_delete_account_window_description)}", null,
            R.string.alert_delete, R.string.alert_cancel,
            ACTION_DELETE_PROFILE
        ).show(supportFragmentManager, "action_delete_profile")
    }

    private fun showAddContactPhoneWarning() {
        // With a phone already shown, the editor opens at once; otherwise the note dialog must be
        // confirmed first.
        if (phoneNumberTextView.text.toString().isNotEmpty()) {
            openEditContactPhoneActivity()
        } else {
            AlertDialogFragment.newInstance(
                R.string.profile_edit_profile_contact_phone_note, null,
                R.string.alert_add, R.string.alert_cancel,
                ACTION_ADD_CONTACT_PHONE
            ).show(supportFragmentManager, "action_add_contact_phone")
        }
    }

    companion object {
        /**
         * Intent extra key holding the user serialized as JSON.
         */
        const val keyUser = "user"

        /**
         * Action codes handed to AlertDialogFragment and returned in onPositiveButtonClick; they
         * must stay distinct from one another.
         */
        val ACTION_UPDATE_PROFILE = 1
        val ACTION_DELETE_PROFILE = 2
        val ACTION_ADD_CONTACT_PHONE = 3

        /**
         * Request code matched in onActivityResult.
         */
        val EDIT_CONTACT_PHONE_REQUEST = 1

        /**
         * Serializes the user into the intent, then launches from the fragment when one is given
         * and from the context otherwise.
         */
        fun start(context: Context, user: User, fragment: Fragment? = null) {
            val intent = Intent(context, EditProfileActivity::class.java).apply {
                putExtra(keyUser, user.toJsonString())
            }
            if (fragment != null) {
                fragment.startActivity(intent)
            } else {
                context.startActivity(intent)
            }
        }
    }
}
