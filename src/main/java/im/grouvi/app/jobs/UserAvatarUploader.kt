/*
 * Applies avatar upload results to a User and sends the avatar and thumbnail to the server through
 * updateCurrentUser, with the other arguments null. Setting the media path and onSuccess both
 * store the user as AppSession.user. With a null user, every step except the server call does
 * nothing.
 */
package im.grouvi.app.jobs

import im.grouvi.app.AppSession
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.User

import rx.Observable

class UserAvatarUploader(private val user: User?): AvatarUploader() {

    override fun setAvatar(avatar: String) {
        user?.avatarMediaPath = null
        user?.avatar = avatar
    }

    override fun setAvatarMediaPath(avatarMediaPath: String) {
        user?.avatarMediaPath = avatarMediaPath
        user?.let {
            AppSession.user = it
        }

    }

    override fun setAvatarThumb(avatarThumb: String) {
        user?.avatarThumb = avatarThumb
    }

    override fun getUpdateObservable(stub: String): Observable<Void> {
        return ApiClient.service.updateCurrentUser(null, null, user?.avatar, user?.avatarThumb, null, null)
    }

    /**
     * The uploaded URLs are stored once the server has them.
     */
    override fun onSuccess() {
        user?.let { AppSession.user = it }
    }

}
