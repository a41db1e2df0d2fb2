/*
 * Receives content shared into the app, either image or video stream URIs or plain text, and lets
 * the user send it to one or more chosen channels. onCreate checks the login, sorts the intent by
 * MIME type and, for media, reads the URIs into medias once the storage permission is handled,
 * warning about any skipped items. The chosen channels live in AppSession.selectedChannelIds; they
 * drive the bottom button's label and the pager's margin, and are cleared in onDestroy. Tapping
 * the button sends the intent's text, the first URL found in it and the media attachments to each
 * chosen channel. In new-group mode, leaving the screen sets RESULT_OK.
 */
package im.grouvi.app.ui.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintSet
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.View
import android.webkit.URLUtil

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.GroupShareAdapter
import im.grouvi.app.core.ChatManager
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ForwardedMessageInfo
import im.grouvi.app.entity.MediaEntry
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.helpers.Helper
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.fragments.ShareBaseFragment

import java.util.ArrayList
import java.util.UUID

class ShareOnGrouviReceiverActivity : ChannelPickerActivity(), ShareBaseFragment.Listener {

    /**
     * getSharingType picks the value: an image/ or video/ prefix gives MEDIA_SHARE, exactly
     * text/plain gives TEXT_SHARE, and any other type or none gives OTHER_SHARE, which closes the
     * activity.
     */
    enum class SharingType {
        MEDIA_SHARE, TEXT_SHARE, OTHER_SHARE
    }

    private val TAG = "ShareOnGrouvi"

    private var sharingType: SharingType? = null

    /**
     * Filled only by processMedias, never beyond Constants.MEDIA_UPLOAD_LIMIT items; stays empty
     * for text shares and is sent to every selected channel.
     */
    private val medias = ArrayList<Attachment>()

    /**
     * Set from the keySharingNewGroup extra; when true, shouldOpenChat makes both back and share
     * finish with RESULT_OK.
     */
    private var sharingNewGroup: Boolean = false

    /**
     * Reused on each toggle; clone replaces its earlier state with the layout's current
     * constraints.
     */
    val constraintSet = ConstraintSet()

    /**
     * ACTION_SEND gives one EXTRA_STREAM and ACTION_SEND_MULTIPLE gives a list, each only when the
     * intent has a type. A missing single extra still adds null, which processMedias counts as
     * unsupported; only an empty list starts the close message, and the list is returned anyway.
     */
    private val imageUris: List<Uri?>
        get() {
            val imageUris = ArrayList<Uri?>()
            val action = intent.action
            val type = intent.type

            if (Intent.ACTION_SEND == action && type != null) {

                val imageUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                imageUris.add(imageUri)

            } else if (Intent.ACTION_SEND_MULTIPLE == action && type != null) {

                val imageUri = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                imageUri?.let { imageUris.addAll(it) }
            }

            if (imageUris.size < 1) {
                closeActivityWithMessage(R.string.chat_media_not_found)
            }
            return imageUris
        }

    /**
     * The login check may call finish(); isFinishing after super.onCreate then stops the rest of
     * the setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        checkForAuthorzation()

        super.onCreate(savedInstanceState)
        if (isFinishing) return

        setActivityTitle()

        sharingType = getSharingType()

        if (sharingType === SharingType.OTHER_SHARE) {
            closeActivityWithMessage(R.string.chat_no_attachment)
            return
        }

        if (sharingType === SharingType.MEDIA_SHARE) {
            // Checked once the medias are read, which may wait for the permission's answer.
            performWithPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Runnable {
                processMedias()
                if (medias.size == 0) closeActivityWithMessage(R.string.chat_no_attachment)
            })
        }

        bottomButton.setOnClickListener { share() }

        // New-group mode swaps the up arrow for a black close icon, hides the bottom navigation
        // and moves the pager to page 1 without animation.
        if (intent.getBooleanExtra(keySharingNewGroup, false)) {
            sharingNewGroup = true

            val closeIcon = App.d(R.drawable.ic_close_white_24dp)
            closeIcon?.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
            supportActionBar?.setHomeAsUpIndicator(closeIcon)

            bottomNavigation.visibility = View.GONE
            viewPager.setCurrentItem(1, false)
        }
    }

    private fun checkForAuthorzation() {
        if (!AppSession.isLoggedIn()) {
            MainActivity.startAsNewTask(this, R.string.login_you_need_to_login)
            finish()
        }
    }

    fun setActivityTitle() {
        val activityTitle = intent.getStringExtra(keyTitle)
        if (!TextUtils.isEmpty(activityTitle)) {
            setToolbarTitle(activityTitle)
        } else {
            setToolbarTitle(R.string.share_with)
        }
    }

    /**
     * Outside new-group mode, an intent with an action, as an external share has, finishes every
     * activity of the task affinity; an internal launch without an action takes the normal back.
     */
    override fun onBackPressed() {
        if (!shouldOpenChat()) {
            if (intent.action != null) {
                finishAffinity()
            } else {
                super.onBackPressed()
            }
        }
    }

    private fun shouldOpenChat(): Boolean {
        if (sharingNewGroup) {
            setResult(Activity.RESULT_OK)
            finish()
            return true
        }
        return false
    }

    /**
     * Empties the shared selection so the next picker starts with no channel chosen.
     */
    override fun onDestroy() {
        AppSession.selectedChannelIds = ArrayList()
        super.onDestroy()
    }

    /**
     * The click only refreshes the bottom button from AppSession.selectedChannelIds.
     */
    override fun onItemClick(channel: Channel) {
        onSyncBottomButton()
    }

    override fun onFragmentViewCreated(fragment: ShareBaseFragment) {
        fragment.setAdapterMode(GroupShareAdapter.Mode.MULTI_SELECT)
    }

    private fun getSharingType(): SharingType {
        val type = intent.type
        // For example "image/jpeg" and "video/mp4" give MEDIA_SHARE, "text/plain" gives
        // TEXT_SHARE, and "text/html" gives OTHER_SHARE.
        if (type != null && !TextUtils.isEmpty(type)) {
            if (type.startsWith("image/") || type.startsWith("video/")) {
                return SharingType.MEDIA_SHARE
            } else if (type == "text/plain") {
                return SharingType.TEXT_SHARE
            }
        }
        return SharingType.OTHER_SHARE
    }

    /**
     * Null URIs, unsupported types, failures and videos without a readable frame count as
     * unsupported; videos longer than MAX_VIDEO_DURATION are skipped as too long; the rest are
     * added until MEDIA_UPLOAD_LIMIT, after which each extra item sets hasMore. success marks
     * items already handled so the end of the loop does not also count them unsupported.
     */
    private fun processMedias() {
        val imageUris = imageUris

        var hasMore = false
        var hasLonger = false
        var hasUnsupported = false

        for (media in imageUris) {
            var success = false

            if (media == null) {
                hasUnsupported = true
                continue
            }

            val mediaType = MediaHelper.extractMediaType(media)

            if (mediaType != MediaHelper.MediaType.NOT_SUPPORTED) {
                try {
                    // A null path makes !! throw; the catch below logs it and the item counts as
                    // unsupported.
                    val mediaEntry = MediaEntry(mediaType, MediaHelper.getPath(media)!!)

                    if (mediaEntry.isVideo && mediaEntry.duration > Constants.MAX_VIDEO_DURATION) {
                        hasLonger = true
                        success = true

                        continue
                    }

                    if (mediaEntry.isVideo) {
                        val mediaMetadataRetriever = MediaMetadataRetriever()
                        // finally releases the retriever even when setDataSource throws; that
                        // exception then reaches the outer catch.
                        val frameAtTime = try {
                            mediaMetadataRetriever.setDataSource(mediaEntry.path)
                            mediaMetadataRetriever.frameAtTime
                        } finally {
                            mediaMetadataRetriever.release()
                        }

                        // A video without a readable frame counts as unsupported
                        if (frameAtTime == null) {
                            hasUnsupported = true
                            continue
                        }
                    }

                    if (medias.size < Constants.MEDIA_UPLOAD_LIMIT) {
                        medias.add(MediaAttachment.Parser.parseMediaAttachment(mediaEntry))
                        success = true

                        continue

                    } else {
                        hasMore = true

                        success = true
                    }
                } catch (ex: Exception) {
                    LogHelper.e(ex)
                }

            }

            if (!success) {
                hasUnsupported = true
            }
        }

        val mediaDialogMessageBuilder = StringBuilder()

        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)

        // At most one of these messages is chosen, in this order: too many plus too long, too long
        // with some kept, too long with none kept, then only too many. The unsupported note
        // follows on its own line.
        if (hasMore && hasLonger) {
            mediaDialogMessageBuilder.append(getString(R.string.chat_attachment_four_media_files_and_video))
        } else if (hasLonger && medias.size >= 1) {
            mediaDialogMessageBuilder.append(getString(R.string.chat_attachment_videos_longer_five_minutes))
        } else if (hasLonger && medias.size == 0) {
            mediaDialogMessageBuilder.append(getString(R.string.chat_attachment_you_selected_video_longer_than))
        } else if (hasMore) {
            mediaDialogMessageBuilder.append(getString(R.string.chat_attachment_four_media_max))
        }

        if (hasUnsupported) {
            if (mediaDialogMessageBuilder.isNotEmpty()) {
                mediaDialogMessageBuilder.append("\n")
            }
            mediaDialogMessageBuilder.append(getString(R.string.chat_attachment_unsupported_media_are_excluded))
        }

        builder.setMessage(mediaDialogMessageBuilder.toString())
        builder.setPositiveButton(R.string.alert_ok, null)

        val alertDialog = builder.create()

        // The dialog is built every time but shown only when an item was skipped.
        if (hasMore || hasLonger || hasUnsupported)
            alertDialog.show()
    }

    /**
     * Shows the message, then after 2000 ms dismisses it and finishes; in the meantime the
     * caller's code keeps running unless it returns.
     */
    private fun closeActivityWithMessage(messageRes: Int) {
        val alertDialogFragment = AlertDialogFragment.newAlertMessage(messageRes)
        alertDialogFragment.show(supportFragmentManager, "alert_message")
        Handler().postDelayed({
            alertDialogFragment.dismiss()
            finish()
        }, 2000)
    }

    /**
     * The label changes only while something is selected, and the margin is toggled only at sizes
     * 0 and 1, where the button appears or disappears, so picking a second channel does not
     * re-apply the constraints.
     */
    override fun onSyncBottomButton() {
        val selectedIds = AppSession.selectedChannelIds
        if (selectedIds.isNotEmpty()) {
            bottomButton.text = App.s(R.string.share_share_to_n, selectedIds.size)
        }

        if (selectedIds.size == 0 || selectedIds.size == 1) {
            toggleBottomButton(selectedIds)
        }
    }

    private fun toggleBottomButton(selectedIds: List<Long>) {
        constraintSet.clone(constraintLayout)
        // With a selection the pager's bottom margin equals the button's height so the button does
        // not cover it; with none the margin is 0.
        constraintSet.setMargin(R.id.view_pager, ConstraintSet.BOTTOM, if (selectedIds.isEmpty()) 0 else bottomButton.height)
        constraintSet.applyTo(constraintLayout)
    }

    /**
     * A missing EXTRA_TEXT becomes an empty string, for which getUrl returns null.
     */
    private fun share() {
        val ids = AppSession.selectedChannelIds
        val messageText = intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
        share(ids, null, messageText, medias, getUrl(messageText))

        if (!shouldOpenChat())
            finish()
    }

    private fun share(ids: List<Long>?, forwardedMessageInfo: ForwardedMessageInfo?,
                       message: String, mediaAttachments: List<Attachment>, url: String?) {
        // ids!! throws if the list is null. Each channel gets its own list from the map, holding
        // copies wherever copyMediaAttachment can make one.
        for (id in ids!!) {
            ChatManager.sendMessage(id, message,
                    mediaAttachments.map { att -> copyMediaAttachment(att) }.toMutableList(),
                    null,
                    forwardedMessageInfo,
                    null,
                    url)
        }
    }

    /**
     * Copies a MediaAttachment by turning it into JSON and parsing it back with Gson; other
     * attachments, or a failed parse, return the original object.
     */
    private fun copyMediaAttachment(attachment: Attachment): Attachment {
        var mediaAttachment: MediaAttachment? = null

        if (attachment is MediaAttachment) {
            mediaAttachment = attachment.toJsonString()
                    ?.let {
                        try {
                            GsonFactory.gson.fromJson<MediaAttachment>(it,
                                    object : TypeToken<MediaAttachment>() {}.type)
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                            null
                        }
                    }

            mediaAttachment?.apply {
                val mediaUrl = mediaUrl

                val mediaName = URLUtil.guessFileName(mediaUrl, null, null)
                // The extension runs from the last dot to the end, dot included.
                val mediaExt = mediaName.substring(mediaName.lastIndexOf("."))

                // Each copy gets its own "local/" name from a fresh random UUID plus the extension
                // taken from the media URL, dot included, so a file guessed as "clip.mp4" gives a
                // name ending in ".mp4". The thumbnail is an image, ".jpg".
                this.mediaUrl = "local/" + UUID.randomUUID().toString().toLowerCase() + mediaExt
                this.thumbUrl = "local/" + UUID.randomUUID().toString().toLowerCase() + ".jpg"
            }
        }

        return mediaAttachment ?: attachment
    }

    /**
     * Returns the first span of the text that Helper.urlPattern finds, or null for null or empty
     * text or when nothing matches.
     */
    private fun getUrl(messageToCheck: String?): String? {
        if (messageToCheck != null && !TextUtils.isEmpty(messageToCheck)) {
            val urlMatcher = Helper.urlPattern.matcher(messageToCheck)
            if (urlMatcher.find()) {
                return messageToCheck.subSequence(urlMatcher.start(), urlMatcher.end()).toString()
            }
        }
        return null
    }

    companion object {
        val keyTitle = "key_title"
        val keySharingNewGroup = "key_sharing_new_group"

        /**
         * Builds a text/plain intent in new-group mode with the deep link as its text, so
         * getSharingType gives TEXT_SHARE and closing returns RESULT_OK.
         */
        fun getIntent(context: Context, channelDeeplinkUrl: String): Intent {
            val shareOnGrouviIntent = Intent(context, ShareOnGrouviReceiverActivity::class.java).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, channelDeeplinkUrl)
                putExtra(keySharingNewGroup, true)
                putExtra(keyTitle, App.s(R.string.share_with))
            }
            return shareOnGrouviIntent
        }

        /**
         * Same text/plain share with the given URL but without the new-group flag, so back and
         * share act as in a normal share.
         */
        fun getIntent(url: String): Intent {
            return Intent(App.context, ShareOnGrouviReceiverActivity::class.java).apply {
                type = "text/plain"
                putExtra(keyTitle, App.s(R.string.share_with))
                putExtra(Intent.EXTRA_TEXT, url)
            }
        }
    }
}
