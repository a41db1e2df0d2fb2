/*
 * Backs a screen that adds, edits or deletes an unregistered user through ApiClient, and reports
 * each outcome to the view through single-shot live events. The caller first runs init with an
 * optional user or contact. Then initPhoneNumber splits any known phone into dial code, national
 * number and region, and fires initFieldsLiveEvent once a region is known. saveUser validates the
 * fields locally, then posts them to the update or add endpoint, and processErrors maps server 422
 * errors to per-field or general events. The progress bar is switched on before each request and
 * off on every path except success, where crudSuccessLiveEvent is set instead.
 */
package im.grouvi.app.viewmodels

import android.os.Build
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import im.grouvi.app.App
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.subscribers.UnregisteredUserSubscriber
import im.grouvi.app.core.Preferences
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Contact
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.ContactsHelper
import im.grouvi.app.helpers.CountryHelper
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.helpers.ValidationHelper
import im.grouvi.app.ui.SingleLiveEvent
import rx.Subscriber

class AddUserViewModel : BaseViewModel() {
    companion object {
        /**
         * Limits are in characters and are checked by isFormValid, so a name of exactly 20
         * characters passes and one of 21 fails.
         */
        val MAX_NAME_LENGTH = 20
        val MAX_DESCRIPTION_LENGTH = 500
    }

    val progressBarLiveEvent = SingleLiveEvent<Boolean>()
    /**
     * Carries the already registered user parsed from a "pid_has_already_been_taken" error, or
     * null when that user could not be parsed.
     */
    val pidIsTakenErrorLiveEvent = SingleLiveEvent<User>()
    val crudSuccessLiveEvent = SingleLiveEvent<User>()
    val generalErrorLiveEvent = SingleLiveEvent<String>()
    val firstNameErrorLiveEvent = SingleLiveEvent<Int>()
    val lastNameErrorLiveEvent = SingleLiveEvent<Int>()
    val descriptionErrorLiveEvent = SingleLiveEvent<Int>()
    val phoneNumberErrorLiveEvent = SingleLiveEvent<Int>()
    val initFieldsLiveEvent = SingleLiveEvent<Unit>()

    /**
     * Set only by processErrors from a pid-taken error, so the view can refer to the clashing
     * user.
     */
    var existingUserId: Long? = null
    var user: User? = null
    var countryIsoCode: String? = null
    var dialCode: String? = null
    var phoneNumber: String? = null
    var contact: Contact? = null
    var isDeletable = true

    /**
     * Edit mode depends only on a user having been passed to init, so a contact alone still means
     * adding a new user.
     */
    val isEdit: Boolean
        get() = user != null

    /**
     * The prefill prefers the user's first name, falls back to the contact's whole name, and is
     * null for a blank form.
     */
    val firstName: String?
        get() = if (user != null) {
            user!!.firstName
        } else if (contact != null) {
            contact!!.name
        } else null

    val lastName: String?
        get() = if (user != null) user!!.lastName else null

    val description: String?
        get() = if (user != null) user!!.description else null

    /**
     * Takes effect once per view model; while inited is set, later calls return early and keep the
     * state already in place.
     */
    fun init(withUser: User? = null, withContact: Contact? = null, deletable: Boolean = true) {
        if (inited) return
        inited = true
        user = withUser
        contact = withContact
        isDeletable = deletable
    }

    fun initPhoneNumber() {
        val phoneNumber = if (user != null) {
            user!!.contactPhone
        } else if (contact != null) {
            contact!!.originalNumber
        } else {
            // Strips everything except digits and spaces, so "+1 (555) 0100" becomes "1 555 0100";
            // the plus is added back before parsing.
            null
        }?.replace("[^0-9 ]".toRegex(), "")?.trim()

        if (!phoneNumber.isNullOrEmpty()) {
            val phoneUtil = PhoneNumberUtil.getInstance()
            try {
                // A leading "00" international prefix is treated as "+"
                val numberProto: Phonenumber.PhoneNumber = phoneUtil.parse("+" + phoneNumber.removePrefix("00"), Preferences.isoCode)
                // On success the parsed country code feeds both the dial-code string and the
                // region lookup, and the national number is stored without any country prefix.
                dialCode = App.s(R.string.dial_code, numberProto.countryCode)
                this.phoneNumber = numberProto.nationalNumber.toString()
                countryIsoCode = phoneUtil.getRegionCodeForCountryCode(numberProto.countryCode)
            } catch (e: NumberParseException) {
                // When parsing fails, the digits are kept with their leading zeros dropped, and
                // the region is cleared so that the saved preference is used below.
                countryIsoCode = null
                this.phoneNumber = phoneNumber.trimStart('0')
            }

        }

        // The saved preference fills in when parsing gave no region or no phone was available.
        countryIsoCode = countryIsoCode ?: Preferences.isoCode

        // With no region at all, the current country is looked up asynchronously. The result is
        // also written to Preferences, so later calls skip the lookup, and on error the device
        // locale's country is used instead. On either path initFieldsLiveEvent fires only after
        // countryIsoCode has been set.
        if (countryIsoCode == null) {
            CountryHelper.getCurrentIsoCodeObservable().subscribeAsync(subscriptions, object : Subscriber<String?>() {
                override fun onNext(countryCode: String?) {
                    countryIsoCode = countryCode
                    Preferences.isoCode = countryCode
                    initFieldsLiveEvent.call()
                }

                override fun onError(e: Throwable) {
                    countryIsoCode = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        App.context.resources.configuration.locales.get(0)
                    else
                        App.context.resources.configuration.locale
                            ).country
                    initFieldsLiveEvent.call()
                }

                override fun onCompleted() {

                }
            })
        } else {
            initFieldsLiveEvent.call()
        }
    }

    /**
     * If validation fails, nothing is sent and only the field error events fire. The phone is sent
     * as the plain concatenation of both parts, so "+44" and "7946" become "+447946".
     */
    fun saveUser(firstName: String, lastName: String?, description: String, dialCode: String, phoneNumber: String) {
        if (!isFormValid(firstName, lastName, description, dialCode, phoneNumber)) return
        progressBarLiveEvent.value = true
        val params = HashMap<String, Any>()
        params.put("first_name", firstName)
        // A null last name is sent as an empty string, so the key is always present.
        params.put("last_name", lastName ?: "")
        params.put("description", description)
        params.put("phone", dialCode + phoneNumber)

        // The local copy lets the null check and the id read see the same user.
        val localUser = user
        val call = if (isEdit && localUser != null) {
            ApiClient.service.updateUnregisteredUser(localUser!!.id, params)
        } else {
            ApiClient.service.addUnregisteredUser(params)
        }

        call.subscribeAsync(subscriptions, object : UnregisteredUserSubscriber<User>() {
            override fun onSuccess(result: User) {
                crudSuccessLiveEvent.value = result
            }

            override fun onUnprocessableEntity(errors: List<String>, errorData: Map<String, Any>) {
                progressBarLiveEvent.value = false
                processErrors(errors, errorData)
            }

            override fun onFailure() {
                super.onFailure()
                progressBarLiveEvent.value = false
            }
        })
    }

    fun deleteUser() {
        // Works only in edit mode; a blank form has nothing to delete.
        if (user == null) return
        val id = user!!.id
        progressBarLiveEvent.value = true
        ApiClient.service.deleteUnregisteredUser(id).subscribeAsync(subscriptions, object : UnregisteredUserSubscriber<Unit>() {
            override fun onSuccess() {
                // The same user object is marked deleted and sent through crudSuccessLiveEvent, so
                // observers can tell a delete from a save by isDeleted.
                user?.isDeleted = true
                crudSuccessLiveEvent.value = user
            }

            override fun onUnprocessableEntity(errors: List<String>, errorData: Map<String, Any>) {
                progressBarLiveEvent.value = false
                processErrors(errors, errorData)
            }

            override fun onFailure() {
                super.onFailure()
                progressBarLiveEvent.value = false
            }
        })
    }

    /**
     * Several codes may arrive together, and each sets its own event; codes not listed are
     * ignored. If two codes hit the same field, that field's event keeps the last one.
     */
    private fun processErrors(errors: List<String>, errorData: Map<String, Any?>) {
        for (error in errors) {
            when (error) {
                "name_cannot_be_changed" -> {
                    // The server sends when the name may next be changed; the date is parsed and
                    // shown with its year in the general error.
                    val s = errorData["allow_name_update_at"] as String?
                    val date = DateHelper.parseDate(s)
                    generalErrorLiveEvent.value = App.s(R.string.profile_edit_profile_name_recently_changed_name_warning, DateHelper.getFormattedDateWithYear(date!!))
                }
                "first_name_is_invalid" -> firstNameErrorLiveEvent.value = R.string.settings_admin_add_user_add_manually_first_name_invalid_warning
                "last_name_is_invalid" -> lastNameErrorLiveEvent.value = R.string.settings_admin_add_user_add_manually_last_name_invalid_warning
                "first_name_contains_reserved_word" -> firstNameErrorLiveEvent.value = R.string.settings_admin_add_user_add_manually_first_name_reserved_words_warning
                "last_name_contains_reserved_word" -> lastNameErrorLiveEvent.value = R.string.settings_admin_add_user_add_manually_last_name_reserved_words_warning
                "pid_has_already_been_taken" -> {
                    var existingUser: User? = null
                    try {
                        // The nested existing_user map is turned back into JSON and parsed as a
                        // User. On a parse error the event below still fires, with null.
                        existingUser = GsonFactory.gson.fromJson(errorData["existing_user"].toJsonString(), object : TypeToken<User>() {}.type)
                    } catch (e: JsonParseException) {
                        e.printStackTrace()
                    }

                    if (existingUser != null) {
                        existingUserId = existingUser!!.id
                    }
                    pidIsTakenErrorLiveEvent.value = existingUser
                }
            }
        }
    }

    /**
     * Runs every check instead of stopping at the first failure, so all field errors show at once,
     * and returns false if any check failed.
     */
    private fun isFormValid(firstName: String, lastName: String?, description: String, dialCode: String, phoneNumber: String): Boolean {
        var valid = true
        // Removing spaces makes a first name of only spaces count as empty, while the length limit
        // counts the raw string, spaces included.
        if (firstName.replace(" ".toRegex(), "").isEmpty()) {
            firstNameErrorLiveEvent.value = R.string.settings_admin_add_user_add_manually_first_name_placeholder
            valid = false
        } else if (firstName.length > MAX_NAME_LENGTH) {
            firstNameErrorLiveEvent.value = R.string.profile_edit_profile_first_name_is_too_long
            valid = false
        } else if (!ValidationHelper.isValidUserName(firstName)) {
            firstNameErrorLiveEvent.value = R.string.profile_edit_profile_contains_invalid_characters
            valid = false
        }

        if (description.isBlank()) {
            descriptionErrorLiveEvent.value = R.string.settings_admin_add_user_add_manually_empty_description_warning
            valid = false
        } else if (description.length > MAX_DESCRIPTION_LENGTH) {
            descriptionErrorLiveEvent.value = R.string.profile_description_limit_warning
            valid = false
        }

        // A null or empty last name is allowed, and only a non-empty one is checked for invalid
        // characters.
        if (lastName != null) {
            if (lastName.length > MAX_NAME_LENGTH) {
                lastNameErrorLiveEvent.value = R.string.profile_edit_profile_surname_too_long
                valid = false
            } else if (!lastName.isEmpty() && !ValidationHelper.isValidUserName(lastName)) {
                lastNameErrorLiveEvent.value = R.string.profile_edit_profile_contains_invalid_characters
                valid = false
            }
        }

        // "+44" becomes "44", which is turned into a region code such as "GB" and used to
        // normalise and validate the full number.
        val numericDialCode = dialCode.replace("+", "")
        if (numericDialCode.isEmpty() || phoneNumber.isEmpty()) {
            phoneNumberErrorLiveEvent.value = R.string.login_mobile_invalid_number
            valid = false
        } else {
            val phoneUtil = PhoneNumberUtil.getInstance()
            val countryIsoCode = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(numericDialCode))
            if (!ContactsHelper.checkPhoneNumberValidity(ContactsHelper.getUIDString(numericDialCode + phoneNumber, countryIsoCode) ?: "", countryIsoCode)) {
                phoneNumberErrorLiveEvent.value = R.string.login_mobile_invalid_number
                valid = false
            }
        }

        return valid
    }

}
