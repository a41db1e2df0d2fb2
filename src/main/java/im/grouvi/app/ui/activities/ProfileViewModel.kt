/*
 * Holds the state for a user profile screen: it takes an already-known user or just a user id,
 * fetches that user from the API, then fetches the groups the user joined, and exposes each result
 * as live data for the screen to observe. init must be called first, because every live data apart
 * from the three event fields stays null until then, and it takes effect only once per view model
 * instance. Loading runs as a chain: loadUser sets the user and title, and only a registered,
 * non-deleted user goes on to loadMemberships, whose result drives the footer text.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.MutableLiveData
import android.text.Spannable
import android.text.SpannableString

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.mqtt.SocketManager
import im.grouvi.app.entity.JoinedGroup
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.helpers.Helper
import im.grouvi.app.helpers.UserHelper
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel
import java.io.IOException

class ProfileViewModel : BaseViewModel() {

    /**
     * These stay null until init creates them, and every write uses ?. so any write made before
     * init is dropped.
     */
    var invalidUserLiveData : MutableLiveData<String>? = null
    var userLiveData : MutableLiveData<User>? = null
    var joinedGroupsLiveData : MutableLiveData<List<JoinedGroup>>? = null
    var titleLiveData : MutableLiveData<Spannable>? = null
    var subTitleLiveData : MutableLiveData<SpannableString>? = null
    /**
     * Set to true when a report request is sent and back to false in that request's onFinish.
     */
    var reportProgressLiveEvent = SingleLiveEvent<Boolean>()

    var footerTextLiveEvent = SingleLiveEvent<String>()
    var inProgressLiveEvent = SingleLiveEvent<Boolean>()

    fun init(user : User?, userId : Long?){
        // A non-null userLiveData means init already ran, for example when the screen is recreated
        // with the same view model, so later calls keep the loaded state and start no new request.
        if(userLiveData != null){
            return
        }
        invalidUserLiveData = MutableLiveData()
        userLiveData = MutableLiveData()
        joinedGroupsLiveData = MutableLiveData()
        titleLiveData = MutableLiveData()
        subTitleLiveData = MutableLiveData()

        joinedGroupsLiveData?.value = null

        // A passed-in user is shown at once and then reloaded from the server by its id; with
        // neither a user nor an id nothing is loaded.
        if (user!=null){
            userLiveData?.value = user
            refreshTitle()
            loadUser(user.id)
        }else if(userId!=null){
            loadUser(userId)
        }
    }

    private fun refreshTitle() {
        val user = userLiveData?.value
        if(user!=null){
            this.titleLiveData?.value = UserHelper.getUsernameSpannable(user.fullName, user.verified, true)
            // The branches are checked in order: unregistered users get no subtitle, online only
            // counts while the socket is connected, otherwise the last sign-in time is shown; if
            // no branch matches, the previous subtitle is left as it was.
            when {
                user.unregistered -> this.subTitleLiveData?.value = null
                user.isOnline && SocketManager.isConnected -> {
                    this.subTitleLiveData?.value = SpannableString(App.s(R.string.profile_online))
                }
                user.lastSignInAt != null -> {
                    this.subTitleLiveData?.value = SpannableString(DateHelper.getFormattedDateForLastSeen(user.lastSignInAt!!))
                }
            }
        }
    }

    fun isReportEnabled(): Boolean {
        val user = userLiveData?.value
        val sessionUser = AppSession.user
        // Reporting needs a signed-in session and a registered, non-deleted profile user who is
        // not the session user; the last test relies on User equality.
        return sessionUser != null && user != null && user.unregistered.not() && user.isDeleted.not() && sessionUser != user
    }

    fun reportUser(reason: String) {
        val user = userLiveData?.value
        // With no user loaded, the call does nothing and no progress event fires.
        if(user!=null){
            reportProgressLiveEvent.value = true
            subscribe(ApiClient.service.reportUser(user.id, reason), object : ViewModelApiSubscriber<Void>(){
                override fun onSuccess() {
                    super.onSuccess()
                    Helper.showSuccessCheckMark()
                }

                override fun onFinish() {
                    super.onFinish()
                    reportProgressLiveEvent.value = false
                }
            })
        }
    }

    private fun loadUser(userId : Long){
        subscribe(ApiClient.service.user(userId), object : ViewModelApiSubscriber<User>(){
            override fun onSuccess(user: User) {
                // A deleted user is reported only through invalidUserLiveData, and userLiveData
                // keeps whatever it held before.
                if(user.isDeleted){
                    invalidUserLiveData?.value = App.s(R.string.user_was_deleted)
                }else {
                    userLiveData?.value = user
                    refreshTitle()
                    // Memberships are fetched only for registered users, so an unregistered
                    // profile gets no group list, no footer text and no progress events.
                    if(user.unregistered.not()) {
                        loadMemberships(user.id)
                    }
                }
            }

            @Throws(IOException::class)
            override fun onFailure(code: Int, errorKeys: List<String>, errorData: Map<String, Any>?) {
                super.onFailure(code, errorKeys, errorData)
                // Only a 404 marks the profile as invalid; any other error code is left to the
                // base subscriber.
                if(code == 404){
                    invalidUserLiveData?.value = App.s(R.string.app_invalid_link, App.s(R.string.app_name))
                }
            }
        })
    }


    private fun loadMemberships(userId : Long){
        ApiClient.service
            .userJoinedGroups(userId, 1, 200)
            .subscribeAsync(this.subscriptions, object : ViewModelApiSubscriber<List<JoinedGroup>>(){
                override fun onSuccess(joinedGroups: List<JoinedGroup>) {
                    joinedGroupsLiveData?.value = joinedGroups
                    footerTextLiveEvent.value = getFooterText(joinedGroups)
                }

                // onStart and onFinish bracket the membership request, setting inProgressLiveEvent
                // to true and then false.
                override fun onStart() {
                    inProgressLiveEvent.value = true
                }

                override fun onFinish() {
                    inProgressLiveEvent.value = false
                }
            })
    }

    /**
     * A non-empty list gives the generic groups note; an empty list gives a first-person message
     * when the profile is the session user's own and otherwise a message naming the user; with no
     * user loaded the footer is empty.
     */
    private fun getFooterText(joinedGroups: List<JoinedGroup>): String {
        val user = userLiveData?.value
        if(user!=null){
            return when {
                joinedGroups.isNotEmpty() -> {
                    App.s(R.string.profile_private_and_anonymous_groups)
                }
                user.id == AppSession.user?.id -> {
                    App.s(R.string.profile_havent_joined_any_group)
                }
                else -> {
                    App.s(R.string.profile_user_is_not_a_member, user.fullName)
                }
            }
        }
        return ""
    }
}
