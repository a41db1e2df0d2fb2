/*
 * Backs a group info screen. It holds the channel and the viewer's membership, pages group members
 * from the API, loads the media count, and reports changes through single-shot live events. init
 * must run first because it sets the lateinit channel; it then starts the first page load and
 * listens to SyncData, so server-side membership or channel changes either refresh state or signal
 * finish. For owners, channel updates also attach to the uploader pool to track avatar upload
 * progress; those subscriptions live in a keyed map that onCleared unsubscribes. Member actions
 * call the API and report failure as a string resource id.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.R
import im.grouvi.app.backend.ActionSubscriber
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.MessagesManager
import im.grouvi.app.core.Uploader
import im.grouvi.app.core.UploaderPool
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.GroupMember
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.MembershipRole
import im.grouvi.app.entity.SyncData
import im.grouvi.app.helpers.Helper
import im.grouvi.app.ui.SingleLiveEvent
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

class GroupInfoViewModel : BaseViewModel() {

    lateinit var channel: GroupChannel
    var membership: Membership? = null
    /**
     * Blocks overlapping loadMore calls; cleared in onFinish whether the request succeeded or
     * failed.
     */
    private var alreadyLoading: Boolean = false
    var mediaCount: Int = 0

    /**
     * One-based page number sent to the API; it advances only after a successful page.
     */
    private var page = 1
    private val LIMIT = 20
    var allLoaded = false
    /**
     * Set for as long as a member page request is running, so reloadMembers is ignored until that
     * request finishes.
     */
    private var isReloading = false
    /**
     * Keyed by the two constants below, so each key holds at most one subscription and repeated
     * channel updates don't stack subscribers.
     */
    private val transferSubscriptions = HashMap<String, Subscription>()
    private val UPLOAD_SUBSCRIPTION = "upload_subscription"
    private val UPLOADER_POOL_SUBSCRIPTION = "uploader_pool_subscription"

    val groupInfoLiveEvent = SingleLiveEvent<Unit>()

    var groupMembers = ArrayList<GroupMember>()

    val errorLiveEvent = SingleLiveEvent<Int>()
    val progressBarLiveEvent = SingleLiveEvent<Boolean>()
    val finishLiveEvent = SingleLiveEvent<Int>()

    /**
     * Runs only once per view model because of the inited flag.
     */
    fun init(channel: GroupChannel, membership: Membership?) {
        if (inited) return
        inited = true
        this.channel = channel
        this.membership = membership
        groupInfoLiveEvent.call()
        loadCounts()
        loadMore()
        initializeSubscriptions()
    }

    /**
     * Clears the list and resets paging back to page 1, then fetches it again.
     */
    fun reloadMembers() {
        if (isReloading) return
        groupMembers.clear()
        page = 1
        alreadyLoading = false
        allLoaded = false
        loadMore()
    }

    private fun initializeSubscriptions() {
        // For each sync batch, a matching membership is handled first, then the matching channel,
        // but only if it is a GroupChannel.
        SyncData.subject.subscribeAsync(subscriptions, { data ->
            data.memberships.find { it.channelId == channel.id }?.let(::onMembershipUpdated)
            data.channels.find { it.id == channel.id }?.let { channel ->
                if (channel is GroupChannel) {
                    onChannelUpdated(channel)
                }
            }
        })
    }

    private fun onMembershipUpdated(updatedMembership: Membership) {
        // A membership with no role means the viewer is no longer in the group, so finish is
        // signalled instead of a refresh.
        if (updatedMembership.role.isNoRole) {
            finishLiveEvent.call()
        } else {
            membership = updatedMembership
            groupInfoLiveEvent.call()
            reloadMembers()
        }
    }

    private fun loadCounts() {
        if (!canLoadMembers) return
        // firstOrDefault(0) turns an empty stream into 0. Only positive counts are stored, so 0
        // leaves mediaCount unchanged.
        MessagesManager.getGroupMediasCount(channel.id).firstOrDefault(0).subscribeAsync(subscriptions, object : ViewModelApiSubscriber<Int>() {
            override fun onSuccess(response: Int) {
                if (response > 0) {
                    mediaCount = response
                    groupInfoLiveEvent.call()
                }
            }
        })
    }

    private fun onChannelUpdated(updatedChannel: GroupChannel) {
        this.channel = updatedChannel
        // If one sync batch updates both membership and channel, this second reload returns early
        // while the first request is still running.
        reloadMembers()
        groupInfoLiveEvent.call()
        if (membership?.role?.isOwner == true) {
            subscribeToAvatarUploadProgress()
        }
    }

    private fun subscribeToAvatarUploadProgress() {
        // A null avatar path is looked up as an empty string.
        val uploader = UploaderPool.getUploader(channel.avatarMediaPath ?: "")
        if (uploader != null) {
            subscribeForUploader(uploader)
        } else {
            subscribeForUploaderPool()
        }
    }

    private fun subscribeForUploader(uploader: Uploader) {
        // The progress bar is shown even when an upload subscription already exists.
        progressBarLiveEvent.value = true
        if (transferSubscriptions.containsKey(UPLOAD_SUBSCRIPTION)) return
        transferSubscriptions[UPLOAD_SUBSCRIPTION] = subscribe(uploader.observable!!, object : Subscriber<String>() {
            override fun onCompleted() {
            }

            override fun onError(e: Throwable) {
                // On failure, the avatar path is cleared and the channel is saved on the io
                // scheduler; the result of that save is ignored.
                channel.avatarMediaPath = null
                ChannelsManager.update(listOf(channel)).subscribeOn(Schedulers.io()).subscribe()
                errorLiveEvent.value = R.string.profile_avatar_upload_failed
                progressBarLiveEvent.value = false
            }

            // The first emission hides the progress bar.
            override fun onNext(s: String) {
                progressBarLiveEvent.value = false
            }
        })
    }

    private fun subscribeForUploaderPool() {
        if (transferSubscriptions.containsKey(UPLOADER_POOL_SUBSCRIPTION)) return
        // Waits for an uploader whose path matches the current avatar path. This pool subscription
        // stays registered, so later matches also reach subscribeForUploader, which returns early
        // once the upload key exists.
        setSubscription(UPLOADER_POOL_SUBSCRIPTION, UploaderPool.uploaderSubject, object : ActionSubscriber<Uploader>() {
            override fun onNext(uploader: Uploader) {
                if (uploader.path == channel.avatarMediaPath) {
                    subscribeForUploader(uploader)
                }
            }
        })
    }

    private fun setSubscription(subscriptionType: String, subject: PublishSubject<Uploader>, subscriber: ActionSubscriber<Uploader>) {
        if (transferSubscriptions.containsKey(subscriptionType)) return
        // observeOn moves the subscriber's callbacks to the main thread.
        val subscription = subject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
        transferSubscriptions.put(subscriptionType, subscription)
    }

    fun loadMore() {
        // There are three reasons to skip: members are hidden from this viewer, a request is
        // already running, or the last page has been reached.
        if (!canLoadMembers || alreadyLoading || allLoaded) return
        alreadyLoading = true
        isReloading = true
        val observable = ApiClient.getService().groupMemberships(channel.id, page, LIMIT)
        subscribe(observable, object : ViewModelApiSubscriber<List<GroupMember>>() {
            override fun onSuccess(response: List<GroupMember>) {
                groupMembers.addAll(response)
                // A short page ends paging. For example, pages of 20, 20 and 7 set allLoaded on
                // the third page, leaving page at 4. An empty page also ends paging.
                if (response.size < LIMIT) allLoaded = true
                page++
                groupInfoLiveEvent.call()
            }

            // Because page only advances on success, a failed page is requested again on the next
            // loadMore.
            override fun onFinish() {
                super.onFinish()
                alreadyLoading = false
                isReloading = false
            }
        })
    }

    val canLoadMembers: Boolean
        get() {
            // Public groups are always loadable; private ones only when the viewer's role is
            // joined.
            return !channel.isPrivate || membership?.role?.isJoined == true
        }

    fun dropAdminRights() {
        // Without a membership there is nothing to act on.
        val currentMembership = membership ?: return
        val observable = ApiClient.getService().makeAdminMember(currentMembership.id)
        subscribe(observable, object : ViewModelApiSubscriber<Void>() {
            override fun onSuccess() {
                // On success the role is changed to MEMBER locally, mutating the same membership
                // object.
                currentMembership.role = MembershipRole.MEMBER
                membership = currentMembership
                groupInfoLiveEvent.call()
            }

            override fun onFailure() {
                errorLiveEvent.value = R.string.group_group_info_manage_admins_failed_to_drop
            }
        })
    }

    fun leaveGroup() {
        val currentMembership = membership ?: return
        // Only the membership id is sent, and no local state is changed here.
        val observable = ApiClient.getService().leaveGroup(currentMembership.id)
        subscribe(observable, object : ViewModelApiSubscriber<Void>() {})
    }

    fun reportGroupWithReason(reason: String) {
        subscribe(ApiClient.getService().reportGroup(channel.id, reason), object : ViewModelApiSubscriber<Void>() {
            override fun onSuccess() {
                super.onSuccess()
                Helper.showSuccessCheckMark()
            }

            override fun onFailure() {
                errorLiveEvent.setValue(R.string.group_report_failed_to_report)
            }
        })
    }

    fun changeFakeUsername(fakeUsername: String) {
        val membership = membership ?: return
        // Only the fake username is sent; the other four fields are passed as null.
        val observable = ApiClient.getService().updateMembership(membership.id, null, null, null, null, fakeUsername)
        subscribe(observable, object : ViewModelApiSubscriber<Void>() {
            override fun onSuccess() {
                membership.username = fakeUsername
                // The local val shadows the property, so the qualified name is needed to store the
                // updated object back.
                this@GroupInfoViewModel.membership = membership
                groupInfoLiveEvent.call()
            }

            override fun onFailure() {
                errorLiveEvent.setValue(R.string.group_group_info_change_fake_name_failed_to_change)
            }
        })
    }

    override fun onCleared() {
        // Transfer subscriptions are kept outside the base subscriptions set, so they are
        // unsubscribed here before the map is emptied.
        for (subscription in transferSubscriptions.values) {
            subscription.unsubscribe()
        }
        transferSubscriptions.clear()
        super.onCleared()
    }
}
