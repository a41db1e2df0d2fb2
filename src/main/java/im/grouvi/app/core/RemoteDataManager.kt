/*
 * Caches explore data from the backend in memory for the whole process: recommended groups and
 * users, group and user explore counters, and keywords. While a property's field is null, reading
 * it loads the value from Preferences. Each assignment stores the field, emits the value on that
 * property's subject, and writes it back to Preferences. Each sync method subscribes to a backend
 * request through subscribeInBackground and assigns every emitted value, so one assignment updates
 * memory, subscribers and storage together. First access to the object starts four of the five
 * syncs.
 */
package im.grouvi.app.core

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.ChannelKeyword
import im.grouvi.app.entity.ExploreCounters
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.User
import org.jetbrains.anko.doAsync
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject

object RemoteDataManager {

    /**
     * If Preferences also yields null, the field stays null, so every later read tries Preferences
     * again until a non-null value is loaded or assigned.
     */
    var recommendedGroups: List<GroupChannel>? = null
        get() {
            if (field == null) field = Preferences.recommendedGroups
            return field
        }
        set(newValue) {
            field = newValue
            // The field is assigned before onNext, so a subscriber that reads the property while
            // handling the emission gets the new list and not the old one.
            recommendedGroupsSubject.onNext(field)
            Preferences.recommendedGroups = field
        }

    var recommendedUsers: List<User>? = null
        get() {
            if (field == null) field = Preferences.recommendedUsers
            return field
        }
        set(newValue) {
            field = newValue
            recommendedUsersSubject.onNext(field)
            Preferences.recommendedUsers = field
        }

    var exploreCounts: ExploreCounters? = null
        get() {
            if (field == null) field = Preferences.exploreGroupCounts
            return field
        }
        set(newValue) {
            field = newValue
            exploreGroupCountsSubject.onNext(field)
            Preferences.exploreGroupCounts = field
        }
    var exploreUserCounts: ExploreCounters? = null
        get() {
            if (field == null) field = Preferences.exploreUserCounts
            return field
        }
        set(newValue) {
            field = newValue
            exploreUserCountsSubject.onNext(field)
            Preferences.exploreUserCounts = field
        }

    var exploreKeywords: List<ChannelKeyword>? = null
        get() {
            if (field == null) field = Preferences.exploreKeywords
            return field
        }
        set(newValue) {
            field = newValue
            exploreKeywordsSubject.onNext(field)
            Preferences.exploreKeywords = field
        }

    /**
     * PublishSubject replays nothing, so a subscriber only sees later assignments and should read
     * the property for the current value. The recommended lists replay the last one: their
     * subscribers subscribe on an io thread, after starting the request they wait for.
     */
    val recommendedGroupsSubject: BehaviorSubject<List<GroupChannel>?> = BehaviorSubject.create()
    val recommendedUsersSubject: BehaviorSubject<List<User>?> = BehaviorSubject.create()
    val exploreGroupCountsSubject: PublishSubject<ExploreCounters?> = PublishSubject.create()
    val exploreUserCountsSubject: PublishSubject<ExploreCounters?> = PublishSubject.create()
    val exploreKeywordsSubject: PublishSubject<List<ChannelKeyword>?> = PublishSubject.create()

    /**
     * A Kotlin object runs its init block on first access, and doAsync moves these calls off the
     * calling thread so that access does not block on starting the requests.
     */
    init {
        doAsync {
            syncRecommendedGroups()
            syncRecommendedUsers()
            syncExploreCounts()
            syncExploreKeywords()
        }
    }

    fun syncRecommendedGroups() {
        ApiClient.service.appRecommendedGroups(1, 1000).subscribeInBackground(onNext = {
            recommendedGroups = it
        })
    }

    fun syncRecommendedUsers() {
        ApiClient.service.recommendedUsers(limit = 1000).subscribeInBackground(onNext = {
            recommendedUsers = it
        })
    }

    fun syncExploreCounts() {
        ApiClient.service.exploreCounts().subscribeInBackground(onNext = {
            exploreCounts = it
        })
    }

    /**
     * Init does not call this, so the user counters come from Preferences until this method runs.
     */
    fun syncExploreUserCounts() {
        ApiClient.service.getUsersExploreCounts().subscribeInBackground(onNext = {
            exploreUserCounts = it
        })
    }

    fun syncExploreKeywords() {
        ApiClient.service.keywords(1, 20).subscribeInBackground(onNext = {
            exploreKeywords = it
        })
    }
}
