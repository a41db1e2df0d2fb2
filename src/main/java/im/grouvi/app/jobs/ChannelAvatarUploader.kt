/*
 * Writes a new group channel avatar onto the held channel, saves it locally in the background, and
 * sends id, avatar and thumbnail to the backend.
 */
package im.grouvi.app.jobs

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.entity.GroupChannel
import rx.Observable

class ChannelAvatarUploader(private var channel : GroupChannel, private var skipEvent: Boolean = false) : AvatarUploader() {
    override fun setAvatar(avatar: String) {
        channel.avatar = avatar
        channel.avatarMediaPath = null
        ChannelsManager.update(channel).subscribeInBackground()
    }

    override fun setAvatarMediaPath(avatarMediaPath: String) {
        channel.avatarMediaPath = avatarMediaPath
        ChannelsManager.update(channel).subscribeInBackground()
    }

    override fun setAvatarThumb(avatarThumb: String) {
        // Only changes the in-memory channel; it is saved by the next update call in this class.
        channel.avatarThumb = avatarThumb
    }

    override fun getUpdateObservable(stub: String): Observable<Void> {
        // Reads the fields at call time, so avatar and thumb must be set first; nulls are sent as
        // empty strings, skipEvent as 1 or 0.
        return ApiClient.service.updateGroupAvatar(
                this.channel.id,
                this.channel.avatar ?: "",
                this.channel.avatarThumb ?: "",
                if (skipEvent) { 1 } else { 0 }
        )
    }

    override fun onSuccess() {
        ChannelsManager.update(channel).subscribeInBackground()
    }

}
