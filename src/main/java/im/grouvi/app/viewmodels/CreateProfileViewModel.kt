/*
 * Drives a profile screen: init reads the login provider, credentials, a short code and an
 * optional JSON user from the launching intent, once. createProfile builds a login call through
 * LoginHelper from those credentials plus the entered names, and updateProfile sends edited fields
 * for the current user. Both report progress, server validation errors and completion through
 * single-shot live events the screen observes, and on success both call uploadAvatar, which
 * signals finish. deleteProfile deletes the account and logs the session out on success. init must
 * run before createProfile, since the credentials and short code come only from it.
 */
package im.grouvi.app.viewmodels

import android.content.Intent
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.App
import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.AppSession
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.backend.subscribers.CreateProfileSubscriber
import im.grouvi.app.backend.subscribers.UserProfileSubscriber
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.jobs.UserAvatarUploader
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.ui.activities.CreateProfileActivity
import im.grouvi.app.entity.Country
import java.util.HashMap

class CreateProfileViewModel: im.grouvi.app.viewmodels.BaseViewModel() {
    /**
     * Set by the screen; uploadAvatar compares it to the user's avatarThumb and otherwise passes
     * it, possibly null, to the uploader.
     */
    var selectedFilePath: String? = null
    var user: User? = null

    /**
     * Stays empty until init; any value other than Constants.EMAIL makes createProfile send phone
     * code and number instead of an email.
     */
    private var loginProvider = ""
    private var loginEmail: String? = null
    private var loginPhoneCode: String? = null
    private var loginPhoneNumber: String? = null
    private var shortCode: String? = null
    lateinit var country: Country

    val progressBarLiveEvent = SingleLiveEvent<Boolean>()
    val profileSuccessLiveEvent = SingleLiveEvent<Unit>()
    val finishLiveEvent = SingleLiveEvent<Unit>()
    val generalErrorLiveEvent = SingleLiveEvent<String>()
    val firstNameErrorLiveEvent = SingleLiveEvent<Int>()
    val lastNameErrorLiveEvent = SingleLiveEvent<Int>()

    fun init(intent: Intent?) {
        // Later calls return at once, so the intent is read only on the first call and values set
        // since then are kept.
        if (inited) {
            return
        }
        inited = true
        loginProvider = intent?.getStringExtra(CreateProfileActivity.keyLoginProvider) ?: ""
        // Unlike the phone fields this defaults to an empty string, though createProfile turns
        // null into an empty string anyway.
        loginEmail = intent?.getStringExtra(CreateProfileActivity.keyLoginEmail) ?: ""
        loginPhoneCode = intent?.getStringExtra(CreateProfileActivity.keyLoginPhoneCode)
        loginPhoneNumber = intent?.getStringExtra(CreateProfileActivity.keyLoginPhoneNumber)
        shortCode = intent?.getStringExtra(CreateProfileActivity.keyShortCode)
        val stringUser = intent?.getStringExtra(CreateProfileActivity.keyUser)
        // Malformed user JSON is logged and leaves user null; uploadAvatar then takes the
        // signed-in user.
        user = try {
            // The anonymous TypeToken subclass carries the User type to Gson.
            stringUser?.let { GsonFactory.gson.fromJson<User>(stringUser, object: TypeToken<User>()  {  }.type)}
        } catch(e: JsonParseException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Logs in and creates the profile.
     */
    fun createProfile(firstName: String?, lastName: String?, description: String?) {
        // Progress is switched off only in onFailure and onUnprocessableEntity; on completion the
        // screen gets the finish and success events instead.
        progressBarLiveEvent.setValue(true)
        val params = HashMap<String, String>()
        // Example: with provider EMAIL the request holds email and code; with any other provider
        // it holds phone_code, phone_number and code, with missing values sent as empty strings.
        if (loginProvider == Constants.EMAIL) {
            params["email"] = loginEmail ?: ""
        } else {
            params["phone_code"] = loginPhoneCode ?: ""
            params["phone_number"] = loginPhoneNumber ?: ""
        }
        params["code"] = shortCode ?: ""

        val userParams = HashMap<String, String>()
        userParams["first_name"] = firstName ?: ""
        userParams["last_name"] = lastName ?: ""
        userParams["description"] = description ?: ""
        LoginHelper.getLoginObservable(loginProvider, params, userParams).subscribeAsync(subscriptions,
            object : CreateProfileSubscriber() {
                override fun onCompleted() {
                    // uploadAvatar calls finishLiveEvent before profileSuccessLiveEvent is called
                    // here.
                    uploadAvatar()
                    profileSuccessLiveEvent.call()
                }

                override fun onFailure() {
                    super.onFailure()
                    progressBarLiveEvent.setValue(false)
                }

                override fun onKnownError(message: String) {
                    generalErrorLiveEvent.value = message
                }

                override fun onUnprocessableEntity(errors: List<String>, errorData: Map<String, Any>) {
                    progressBarLiveEvent.setValue(false)
                    processErrors(errors, errorData)
                }
            })
    }

    /**
     * update user profile.
     */
    fun updateProfile(firstName: String?, lastName: String?, description: String?, contactPhone: String?) {
        progressBarLiveEvent.setValue(true)
        // Unlike createProfile no success event fires here; uploadAvatar's finish event is the
        // only sign the update went through.
        subscribe(
                ApiClient.getService().updateCurrentUser(firstName, lastName, null, null, description, contactPhone),
                object : UserProfileSubscriber<Void>(App.context) {
                    override fun onSuccess() {
                        uploadAvatar()
                    }

                    override fun onUnprocessableEntity(errors: List<String>, errorData: Map<String, Any>) {
                        progressBarLiveEvent.setValue(false)
                        processErrors(errors, errorData)
                    }

                    override fun onFailure() {
                        super.onFailure()
                        progressBarLiveEvent.setValue(false)
                    }
                })
    }

    /**
     * delete account.
     */
    fun deleteProfile() {
        // No progress event is shown; on success AppSession.logout ends the session.
        subscribe(ApiClient.getService().deleteAccount(), object: ViewModelApiSubscriber<Void>() {
            override fun onSuccess(response: Void) {
                AppSession.logout()
            }
        })
    }

    /**
     * Maps each server error key to a live event and ignores unknown keys. Example:
     * ["first_name_is_invalid", "last_name_contains_reserved_word"] posts the invalid warning to
     * firstNameErrorLiveEvent and the reserved-word warning to lastNameErrorLiveEvent. Two keys
     * hitting the same event leave the later value.
     */
    private fun processErrors(errors: List<String>, errorData: Map<String, Any>) {
        for (error in errors) {
            when (error) {
                "name_cannot_be_changed" -> {
                    // The allow date must parse, since date!! throws if DateHelper returns null.
                    val timestamp = errorData["allow_name_update_at"] as? String
                    val date = DateHelper.parseDate(timestamp)
                    val nameWarning = App.s(R.string.profile_edit_profile_name_recently_changed_name_warning, DateHelper.getFormattedDateWithYear(date!!))
                    generalErrorLiveEvent.setValue(nameWarning)
                }
                "first_name_is_invalid" -> firstNameErrorLiveEvent.value = R.string.settings_admin_add_user_add_manually_first_name_invalid_warning
                "last_name_is_invalid" -> lastNameErrorLiveEvent.value = R.string.settings_admin_add_user_add_manually_last_name_invalid_warning
                "first_name_contains_reserved_word" -> firstNameErrorLiveEvent.value = R.string.settings_admin_add_user_add_manually_first_name_reserved_words_warning
                "last_name_contains_reserved_word" -> lastNameErrorLiveEvent.value = R.string.settings_admin_add_user_add_manually_last_name_reserved_words_warning
            }
        }
    }

    fun uploadAvatar() {
        // A null path never counts as the existing thumbnail, so it still goes on to the uploader.
        if (selectedFilePath != null && selectedFilePath == user?.avatarThumb) {
            // it's existed avatar thumb. no need to upload.
            finishLiveEvent.call()
            return
        }
        // Without a user in the intent, the avatar goes to the freshly synced signed-in user.
        if (user == null) {
            user = AppSession.user
        }
        // user!! throws if neither the intent nor AppSession supplied a user.
        UserAvatarUploader(user!!).upload(selectedFilePath)
        finishLiveEvent.call()
    }
}
