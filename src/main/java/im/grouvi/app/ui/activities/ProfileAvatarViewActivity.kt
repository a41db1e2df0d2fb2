/*
 * Shows one user's avatar full-size, using the user JSON that ProfileActivity sends. setImageUrls
 * decodes it and sets the base class's thumbnail and image URLs. Choosing new media uploads it for
 * this user, and removing uploads null.
 */
package im.grouvi.app.ui.activities

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.AppSession
import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.entity.User
import im.grouvi.app.jobs.UserAvatarUploader

class ProfileAvatarViewActivity : AvatarViewActivity() {
    private lateinit var user: User
    override fun setImageUrls() {
        user = intent.getStringExtra(Constants.KEY_USER)
            ?.let {
                try {
                    GsonFactory.gson.fromJson<User>(it,
                        object : TypeToken<User>() {}.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                    null
                }
            }!!

        thumbUrl = user.avatarThumb
        imageUrl = user.avatar
        // The edit button shows only when this user's id matches the signed-in session user's id.
        showEditAvatarButton = user.id == AppSession.user?.id
    }

    override fun onMediaSelect(mediaPath: String) {
        UserAvatarUploader(user).upload(mediaPath)
    }

    override fun onMediaRemove() {
        UserAvatarUploader(user).upload(null)
    }
}
