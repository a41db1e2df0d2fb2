/*
 * Tracks an announced newer app version: each differing version string is stored in preferences
 * and signalled to update subscribers, and sync clears it once a fixed version compares at or
 * above it.
 */
package im.grouvi.app.core

import im.grouvi.app.AppSession
import im.grouvi.app.entity.Version
import rx.subjects.PublishSubject

object SoftUpdateManager {

    var updateSubject = PublishSubject.create<Void>()

    fun handleNewerVersion(version: String?) {
        version?.let {
            val lastStoredVersion = Preferences.newerVersion
            // Repeating the already stored version raises no new signal.
            if (lastStoredVersion == null || version != lastStoredVersion) {
                Preferences.newerVersion = version
                AppSession.newerVersionAvailable = true
                updateSubject.onNext(null)
            }
        }
    }

    fun sync() {
        val lastStoredVersion = Preferences.newerVersion
        lastStoredVersion?.let { savedVersion ->
            if (Version("3.22.3").compareTo(Version(savedVersion)) >= 0) {
                Preferences.removeNewerVersion()
                AppSession.newerVersionAvailable = false
            }
        }
    }
}
