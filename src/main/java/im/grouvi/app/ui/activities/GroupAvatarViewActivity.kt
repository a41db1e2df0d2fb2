/*
 * Shows a group channel's avatar and lets the user replace or remove it. onCreate rebuilds the
 * channel from the JSON extra that getIntent writes, and the base class asks for the image URLs
 * through setImageUrls. A picked or removed image goes through updateChannelAvatar, which sends
 * the group's avatar fields to the backend. On success it updates the local channel store, starts
 * an upload for a newly picked file, and closes the screen.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.GsonFactory
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.subscribers.ManageGroupSubscriber
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.jobs.ChannelAvatarUploader
import rx.schedulers.Schedulers

class GroupAvatarViewActivity : AvatarViewActivity() {
    private lateinit var groupChannel: GroupChannel
    /**
     * Null until media is picked or removed; an empty string marks a removal.
     */
    private var selectedFilePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing extra or unparseable JSON leaves this null, so the screen falls back to an
        // empty GroupChannel.
        var channel: GroupChannel? = null
        val channelJson = intent.getStringExtra(Companion.keyChannel)
        if (channelJson != null) {
            try {
                channel = GsonFactory.gson.fromJson(channelJson, object: TypeToken<GroupChannel>(){}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }
        }
        groupChannel = channel ?: GroupChannel()
        // Both fields are assigned before super.onCreate, so they are in place while the base
        // class sets itself up.
        showEditAvatarButton = intent.getBooleanExtra(Companion.keyCanEdit, false)
        super.onCreate(savedInstanceState)
    }

    override fun setImageUrls() {
        thumbUrl = groupChannel.avatarThumb
        imageUrl = groupChannel.avatar
    }

    override fun onMediaSelect(mediaPath: String) {
        selectedFilePath = mediaPath
        updateChannelAvatar()
    }

    override fun onMediaRemove() {
        // An empty string, not null, so a removal still clears the avatar fields in
        // updateChannelAvatar.
        selectedFilePath = ""
        updateChannelAvatar()
    }

    private fun updateChannelAvatar() {
        // No selected file means the avatar is being removed
        if (TextUtils.isEmpty(selectedFilePath)) {
            groupChannel.avatar = null
            groupChannel.avatarThumb = null
        }
        // A new pick sends the channel's current avatar values, not the picked file; removal sends
        // "" for both fields.
        subscribe(ApiClient.getService().updateGroupAvatar(
                groupChannel.id,
                groupChannel.avatar ?: "",
                groupChannel.avatarThumb ?: ""),
                object: ManageGroupSubscriber<Void>(this@GroupAvatarViewActivity) {
                    override fun onSuccess() {
                        // Fire-and-forget on the io scheduler; its result and errors are not
                        // observed here.
                        ChannelsManager.update(groupChannel)
                                .subscribeOn(Schedulers.io())
                                .subscribe()
                        // After a removal the path is "", so nothing is uploaded. A path equal to
                        // the current thumbnail is not uploaded again.
                        if (!TextUtils.isEmpty(selectedFilePath) && selectedFilePath != groupChannel.avatarThumb) {
                            ChannelAvatarUploader(groupChannel, false).upload(selectedFilePath!!)
                        }
                        finish()
                    }
                })
    }

    companion object {
        val keyChannel = "channel"
        val keyCanEdit = "can_edit"

        /**
         * The channel travels as a JSON string, which onCreate parses back into a GroupChannel.
         */
        fun getIntent(context: Context, channel: Channel, canEdit: Boolean): Intent {
            val intent = Intent(context, GroupAvatarViewActivity::class.java)
            intent.putExtra(keyChannel, channel.toJsonString())
            intent.putExtra(keyCanEdit, canEdit)
            return intent
        }
    }
}
