/*
 * Runs a group creation wizard of up to three steps and sends the final create request. Step 1
 * checks the group name, first by length and then with the server. Step 2 checks the anonymous
 * owner name. Step 3 checks the local audience location. The UI must fill the public fields such
 * as name, privacy, fakeUsername and avatarFilePath before calling next(). It observes the
 * LiveData fields for the step, toolbar title, errors, progress and the created membership. The
 * current location is fetched on init and again on each reconnect until one fetch succeeds.
 */
package im.grouvi.app.viewmodels

import android.arch.lifecycle.MutableLiveData
import android.net.Uri
import android.text.TextUtils
import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.backend.subscribers.CreateGroupSubscriber
import im.grouvi.app.entity.ChannelMembership
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.LocationDetails
import im.grouvi.app.entity.Privacy
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.helpers.ValidationHelper
import im.grouvi.app.jobs.ChannelAvatarUploader
import im.grouvi.app.managers.NetworkManager
import im.grouvi.app.ui.SingleLiveEvent
import java.io.File
import java.util.HashMap
import rx.Observable
import rx.functions.Action1

class CreateGroupViewModel : BaseViewModel() {
    //region Live Data variables
    var currentStepLiveData = MutableLiveData<Int>()
    var toolbarTitleLiveData = MutableLiveData<Int>()
    var nameErrorLiveData = MutableLiveData<String?>()
    var fakeNameErrorLiveData = MutableLiveData<String?>()
    val groupCreatedLiveEvent = SingleLiveEvent<ChannelMembership>()
    val inProgressLiveEvent = SingleLiveEvent<Boolean>()
    var locationErrorLiveData = MutableLiveData<Int?>()

    val isAppLocalized: Boolean = AppHelper.isAppLocalized()

    private val titles = arrayOf(R.string.main_groups_create_group_title,
            R.string.main_groups_create_group_group_type_title,
            R.string.main_groups_create_group_select_audience_title)

    /**
     * Every step change goes through this setter, so the step number and toolbar title are
     * published together. Titles are indexed by value minus one, so the value must stay between 1
     * and 3; for example, step 2 shows titles[1].
     */
    private var currentStep = 1
        set(value) {
            field = value
            currentStepLiveData.value = field
            toolbarTitleLiveData.value = titles[field - 1]
        }

    /**
     * When the app is localized, the wizard ends at step 2 and the audience step is never shown.
     */
    private val isLastStep: Boolean
        get() = currentStep == 3 || (currentStep == 2 && isAppLocalized)

    var isLocationSet = false
    var locationDetailsLiveData = MutableLiveData<LocationDetails>()

    val isReadOnlyGroupAllowed: Boolean
        get() = AppSession.isCurrentUserAppOwner()

    val isAnonymousGroupsAvailable: Boolean
        get() = AppSession.isCurrentUserAppOwner() || AppHelper.isAnonymousGroupsAvailable()

    /**
     * Publishes the first title directly because the currentStep setter has not run yet for the
     * initial value of 1.
     */
    fun init() {
        toolbarTitleLiveData.value = titles[0]

        loadLocation()

        // Retry loading the location once the connection comes back
        subscribe(NetworkManager.stateSubject, Action1<Boolean> { connected ->
            if (connected) {
                loadLocation()
            }
        })
    }

    private fun loadLocation() {
        // After one successful fetch, later calls such as reconnect retries do nothing. An error
        // leaves the flag false, so the next reconnect tries again.
        if (isLocationSet) {
            return
        }

        subscribe(ApiClient.service.getCurrentLocation(), object : ViewModelApiSubscriber<LocationDetails>() {
            override fun onSuccess(result: LocationDetails) {
                locationDetailsLiveData.value = result
                isLocationSet = true
            }

            override fun onError(throwable: Throwable) {
                // Publishes an empty LocationDetails on failure so that observers still receive a
                // value.
                locationDetailsLiveData.value = LocationDetails()
            }
        })
    }

    /**
     * These lateinit fields must be assigned before next(), createGroup() or getParams() reads
     * them, or Kotlin throws UninitializedPropertyAccessException; avatarFilePath is read after
     * creation succeeds.
     */
    lateinit var name: String
    val nameMaxLength = Constants.GROUP_NAME_MAX_LENGTH
    val nameMinLength = Constants.GROUP_NAME_MIN_LENGTH
    lateinit var privacy: Privacy
    lateinit var fakeUsername: String
    val fakeUserNameMaxLength = Constants.USERNAME_MAX
    lateinit var avatarFilePath: String
    var isSearchable = false
    var isReadOnly = false
    var isLocal = false

    /**
     * Server rejections send the user back to the step that owns the bad field: title problems
     * return to step 1 and a refused anonymous group returns to step 2. onFinish clears the
     * progress flag.
     */
    fun createGroup() {
        inProgressLiveEvent.value = true
        subscribe(ApiClient.service.createGroup(getParams()), object : CreateGroupSubscriber<ChannelMembership>() {
            override fun onSuccess(result: ChannelMembership) {
                onGroupCreated(result)
            }

            override fun onProfaneTitle() {
                nameErrorLiveData.value = App.s(R.string.main_groups_create_group_prohibited_words_warning)
                currentStep = 1
            }

            override fun onExistingTitle() {
                nameErrorLiveData.value = App.s(R.string.main_groups_create_group_group_name_already_exists_warning)
                currentStep = 1
            }

            override fun onGroupCreationNotAllowed() {
                nameErrorLiveData.value = App.s(R.string.main_groups_create_group_not_allowed_warning)
                currentStep = 1
            }

            override fun onAnonymousGroupCreationNotAllowed() {
                fakeNameErrorLiveData.value = App.s(R.string.main_groups_create_group_anonymous_not_allowed_warning)
                currentStep = 2
            }

            override fun onFinish() {
                inProgressLiveEvent.value = false
            }
        })
    }

    private fun onGroupCreated(channelMembership: ChannelMembership) {
        // When an avatar was picked, the new channel's avatar and thumbnail are pointed at the
        // local file URI, so the UI can show the image right away, and the upload is started. The
        // cast throws if the channel is not a GroupChannel.
        if (!TextUtils.isEmpty(avatarFilePath)) {
            val uri = Uri.fromFile(File(avatarFilePath))

            val channel = channelMembership.channel as GroupChannel
            channel.avatar = uri.toString()
            channel.avatarThumb = uri.toString()

            val uploader = ChannelAvatarUploader(channel, true)
            uploader.upload(avatarFilePath)
        }

        groupCreatedLiveEvent.value = channelMembership
    }

    /**
     * Builds the create request body. age_restricted is always sent as false, and location keys
     * are added only for local groups that have loaded location details.
     */
    private fun getParams(): HashMap<String, Any> {
        val params = hashMapOf<String, Any>(
                "title" to name,
                "privacy" to privacy.rawValue,
                "owner_username" to fakeUsername,
                "searchable" to isSearchable,
                "age_restricted" to false,
                "read_only" to isReadOnly,
                "local" to isLocal
        )

        if (isLocal) {
            locationDetailsLiveData.value?.let {
                // country_code is left out entirely when the loaded details have no country code.
                if (it.countryCode != null) {
                    params["country_code"] = it.countryCode!!
                }

                params["location"] = it.mappedLocation as Any
            }
        }
        return params
    }

    /**
     * Replaces the published location with the details for the chosen location id.
     */
    fun fetchLocationDetails(locationId: String) {
        subscribe(ApiClient.service.getLocationDetails(locationId), object : CreateGroupSubscriber<LocationDetails>() {
            override fun onSuccess(result: LocationDetails) {
                locationDetailsLiveData.value = result
            }
        })
    }

    fun next() {
        if (currentStep == 1) {
            // The length check emits a nullable error, and null means the name passed. For
            // example, with a minimum of 3, the name ab produces the empty-name warning formatted
            // with 3.
            subscribe(Observable.create(Observable.OnSubscribe<String> {
                var error: String? = null

                if (name.length < nameMinLength) {
                    error = App.s(R.string.main_groups_create_group_empty_name_warning, nameMinLength)
                } else if (name.length > nameMaxLength) {
                    error = App.s(R.string.main_groups_create_group_max_name_length, nameMaxLength)
                }

                it.onNext(error)
            }), Action1 {
                if (it == null) {

                    // Only the title is sent for server-side validation, and only a successful
                    // response moves the wizard to step 2. Every rejection keeps the user on step
                    // 1 with the matching message.
                    val params = hashMapOf<String, Any>("title" to name)
                    subscribe(ApiClient.service.validateGroup(params), object : CreateGroupSubscriber<Void>() {
                        override fun onSuccess() {
                            nameErrorLiveData.value = null
                            currentStep++
                        }

                        override fun onProfaneTitle() {
                            nameErrorLiveData.value = App.s(R.string.main_groups_create_group_prohibited_words_warning)
                        }

                        override fun onExistingTitle() {
                            nameErrorLiveData.value = App.s(R.string.main_groups_create_group_group_name_already_exists_warning)
                        }

                        override fun onGroupCreationNotAllowed() {
                            nameErrorLiveData.value = App.s(R.string.main_groups_create_group_not_allowed_warning)
                        }
                    })
                } else {
                    nameErrorLiveData.value = it

                }
            })
        } else if (currentStep == 2) {
            fakeNameErrorLiveData.value = null
            if (privacy == Privacy.ANONYMOUS) {
                // Only the first failing check is shown, in this order: empty, then longer than
                // the maximum, then rejected by ValidationHelper.
                if (fakeUsername.isNullOrEmpty()) {
                    fakeNameErrorLiveData.value = App.s(R.string.main_groups_create_group_group_type_anonymous_group_fake_name_placeholder)
                } else if (fakeUsername.length > fakeUserNameMaxLength) {
                    fakeNameErrorLiveData.value = App.s(R.string.main_groups_create_group_group_type_anonymous_group_fake_name_too_long_warning)
                } else if (!ValidationHelper.isValidUserName(fakeUsername)) {
                    fakeNameErrorLiveData.value = App.s(R.string.main_groups_create_group_group_type_anonymous_group_invalid_fake_name)
                }
            }

            if (fakeNameErrorLiveData.value == null) {
                if (isLastStep) {
                    createGroup()
                } else {
                    currentStep++
                }
            }
        } else if (currentStep == 3) {
            // A local group needs location details that report themselves consistent. Otherwise
            // the warning is shown and the wizard stays on step 3, while non-local groups are
            // created directly.
            if (isLocal && !locationDetailsLiveData.value!!.dataIsConsistent()) {
                locationErrorLiveData.value = R.string.main_groups_create_group_select_audience_location_warning
            } else {
                createGroup()
            }
        }
    }

    /**
     * The step has no lower bound here, so callers should check hasPrev() first; going below 1
     * would index titles out of range.
     */
    fun prev() {
        currentStep--
    }

    fun hasPrev(): Boolean {
        return currentStep > 1
    }
}
