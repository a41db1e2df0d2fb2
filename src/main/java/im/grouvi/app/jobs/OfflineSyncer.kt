/*
 * Queues the ids of memberships changed while offline in Preferences and emits those memberships
 * over the socket when a socket state change finds it connected. After the emit, only the ids read
 * for that dispatch are removed, so ids added in the meantime stay queued.
 */
package im.grouvi.app.jobs

import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.Preferences
import im.grouvi.app.core.mqtt.SocketManager
import im.grouvi.app.entity.Membership

import rx.Observable

object OfflineSyncer {

    init {
        SocketManager.stateSubject.subscribe {
            if (SocketManager.isConnected) {
                dispatchOfflineModifications()
            }
        }
    }

    fun hasOfflineChanges(): Boolean {
        return !Preferences.membershipIdsToSync.isEmpty()
    }

    @Synchronized
    fun addMembership(membership: Membership) {
        // The stored set is copied before the add, and this method holds the same lock as the
        // removal in dispatchOfflineModifications, so the two writes do not overlap.
        val ids = Preferences.membershipIdsToSync.toMutableSet()
        ids.add(membership.id)
        Preferences.membershipIdsToSync = ids
    }

    private fun getMemberships(): Observable<List<Membership>> {
        // Because empty lists are filtered out, nothing is emitted and no ids are cleared when
        // none of the queued ids resolve to memberships.
        return MembershipsManager.getByIds(Preferences.membershipIdsToSync)
                .filter { it.isNotEmpty() }
    }

    private fun dispatchOfflineModifications() {
        val ids = Preferences.membershipIdsToSync.toSet()
        getMemberships().subscribe { memberships ->
            SocketManager.emitMembershipChanges(memberships)
            // Only the ids read for this dispatch are cleared, after the emit call returns.
            synchronized(this) {
                Preferences.membershipIdsToSync = Preferences.membershipIdsToSync - ids
            }
        }
    }

}
