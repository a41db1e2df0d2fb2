/*
 * Collects a new profile's first name, optional last name, optional description and avatar, checks
 * the names locally, then hands the values to CreateProfileViewModel. onCreate binds the views,
 * passes the launching intent to the view model and subscribes to its live events. Progress events
 * toggle the spinner, success returns RESULT_OK and finishes, and error events show a dialog or a
 * field error. The avatar path lives in the view model's selectedFilePath, which the picker
 * callbacks set or clear and which decides whether the picker offers removal.
 */
package im.grouvi.app.ui.activities

import android.Manifest
import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText

import com.facebook.drawee.view.SimpleDraweeView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.helpers.ValidationHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.fragments.MediaPickerFragment
import im.grouvi.app.viewmodels.CreateProfileViewModel

import java.io.File

/**
 * Handles profile creation
 */
open class CreateProfileActivity : ToolbarActivity(), MediaPickerFragment.PhotoListener {

    /**
     * Obtained through ViewModelProviders, so the same instance and its selectedFilePath outlive
     * configuration changes of this activity.
     */
    protected lateinit var viewModel: CreateProfileViewModel
    protected lateinit var avatarImageView: SimpleDraweeView
    protected lateinit var firstNameEditText: EditText
    protected lateinit var firstNameLayout: TextInputLayout
    protected lateinit var lastNameEditText: EditText
    protected lateinit var lastNameLayout: TextInputLayout
    protected lateinit var descriptionEditText: EditText
    protected lateinit var descriptionLayout: TextInputLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile_new)
        setToolbarTitle(R.string.profile_create_title)
        viewModel = ViewModelProviders.of(this).get(CreateProfileViewModel::class.java)
        // The intent carries the login extras written by createIntent under the companion keys.
        viewModel.init(intent)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        avatarImageView = findViewById(R.id.avatar_image_view)
        firstNameEditText = findViewById(R.id.first_name_edit_text)
        lastNameEditText = findViewById(R.id.last_name_edit_text)

        firstNameLayout = findViewById(R.id.first_name_layout)
        lastNameLayout = findViewById(R.id.last_name_layout)
        descriptionEditText = findViewById(R.id.description_edit_text)
        descriptionLayout = findViewById(R.id.description_layout)

        avatarImageView.setOnClickListener { selectImage() }

        // Typing clears any error left on the field by isFormValid or by the view model, so a
        // stale message vanishes once the user edits; only afterTextChanged does work.
        firstNameEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                firstNameLayout.error = null
            }
        })

        lastNameEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                lastNameLayout.error = null
            }
        })

        // Null events are ignored; true shows the progress bar and false hides it.
        viewModel.progressBarLiveEvent.observe(this, Observer {
            it?.apply { if(it) showProgressBar() else hideProgressBar() }
        })

        viewModel.profileSuccessLiveEvent.observe(this, Observer {
            // The result carries no extras, so the caller learns only that creation succeeded.
            setResult(Activity.RESULT_OK, Intent())
            finish()
        })

        viewModel.generalErrorLiveEvent.observe(this, Observer {
            // Inside apply, this is the event value, not the activity, so the event's payload
            // becomes the dialog message.
            it?.apply { AlertDialogFragment.newAlertMessage(this).show(supportFragmentManager, "error_alert") }
        })

        viewModel.firstNameErrorLiveEvent.observe(this, Observer {
            // The event value goes through App.s, the same helper isFormValid uses to turn string
            // resources into text.
            it?.apply { firstNameLayout.error = App.s(this) }
        })

        viewModel.lastNameErrorLiveEvent.observe(this, Observer {
            it?.apply { lastNameLayout.error = App.s(this) }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true makes the inflated ok menu visible.
        menuInflater.inflate(R.menu.ok_menu, menu)
        super.onCreateOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The && short-circuit means validation, with its side effect of setting field errors,
        // runs only for the ok item; every item, ok included, still reaches super, which handles
        // Up navigation.
        if (R.id.ok_button == menuItem.itemId && isFormValid) {
            // The description is not trimmed, so whitespace-only text is sent as is; only an empty
            // field becomes null.
            val description = if (descriptionEditText.text.isNotEmpty()) descriptionEditText.text.toString() else null
            // Names are trimmed here, but validation saw the raw text, so "  Anna" counts as 6
            // characters against the limit.
            val firstName = firstNameEditText.text.toString().trim()
            val lastName = lastNameEditText.text.toString().trim()
            viewModel.createProfile(firstName, lastName, description)
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Checks both fields without stopping early, so both errors can appear at once; within a
     * field, the first failing rule sets the message.
     */
    protected open val isFormValid: Boolean
        get() {
            var valid = true

            val firstName = firstNameEditText.text.toString()
            // Only space characters are removed: "   " becomes empty and gets the empty-name
            // warning, while a tab is left in place.
            val strippedName = firstName.replace(" ", "")

            if (strippedName.isEmpty()) {
                firstNameLayout.error = App.s(R.string.profile_edit_profile_first_name_empty_warning)
                valid = false
            } else if (firstName.length > MAX_NAME_LENGTH) {
                firstNameLayout.error = App.s(R.string.profile_edit_profile_first_name_is_too_long)
                valid = false
            } else if (!ValidationHelper.isValidUserName(firstName)) {
                firstNameLayout.error = App.s(R.string.profile_edit_profile_contains_invalid_characters)
                valid = false
            }

            val lastName = lastNameEditText.text.toString()

            // The last name is optional: empty text passes both checks.
            if (lastName.length > MAX_NAME_LENGTH) {
                lastNameLayout.error = App.s(R.string.profile_edit_profile_surname_too_long)
                valid = false
            } else if (lastName.isNotEmpty() && !ValidationHelper.isValidUserName(lastName)) {
                lastNameLayout.error = App.s(R.string.profile_edit_profile_contains_invalid_characters)
                valid = false
            }

            return valid
        }

    private fun selectImage() {
        performWithPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Runnable {
                    // Removal is offered only when a path is stored; a null or empty path hides
                    // it.
                    val showImageRemove = !viewModel.selectedFilePath.isNullOrEmpty()

                    val data = Bundle()
                    data.putBoolean("select_mode_multiples", false)
                    data.putInt("picker_fragment_mode", MediaPickerFragment.MODE_USER_PROFILE_ATTACH)
                    data.putBoolean("allow_image_remove", showImageRemove)
                    data.putBoolean("crop_oval", true)

                    val alertBox = MediaPickerFragment()
                    alertBox.arguments = data
                    val ft = supportFragmentManager.beginTransaction()
                    ft.add(alertBox, "select_media")
                    // Allowing state loss lets the picker open even after the activity state was
                    // saved; such a transaction is lost if the state is later restored.
                    ft.commitAllowingStateLoss()
                }
        )
    }

    override fun onMediaSelect(mediaPath: String) {
        // The path is stored before the preview updates, so the next picker call offers removal.
        viewModel.selectedFilePath = mediaPath
        val uri = Uri.fromFile(File(mediaPath))
        avatarImageView.setImageURI(uri)
    }

    override fun onMediaRemove() {
        // Builds a res-scheme URI whose path is the drawable id, resetting the preview to the
        // camera placeholder.
        val uri = Uri.Builder()
                .scheme("res")
                .path(R.drawable.button_picker_camera_white.toString())
                .build()
        avatarImageView.setImageURI(uri)
        // Clearing the path hides the remove option the next time the picker opens.
        viewModel.selectedFilePath = null
    }

    companion object {

        fun createIntent(context: Context,
                         loginProvider: String,
                         loginEmail: String,
                         loginPhoneCode: String,
                         loginPhoneNumber: String,
                         shortCode: String): Intent {
            // Writes five string extras; keyUser is not written here.
            val intent = Intent(context, CreateProfileActivity::class.java)
            intent.putExtra(CreateProfileActivity.keyLoginProvider, loginProvider)
            intent.putExtra(CreateProfileActivity.keyLoginEmail, loginEmail)
            intent.putExtra(CreateProfileActivity.keyLoginPhoneCode, loginPhoneCode)
            intent.putExtra(CreateProfileActivity.keyLoginPhoneNumber, loginPhoneNumber)
            intent.putExtra(CreateProfileActivity.keyShortCode, shortCode)
            return intent
        }

        val keyUser = "user"
        val keyLoginProvider = "login_provider"
        val keyLoginEmail = "email"
        val keyLoginPhoneCode = "phone_code"
        val keyLoginPhoneNumber = "phone_number"
        val keyShortCode = "short_code"
        /**
         * isFormValid compares the raw length of both name fields against this limit.
         */
        val MAX_NAME_LENGTH = 20
        val MAX_DESCRIPTION_LENGTH = 500
    }
}
