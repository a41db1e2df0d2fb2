/*
 * Shows a channel's media attachments in a three-column staggered grid and opens a tapped item in
 * an image viewer or a video player. The channel arrives as JSON in the intent built by getIntent
 * and is parsed in onCreate. The database opened in onCreate feeds the adapter's cursor and is
 * closed in onDestroy. Tapping an image first looks up the position of its message among the
 * channel's media, then starts the viewer at that position.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.GroupMediaAdapter
import im.grouvi.app.core.MessagesManager
import im.grouvi.app.core.database.DatabaseHelper
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.MediaViewParams
import im.grouvi.app.entity.attachment.MediaAttachment

class GroupMediaActivity : ToolbarActivity(), GroupMediaAdapter.Listener {

    /**
     * Stays null when the extra is missing or is not valid JSON; then no adapter is set and
     * showImage does nothing.
     */
    private var channel: Channel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_media)

        val channelJsonString = intent.getStringExtra(keyChannel)
        channel = if (channelJsonString != null) {
            try {
                GsonFactory.gson.fromJson<Channel>(
                    channelJsonString, object : TypeToken<Channel>() {

                    }.type
                )
            } catch (e: JsonParseException) {
                // Bad JSON is logged and treated like a missing extra instead of crashing the
                // screen.
                e.printStackTrace()
                null
            }
        } else {
            null
        }

        setToolbarTitle(R.string.chat_click_image_menu_group_media)
        setToolbarLogo(channel)

        val layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
        val recyclerView = findViewById<View>(kg.jia.R.id.recycler_view) as RecyclerView
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        val database = DatabaseHelper.openDatabase()
        val channelId = channel?.id
        // Without an open database or a channel id the grid gets no adapter and stays empty.
        if (database != null && channelId != null) {
            // "DESC" is passed straight to the cursor query as its sort order; this activity
            // receives the adapter's tap callbacks.
            recyclerView.adapter = GroupMediaAdapter(
                MessagesManager.getChannelMediaAttachmentsCursor(database, channelId, "DESC"),
                this
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the openDatabase call made in onCreate.
        DatabaseHelper.closeDatabase()
    }

    override fun showImage(attachment: MediaAttachment) {
        channel?.let {
            val channelId = it.id
            attachment.messageUuid?.let {
                // The viewer is started only when this lookup emits a position, inside the
                // callback.
                MessagesManager.getChannelMediaAttachmentPosition(channelId, it)
                    .subscribeAsync(subscriptions, { cursorPosition: Int ->
                        val params = MediaViewParams().apply {
                            channel = this@GroupMediaActivity.channel
                            // The viewer index is the message's position plus the attachment's
                            // order within that message: position 10 with mediaOrder 2 opens item
                            // 12.
                            position = cursorPosition + attachment.mediaOrder
                            showGroupMediaItem = false
                        }
                        MediaViewActivity.start(this@GroupMediaActivity, params)
                    })
            }
        }
    }

    override fun showVideo(attachment: MediaAttachment) {
        VideoPlayerActivity.Companion.start(
            this,
            attachment.smartMediaPath
        )
    }

    companion object {

        /**
         * Shared by getIntent and onCreate, so both write and read the same extra.
         */
        const val keyChannel = "channel"

        fun getIntent(context: Context, channel: Channel): Intent {
            return Intent(context, GroupMediaActivity::class.java).apply {
                // Serialized to JSON here and parsed back with Gson in onCreate.
                putExtra(keyChannel, channel.toJsonString())
            }
        }

    }

}
