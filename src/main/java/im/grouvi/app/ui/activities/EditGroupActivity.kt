/*
 * Lets a member edit an existing group channel's name, description, avatar, privacy, search, age
 * and local settings, and send the changes to the backend or delete the group. The companion
 * start() passes the membership and channel as JSON extras; onCreate parses both, binds the views,
 * wires listeners and then fills the form from the channel. On save, the text is trimmed and
 * validated, the form state is copied into the channel, and a field map is sent to updateGroup. On
 * success the local channel copy is updated, a newly picked avatar is uploaded, and the screen
 * closes. The methods share the channel, location and selectedFilePath fields, and a picked
 * location arrives via SearchLocationActivity's result.
 */
package im.grouvi.app.ui.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.App
import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriber
import im.grouvi.app.backend.subscribers.ManageGroupSubscriber
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.subscribe
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.LocationDetails
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Privacy
import im.grouvi.app.jobs.ChannelAvatarUploader
import im.grouvi.app.listeners.AfterTextChangeListener
import im.grouvi.app.ui.extensions.SettingItemView
import im.grouvi.app.ui.extensions.SettingItemWithArrowView
import im.grouvi.app.ui.fragments.MediaPickerFragment

import java.io.File
import java.util.HashMap

/**
 * Receives avatar picks through MediaPickerFragment.PhotoListener and switch or picker taps
 * through the shared onClick.
 */
class EditGroupActivity : ToolbarActivity(), MediaPickerFragment.PhotoListener, View.OnClickListener {
    private lateinit var avatarImageView: SimpleDraweeView
    private lateinit var nameEditText: EditText
    private lateinit var descriptionEditText: EditText
    private lateinit var nameLayout: TextInputLayout
    private lateinit var descriptionLayout: TextInputLayout
    private lateinit var scrollView: ScrollView
    private lateinit var hiddenFromSearchSwitch: SettingItemView
    private lateinit var ageRestrictedSwitch: SettingItemView
    private lateinit var localSettingSwitch: SettingItemView
    private lateinit var privateSettingDivider: View
    private lateinit var privateSettingSwitch: SettingItemView
    private lateinit var deleteButton: TextView
    /**
     * Starts as an empty LocationDetails and is replaced by the channel's stored location, the
     * current location from the API, or a picked place; it is only sent when the group is local.
     */
    private var location = LocationDetails()
    private lateinit var locationPicker: SettingItemWithArrowView
    private lateinit var locationDivider: View
    /**
     * Empty means no avatar. It holds the channel's remote thumb URL after setAvatar, or a local
     * file path after a pick, and submitGroupChanges compares it to channel.avatarThumb to decide
     * whether to upload.
     */
    private var selectedFilePath: String? = ""
    private lateinit var membership: Membership
    private lateinit var channel: GroupChannel
    /**
     * Clears any location error shown by isValid and shows the place name as the picker subtitle.
     */
    private fun setLocation(value: LocationDetails) {
        location = value
        locationPicker.showError(null)
        locationPicker.setSubtitle(location.name)
    }

    /**
     * The switch alone decides PRIVATE. When it is off, a channel that was PRIVATE becomes PUBLIC,
     * and any other stored privacy value is kept. For example, an unchecked switch on a PRIVATE
     * channel yields PUBLIC.
     */
    private val privacy: Privacy
        get() = if (privateSettingSwitch.itemSwitch.isChecked) {
            Privacy.PRIVATE
        } else {
            if (channel.privacy == Privacy.PRIVATE) {
                Privacy.PUBLIC
            } else {
                channel.privacy
            }
        }

    /**
     * Runs every check instead of stopping at the first, so all field errors show at once. The
     * character counter is turned off while an error is shown, and the text-change listeners turn
     * it back on. For example, a name longer than GROUP_NAME_MAX_LENGTH sets the max-length error
     * and returns false.
     */
    private fun isValid(): Boolean {
        val name = nameEditText.text.toString()
        val description = descriptionEditText.text.toString()
        var isValid = true
        if (name.length > Constants.GROUP_NAME_MAX_LENGTH) {
            isValid = false
            nameLayout.error = App.s(R.string.main_groups_create_group_max_name_length, Constants.GROUP_NAME_MAX_LENGTH)
            nameLayout.isCounterEnabled = false
        } else if (name.length < Constants.GROUP_NAME_MIN_LENGTH) {
            isValid = false

            nameLayout.error = App.s(R.string.main_groups_create_group_empty_name_warning, Constants.GROUP_NAME_MIN_LENGTH)
            nameLayout.isCounterEnabled = false
        }
        if (description.length > DESCRIPTION_MAX) {
            isValid = false
            descriptionLayout.error = App.s(R.string.main_groups_create_group_group_description_limit_warning)
            descriptionLayout.isCounterEnabled = false
        }
        // The location is only required when the local switch is on.
        if (isGroupLocal() && !location.dataIsConsistent()) {
            locationPicker.showError(App.s(R.string.set_location_error))
            // scroll to the location error only when no other field shows an error
            if (isValid) {
                scrollView.scrollTo(0, scrollView.bottom)
            }
            // Set after the scroll check, so the scroll only happens when the name and description
            // passed.
            isValid = false
        }
        return isValid
    }

    private fun isGroupLocal(): Boolean {
        return localSettingSwitch.itemSwitch.isChecked
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_group)
        initUI()
        setClickListeners()
        setToolbarTitle(R.string.group_group_info_edit_group_title)
        // Both extras are written by start() under the same keys. A missing or unparsable value
        // becomes null, and the !! then throws.
        val membershipJson = intent.getStringExtra(keyMembership)
        membership = (if (membershipJson != null) {
            try {
                GsonFactory.gson.fromJson<Membership>(membershipJson, object : TypeToken<Membership>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        } else null)!!
        val channelJson = intent.getStringExtra(keyChannel)
        channel = (if (channelJson != null) {
            try {
                GsonFactory.gson.fromJson<GroupChannel>(channelJson, object : TypeToken<GroupChannel>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        } else null)!!
        // Runs after initUI and setClickListeners, because it writes into the bound views.
        setChannel()
    }

    private fun initUI() {
        avatarImageView = findViewById(kg.jia.R.id.avatar_image_view)
        nameEditText = findViewById(R.id.name_edit_text)
        descriptionEditText = findViewById(R.id.description_edit_text)
        nameLayout = findViewById(R.id.name_layout)
        descriptionLayout = findViewById(R.id.description_layout)
        scrollView = findViewById(R.id.scroll_view_group_form)
        hiddenFromSearchSwitch = findViewById(R.id.edit_group_hidden_from_search_switch)
        ageRestrictedSwitch = findViewById(R.id.edit_group_age_restricted_switch)
        localSettingSwitch = findViewById(R.id.edit_group_local_switch)
        privateSettingSwitch = findViewById(R.id.edit_group_private_switch)
        privateSettingDivider = findViewById(R.id.edit_group_private_switch_divider)
        locationPicker = findViewById(R.id.edit_group_location)
        locationDivider = findViewById(R.id.edit_group_location_divider)
        deleteButton = findViewById(R.id.delete_button)
        deleteButton.visibility = View.VISIBLE
        // This listener is set here, but setChannel later hides the button for mandatory channels.
        deleteButton.setOnClickListener { showDialogForGroupDeletion() }
        val saveButton = findViewById<TextView>(R.id.save_button)
        saveButton.isActivated = true
        saveButton.setOnClickListener { submitGroupChanges() }
    }

    override fun onResume() {
        super.onResume()
        // Also called when returning from the location search.
        hideSoftKeyboard()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.edit_group_private_switch -> {
                // Anonymous channels ignore taps on the private switch, and setChannel also hides
                // that row for them.
                if (!channel.isAnonymous) {
                    privateSettingSwitch.toggleSwitch()
                }
            }
            R.id.edit_group_hidden_from_search_switch -> hiddenFromSearchSwitch.toggleSwitch()
            R.id.edit_group_age_restricted_switch -> ageRestrictedSwitch.toggleSwitch()
            R.id.edit_group_local_switch -> localSettingSwitch.toggleSwitch()
            R.id.edit_group_location -> openLocationPicker()
        }
    }

    /**
     * The result comes back in onActivityResult under the SEARCH_LOCATION request code.
     */
    fun openLocationPicker() {
        val intent = Intent(this, SearchLocationActivity::class.java)
        startActivityForResult(intent, SEARCH_LOCATION)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SEARCH_LOCATION) {
            // The keyboard is hidden on any return from the search, whether it was confirmed or
            // cancelled.
            hideSoftKeyboard()
            if (resultCode == Activity.RESULT_OK) {
                val locationId = data?.getStringExtra("location_id")
                // Details are only fetched for an OK result that carries a location_id; otherwise
                // the current location stays.
                if (locationId != null) fetchLocationDetails(locationId)
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        } else  {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun fetchLocationDetails(locationId: String) {
        // The request is tied to subscriptions, and on success the location field and picker
        // subtitle are replaced.
        ApiClient.service.getLocationDetails(locationId).subscribeAsync(subscriptions, object : ApiSubscriber<LocationDetails>(this) {
            override fun onSuccess(details: LocationDetails) {
                setLocation(details)
            }
        })
    }

    private fun setChannel() {
        (findViewById<View>(R.id.group_settings_layout)).visibility =
                if (channel.isMandatory) View.GONE else View.VISIBLE
        // Mandatory channels get neither the settings block nor the delete option.
        deleteButton.visibility = if (channel.isMandatory) View.GONE else View.VISIBLE
        nameEditText.setText(channel.name)
        // Puts the cursor after the loaded name.
        nameEditText.setSelection(nameEditText.text.length)
        descriptionEditText.setText(channel.description)
        setAvatar()
        ageRestrictedSwitch.setSwitchChecked(channel.ageRestricted)
        // The switch means hidden from search, so it shows the inverse of searchable.
        hiddenFromSearchSwitch.setSwitchChecked(!channel.searchable)
        localSettingSwitch.setSwitchChecked(channel.local)
        val privateSwitch = privateSettingSwitch.itemSwitch
        privateSwitch.isChecked = channel.isPrivate
        if (channel.isAnonymous) {
            privateSettingSwitch.visibility = View.GONE
            privateSettingDivider.visibility = View.GONE
        }
        val location = channel.location
        // With no stored location name, the current location is requested. A failed request yields
        // an empty LocationDetails, so setLocation still runs and clears the picker error.
        if (TextUtils.isEmpty(location?.name)) {
            val request = ApiClient.service.getCurrentLocation().onErrorReturn { _ -> LocationDetails() }
            request.subscribe(subscriptions, { details -> setLocation(details) })
        } else {
            setLocation(channel.location!!)
        }
    }

    private fun setAvatar() {
        if (!TextUtils.isEmpty(channel.avatarThumb)) {
            // Storing the remote thumb URL here makes the avatar count as present, for the remove
            // option, and as unchanged, for the upload check after saving.
            selectedFilePath = channel.avatarThumb
            val controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequest.fromUri(selectedFilePath))
                    .build()
            avatarImageView.controller = controller
        }
    }

    private fun onMediaSelectSuccess(filePath: String) {
        selectedFilePath = filePath
        // Shows the picked local file right away; it is only uploaded after a successful save.
        avatarImageView.setImageURI(Uri.fromFile(File(filePath)))
    }

    fun onImageRemove() {
        avatarImageView.setImageURI(Uri.EMPTY)
        // An empty path makes submitGroupChanges send null picture fields.
        selectedFilePath = ""
    }

    override fun onMediaSelect(mediaPath: String) {
        onMediaSelectSuccess(mediaPath)
    }

    public override fun onMediaRemove() {
        onImageRemove()
    }

    private fun showProfaneTitleError() {
        nameLayout.error = App.s(R.string.main_groups_create_group_prohibited_words_warning)
    }

    private fun showExistingTitleError() {
        nameLayout.error = App.s(R.string.main_groups_create_group_group_name_already_exists_warning)
    }

    private fun selectAvatar() {
        // The picker opens only after the storage permission is granted.
        performWithPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Runnable {
            // The remove option is offered only when an avatar is currently set.
            val allowImageRemove = !TextUtils.isEmpty(selectedFilePath)
            val text = nameEditText.text.toString()
            val args = Bundle()
            args.putBoolean("select_mode_multiples", false)
            args.putInt("picker_fragment_mode", MediaPickerFragment.MODE_USER_PROFILE_ATTACH)
            args.putBoolean("allow_image_remove", allowImageRemove)
            if (!TextUtils.isEmpty(text)) {
                // The current name is offered as web image search text when it is not empty.
                args.putString("search_web_text", text)
            }
            val fragment = MediaPickerFragment()
            fragment.arguments = args
            val transaction = supportFragmentManager.beginTransaction()
            // The fragment is added with a tag and no container view. commitAllowingStateLoss lets
            // the add go through even after the activity state has been saved.
            transaction.add(fragment, "select_media")
            transaction.commitAllowingStateLoss()
        })
    }

    private fun setClickListeners() {
        avatarImageView.setOnClickListener { selectAvatar() }
        privateSettingSwitch.setOnClickListener(this)

        // Turning the switch off on a channel whose stored privacy is PRIVATE asks for
        // confirmation. Choosing No there turns it back on.
        privateSettingSwitch.itemSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (channel.privacy == Privacy.PRIVATE && !isChecked) {
                showMakePublicConfirmDialog()
            }
        }
        hiddenFromSearchSwitch.setOnClickListener(this)
        ageRestrictedSwitch.setOnClickListener(this)
        localSettingSwitch.setOnClickListener(this)

        // The location picker and its divider are shown only while the local switch is checked.
        localSettingSwitch.itemSwitch.setOnCheckedChangeListener { _, isChecked -> validateLocationPicker(isChecked) }
        locationPicker.setOnClickListener(this)
        nameEditText.addTextChangedListener(object : AfterTextChangeListener() {
            override fun afterTextChanged(s: Editable) {
                // Editing the name clears any name error, including server errors, and brings the
                // counter back.
                nameLayout.error = null
                nameLayout.isCounterEnabled = true
            }
        })
        descriptionEditText.addTextChangedListener(object : AfterTextChangeListener() {
            override fun afterTextChanged(s: Editable) {
                descriptionLayout.isErrorEnabled = false
                descriptionLayout.isCounterEnabled = true
            }
        })
    }

    /**
     * Only switches the visibility of the picker and divider and does not check the location.
     */
    private fun validateLocationPicker(isChecked: Boolean) {
        if (isChecked) {
            locationPicker.visibility = View.VISIBLE
            locationDivider.visibility = View.VISIBLE
        } else {
            locationPicker.visibility = View.GONE
            locationDivider.visibility = View.GONE
        }
    }

    private fun showMakePublicConfirmDialog() {
        val dialog = AlertDialog.Builder(this)
        dialog.setMessage(getString(R.string.group_make_public))
                .setCancelable(false)
                .setPositiveButton(R.string.alert_ok, null)
                .setNegativeButton(R.string.alert_no) { _, _ ->
                    channel.privacy = Privacy.PRIVATE
                    privateSettingSwitch.itemSwitch.isChecked = true
                }
        dialog.show()
    }

    /**
     * Treats every character at or below a space as whitespace and strips it from both ends. For
     * example, "  ab " moves start to 2 and end to 3 and returns "ab". Empty or all-blank input
     * returns an empty sequence.
     */
    private fun trim(s: CharSequence): CharSequence {
        var start = 0
        var end = s.length - 1
        var trimmedStart = false
        // loop from both start and end of string and trim when find non-space
        while (start <= end) {
            val char = s[if (!trimmedStart) start else end]
            val isSpace = char <= ' '
            if (!trimmedStart) {
                if (!isSpace) trimmedStart = true else start++
            } else {
                if(!isSpace) break else end--
            }
        }

        // finally, substring in the middle and return the string
        return s.subSequence(start, end + 1)
    }

    private fun submitGroupChanges() {
        // The first regex removes line breaks and the second collapses runs of two or more
        // whitespace characters into one space. For example, "My\n  group " becomes "My group "
        // and then "My group" after trim.
        val title = nameEditText.text.toString()
                .replace("\\n".toRegex(), "")
                .replace("\\s{2,}".toRegex(), " ")
        val trimmed = trim(title).toString()
        // The cleaned text is written back before isValid, so the length limits apply to what will
        // be sent. It also fires the text listeners, which clear old errors before validation sets
        // new ones.
        nameEditText.setText(trimmed)
        nameEditText.setSelection(trimmed.length)

        val description = trim(descriptionEditText.text.toString())
        descriptionEditText.setText(description)
        descriptionEditText.setSelection(description.length)

        if (!isValid()) return
        hideSoftKeyboard()
        showProgressBar()
        // No selected avatar means the picture fields are cleared and sent as null.
        if (TextUtils.isEmpty(selectedFilePath)) {
            channel.avatar = null
            channel.avatarThumb = null
        }
        channel.name = nameEditText.text.toString()
        channel.description = descriptionEditText.text.toString()
        // Reads the privacy getter, which still compares against the channel's old privacy, before
        // it is overwritten here.
        channel.privacy = privacy
        channel.searchable = !hiddenFromSearchSwitch.itemSwitch.isChecked
        channel.ageRestricted = ageRestrictedSwitch.itemSwitch.isChecked
        channel.local = isGroupLocal()
        channel.location = location

        // The picture keys carry the channel's current remote avatar values. A newly picked local
        // file is not sent here; it is uploaded separately after success.
        val body = HashMap<String, Any?>()
        body.put("title", channel.name)
        body.put("description", channel.description)
        body.put("picture", channel.avatar)
        body.put("picture_thumb", channel.avatarThumb)
        body.put("privacy", channel.privacy.rawValue)
        body.put("searchable", channel.searchable)
        body.put("age_restricted", channel.ageRestricted)
        body.put("local", channel.local)
        // Country code and mapped location are only sent for local groups.
        if (channel.local) {
            body.put("country_code", location.countryCode)
            body.put("location", location.mappedLocation)
        }

        ApiClient.service.updateGroup(channel.id, body).subscribeAsync(subscriptions, object : ManageGroupSubscriber<Void>(this@EditGroupActivity) {
            override fun onSuccess() {
                // The local channel copy is updated in the background with the values just sent.
                val subscription = ChannelsManager.update(channel)
                subscription.subscribeInBackground()
                // Uploads only when a local file was picked. An unchanged avatar equals
                // channel.avatarThumb from setAvatar, and a removed one is empty, so neither is
                // uploaded.
                if (!selectedFilePath.isNullOrEmpty() && selectedFilePath != channel.avatarThumb) {
                    ChannelAvatarUploader(channel, false).upload(selectedFilePath)
                }
                finish()
            }

            override fun onProfaneTitle() {
                // A rejected name shows its error on the name field.
                showProfaneTitleError()
            }

            override fun onExistingTitle() {
                showExistingTitleError()
            }

            override fun onFailure() {
                // On a failed save the progress bar is hidden and the form stays open with the
                // edited values.
                hideProgressBar()
            }
        })
    }

    private fun showDialogForGroupDeletion() {
        val dialog = AlertDialog.Builder(this)
        dialog.setMessage(getString(R.string.group_group_info_edit_group_delete_group_window_message))
                .setCancelable(false)
                .setPositiveButton(R.string.alert_delete) { _, _ -> deleteAndLeaveGroup() }
                .setNegativeButton(R.string.group_group_info_edit_group_delete_group_window_delete_and_keep) { _, _ -> deleteGroup() }
                .setNeutralButton(R.string.alert_cancel, null)
        dialog.show()
    }

    private fun deleteAndLeaveGroup() {
        showProgressBar()
        val deleteChannel = ApiClient.service.deleteGroup(channel.id)
        deleteChannel.subscribeAsync(subscriptions, object : ApiSubscriber<Void>(this) {
            override fun onSuccess() {
                // Leaving uses the membership id and only runs after the delete succeeded.
                val leaveChannel = ApiClient.service.leaveGroup(membership.id)
                leaveChannel.subscribeAsync(subscriptions, object : ApiSubscriber<Void>(this@EditGroupActivity) {
                    override fun onSuccess() {
                        finish()
                    }

                    // The group is already deleted at this point, so the screen closes even if
                    // leaving fails.
                    override fun onFailure() {
                        finish()
                    }
                })
            }

            override fun onFailure() {
                // If the delete fails, the screen stays open and nothing else is sent.
                hideProgressBar()
            }
        })
    }

    private fun deleteGroup() {
        showProgressBar()
        val deleteChannel = ApiClient.service.deleteGroup(channel.id)
        deleteChannel.subscribeAsync(subscriptions, object : ApiSubscriber<Void>(this) {
            override fun onSuccess() {
                finish()
            }

            override fun onFailure() {
                hideProgressBar()
            }
        })
    }

    companion object {
        private val TAG = EditGroupActivity::class.java.simpleName
        /**
         * These keys must match between start() and onCreate, because both extras are required.
         */
        val keyMembership = "membership"
        val keyChannel = "channel"
        /**
         * Request code that marks the location search result in onActivityResult.
         */
        internal val SEARCH_LOCATION = 5
        /**
         * Maximum description length in characters, checked in isValid.
         */
        private val DESCRIPTION_MAX = 500
        fun start(context: Context, membership: Membership, groupChannel: GroupChannel) {
            val intent = Intent(context, EditGroupActivity::class.java)
            // Both objects travel as JSON strings and are parsed back in onCreate.
            intent.putExtra(keyMembership, membership.toJsonString())
            intent.putExtra(keyChannel, groupChannel.toJsonString())
            context.startActivity(intent)
        }
    }
}
