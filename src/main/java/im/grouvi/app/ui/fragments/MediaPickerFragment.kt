/*
 * Shows a bottom-anchored dialog for picking media, either attachments for a chat or a single
 * image for a profile, depending on the mode passed in the arguments. onCreate reads the mode and
 * flags and fixes targetFileName. onCreateDialog builds the layout and subscribes to
 * MediaLoader.subject, and each Gallery it delivers rebuilds the recent-items MediaAdapter through
 * initAdapter. setButtons rebuilds the menu from the mode and the current selection count, and a
 * menu click runs that item's lambda. Camera, album, web search, item viewer and UCrop results all
 * return through onActivityResult, which passes them to the host activity's ChatListener or
 * PhotoListener and usually dismisses.
 */
package im.grouvi.app.ui.fragments

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.yalantis.ucrop.UCrop

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.MediaAdapter
import im.grouvi.app.adapters.MediaPickerMenuAdapter
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.AlbumEntry
import im.grouvi.app.entity.DynamicAction
import im.grouvi.app.entity.DynamicActionMenuItem
import im.grouvi.app.entity.Gallery
import im.grouvi.app.entity.MediaEntry
import im.grouvi.app.gallery.MediaLoader
import im.grouvi.app.gallery.MediaManager
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.helpers.MediaHelper.MediaType
import im.grouvi.app.ui.activities.AlbumPickerActivity
import im.grouvi.app.ui.activities.GalleryItemActivity
import im.grouvi.app.ui.activities.WebImageSearchActivity
import im.grouvi.app.ui.dialogs.AlertDialogFragment

import java.io.File
import java.util.UUID

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class MediaPickerFragment : AppDialogFragment(), MediaPickerMenuAdapter.ClickMenuItemListener {
    /**
     * Bundle key under which targetFileName survives recreation, so a camera or crop result that
     * arrives after the fragment is rebuilt still finds its output file.
     */
    private val FILE_NAME = "file_name"

    private lateinit var menuRecyclerView: RecyclerView
    private lateinit var menuAdapter: MediaPickerMenuAdapter

    private var rootView: View? = null
    private var onAction: MediaAdapter.OnAction? = null
    private var photoListener: PhotoListener? = null
    private var chatListener: ChatListener? = null
    internal var mediaAdapter: MediaAdapter? = null
    private var recentItemsRecyclerView: RecyclerView? = null
    /**
     * selectModeMultiple and maxSelectableItems are only set from the arguments in initAdapter.
     * Until the first Gallery arrives they stay false and 0, and loadImageFromGallery forwards
     * whatever they hold at that moment.
     */
    internal var selectModeMultiple: Boolean = false
    internal var maxSelectableItems: Int = 0
    /**
     * One list reused by setButtons, which clears and refills it, and shared with menuAdapter by
     * reference.
     */
    private val actions: MutableList<DynamicActionMenuItem> = mutableListOf()

    /**
     * Compared only against MODE_CHAT_ATTACH; any other value takes the profile branches in
     * setButtons and onActivityResult.
     */
    private var mode: Int = 0
    private var channelId: Long = 0
    private var targetFileName: String? = null
    private var showPaymentAttachButton: Boolean = false
    private var showGroupShareButton: Boolean = false
    private var cropOval: Boolean = false

    /**
     * Subscription to MediaLoader.subject, released in both dismiss and onDestroy.
     */
    private var subscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)
        // When arguments exist but lack the key, getInt returns 0, which equals MODE_CHAT_ATTACH,
        // so both routes default to chat mode.
        mode = arguments?.getInt("picker_fragment_mode") ?: MODE_CHAT_ATTACH
        channelId = arguments?.getLong("channel_id") ?: 0
        showPaymentAttachButton = arguments?.getBoolean("show_payment_attach_button", false) ?: false
        showGroupShareButton = arguments?.getBoolean("show_group_share_button", false) ?: false
        cropOval = arguments?.getBoolean("crop_oval", false) ?: false
        menuAdapter = MediaPickerMenuAdapter(this)
        // Keeps the saved name after recreation; otherwise a new lowercase UUID. The name is
        // shared by the camera output (getImageFile, getVideoFile) and the crop or web output
        // (getCacheImagePath), and those paths are read back in onActivityResult.
        targetFileName = if (savedInstanceState != null) savedInstanceState.getString(FILE_NAME) else UUID.randomUUID().toString().toLowerCase()
    }

    override fun onItemClick(item: DynamicActionMenuItem) {
        Log.e("MediaPickerFrag", "onMenuClick " + item.action.text)
        item.onSelect()
    }

    /**
     * Writes the key before calling super, so the name is restored in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(FILE_NAME, targetFileName)
        super.onSaveInstanceState(outState)
    }

    /**
     * Calls setButtons before any MediaAdapter exists, so the first menu always shows the
     * empty-selection set. The adapter is attached later, when the subscription delivers a Gallery
     * after MediaLoader.reload is called.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity
        val builder = activity?.let { AlertDialog.Builder(it, R.style.BottomDialog) }
        val root = LayoutInflater.from(activity).inflate(R.layout.fragment_media_picker, null)
        rootView = root
        builder?.setView(root)

        recentItemsRecyclerView = root.findViewById(R.id.picker_recent_items_recycler_view)
        // Adds fixed left and right insets around each thumbnail in the horizontal strip; see
        // ItemDecoration.
        recentItemsRecyclerView!!.addItemDecoration(ItemDecoration(LayoutHelper.dimenToPx(
                R.dimen.picker_image_margin_left), LayoutHelper.dimenToPx(
                R.dimen.picker_image_margin_right)))
        // Turns off item animations for the strip, so the rebinds done in onActivityResult are not
        // animated.
        recentItemsRecyclerView!!.setItemAnimator(null)
        menuRecyclerView = root.findViewById(R.id.picker_menu_items_recycler_view)
        menuRecyclerView.adapter = menuAdapter
        menuRecyclerView.layoutManager = LinearLayoutManager(activity)
        menuRecyclerView.setHasFixedSize(true)
        setButtons()
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        recentItemsRecyclerView!!.setLayoutManager(layoutManager)
        recentItemsRecyclerView!!.setHasFixedSize(true)
        val dialog: AlertDialog? = builder?.create()
        val window = dialog?.window
        // The window spans the full width, sizes its height to the content and sits at the bottom
        // of the screen.
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.BOTTOM)
        subscription = MediaLoader.subject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Gallery> {
                    override fun call(gallery: Gallery) {
                        initAdapter(gallery)
                    }
                })
        MediaLoader.reload()
        return dialog!!
    }

    /**
     * Runs on the main thread for every Gallery emission and replaces onAction and mediaAdapter
     * each time. Any selection held by the previous adapter is not carried over.
     */
    fun initAdapter(gallery: Gallery) {
        onAction = object : MediaAdapter.OnAction {
            override fun onClickHeader() {
                loadImageFromCamera()
            }

            override fun onClickAlbum(albumEntry: AlbumEntry) {
            }

            // In multiple-select mode, opens the item viewer with the current selection encoded as
            // JSON; the edited selection comes back as PICKER_GALLERY_ITEM. In single-select mode,
            // the tapped file goes straight to cropping.
            override fun onClickPhoto(view: View?, mediaEntry: MediaEntry) {
                if (selectModeMultiple) {
                    val intent = Intent(activity, GalleryItemActivity::class.java)
                    intent.putExtra("image_id", mediaEntry.mediaId)
                    intent.putExtra("selected_images", mediaAdapter!!.photoSelectedEntries.toJsonString())
                    intent.putExtra("is_video", mediaEntry.isVideo)
                    intent.putExtra("max_selectable_items", maxSelectableItems)
                    intent.putExtra("select_mode_multiples", selectModeMultiple)
                    startActivityForResult(intent, MediaManager.RequestCode.PICKER_GALLERY_ITEM)
                } else {
                    mediaEntry.path?.let { cropImage(it) }
                }
            }

            // Rebuilds the menu so that the attach and send labels show the new selection count.
            override fun onChangeSelectedItems(entry: MediaEntry, isChecked: Boolean) {
                this@MediaPickerFragment.onChangeSelectedItems()
            }

            // The message quotes Constants.MEDIA_UPLOAD_LIMIT, not maxSelectableItems.
            override fun onMaxSelectedItems() {
                val message = getString(R.string.you_may_send_up_at_once, Constants.MEDIA_UPLOAD_LIMIT)
                val fragment = AlertDialogFragment.newAlertMessage(message)
                val activity = context as? AppCompatActivity
                fragment.show(activity?.supportFragmentManager, "alert_message")
            }

            // Offers a confirmation when a captured video exceeds Constants.MAX_VIDEO_DURATION. On
            // OK, the entry is put first in the all-videos album, creating that album if it is
            // absent, and added to the selection. It is then handed to onClickPhoto, which opens
            // the viewer or crops, depending on the select mode.
            override fun onMaxDurationSelectedVideoItem(mediaEntry: MediaEntry) {
                val activity = activity
                val builder = activity?.let { AlertDialog.Builder(it) }
                builder?.setTitle(getString(R.string.trim_video))
                builder?.setPositiveButton(R.string.alert_ok) { di, i ->
                    if (gallery.allVideos == null) {
                        gallery.allVideos = AlbumEntry(0, getString(R.string.all_video), mediaEntry, true)
                    }
                    gallery.allVideos!!.photos.add(0, mediaEntry)
                    mediaAdapter!!.photoSelectedEntries.add(mediaEntry)
                    onClickPhoto(null, mediaEntry)
                }
                builder?.setMessage(getString(R.string.chat_attachment_video_5_minutes_warning))
                builder?.show()
            }

            override fun onException(e: Exception) {
                val fragment = AlertDialogFragment.newAlertMessage(R.string.can_not_read_file)
                val activity = activity as? AppCompatActivity
                fragment.show(activity?.supportFragmentManager, "alert_message")
            }
        }
        // The ?: fallback applies only when there are no arguments at all. If the arguments exist
        // without the key, getInt gives 0.
        maxSelectableItems = arguments?.getInt("max_selectable_items") ?: Constants.MEDIA_UPLOAD_LIMIT
        selectModeMultiple = arguments?.getBoolean("select_mode_multiples", false) ?: false
        mediaAdapter = MediaAdapter(gallery, 0, selectModeMultiple)
        mediaAdapter?.setMaxSelectableItems(maxSelectableItems)
        mediaAdapter?.setThumbSize(0)
        mediaAdapter?.setCacheEnabled(true)
        mediaAdapter?.setOnAction(onAction)
        mediaAdapter?.setEnabledHeaderView(true)
        recentItemsRecyclerView?.adapter = mediaAdapter
    }

    /**
     * In chat mode with N selected items, the menu is attach N (send later), send N (send now) and
     * cancel. For example, 3 selected gives three entries labelled with 3. With nothing selected,
     * it is gallery, video and gif, plus payment if that flag is set, plus both group profile and
     * contact, which share one flag. Profile mode shows gallery and web, plus remove when
     * allow_image_remove is true.
     */
    private fun setButtons() {
        actions.clear()
        if (mode == MODE_CHAT_ATTACH) {
            val size = mediaAdapter?.photoSelectedEntries?.size ?: 0
            if (size > 0) {
                actions.add(DynamicActionMenuItem(
                        DynamicAction("attach", R.drawable.attach_white_24dp, App.s(R.string.chat_attachment_attach_count, size)),
                        {
                            // The dismiss sits inside the let, so attach closes the picker only
                            // while an adapter exists.
                            mediaAdapter?.photoSelectedEntries?.let {
                                chatListener?.onMediasSelect(it, false)
                                dismiss()
                            }
                        }))
                actions.add(DynamicActionMenuItem(
                        DynamicAction("send", R.drawable.ic_send, App.s(R.string.chat_attachment_send_n, size)),
                        { sendPhotoAttachments() }))
                actions.add(DynamicActionMenuItem(
                        DynamicAction("cancel", R.drawable.ic_keyboard_arrow_down_black_24dp, App.s(R.string.alert_cancel, size)),
                        { dismiss() }))
            } else {
                actions.add(DynamicActionMenuItem(
                        DynamicAction("gallery", R.drawable.ic_photo_black_24dp, App.s(R.string.chat_attachment_gallery)),
                        { loadImageFromGallery() }))
                actions.add(DynamicActionMenuItem(
                        DynamicAction("video", R.drawable.ic_videocam_black_24dp, App.s(R.string.chat_attachment_video)),
                        { loadVideoFromCamera() }))
                actions.add(DynamicActionMenuItem(
                        DynamicAction("gif", R.drawable.ic_insert_emoticon_white_24dp, App.s(R.string.chat_attachment_gif)),
                        { onGifPickerClick() }))
                if (showPaymentAttachButton) {
                    actions.add(DynamicActionMenuItem(
                            DynamicAction("payment", R.drawable.ic_monetization_on_white_18dp, App.s(R.string.message_preview_payment)),
                            {
                                chatListener?.onPaymentAttach()
                                dismiss()
                            }))
                }
                if (showGroupShareButton) {
                    actions.add(DynamicActionMenuItem(
                            DynamicAction("group_profile", R.drawable.ic_link_black_24dp, App.s(R.string.chat_attachment_group_profile)),
                            { onGroupShareClick() }))
                    actions.add(DynamicActionMenuItem(
                            DynamicAction("contact", R.drawable.ic_phone_black_24dp, App.s(R.string.chat_attachment_contact)),
                            { onContactShareClick() }))
                }
            }
        } else {
            actions.add(DynamicActionMenuItem(
                    DynamicAction("gallery", R.drawable.ic_photo_black_24dp, App.s(R.string.chat_attachment_gallery)),
                    { loadImageFromGallery() }))
            actions.add(DynamicActionMenuItem(
                    DynamicAction("web", R.drawable.ic_search_black_24dp, App.s(R.string.avatar_picker_search_web)),
                    { loadImageFromWeb() }))
            val isDeletable = arguments?.getBoolean("allow_image_remove", false) == true
            if (isDeletable) {
                actions.add(DynamicActionMenuItem(
                        DynamicAction("remove_image", R.drawable.ic_delete_black_24dp, App.s(R.string.chat_attachment_remove)),
                        { removeImage() }))
            }
        }
        // The adapter receives the same list instance, so the notify call is what makes the
        // refilled contents show.
        menuAdapter.actions = actions
        menuAdapter.notifyDataSetChanged()
    }

    private fun onGifPickerClick() {
        chatListener?.onGifClick()
        dismiss()
    }

    private fun onContactShareClick() {
        chatListener?.onContactShareClick()
        dismiss()
    }

    /**
     * A user with the starter flag gets an alert and the picker stays open. Everyone else is
     * forwarded to the listener, and the picker closes.
     */
    private fun onGroupShareClick() {
        val user = AppSession.user
        if (user != null && user.starter) {
            val fragment = AlertDialogFragment.newAlertMessage(R.string.chat_attach_group_direct_if_new_user_alert_text)
            val activity = activity as? AppCompatActivity
            fragment.show(activity?.supportFragmentManager, "alert_message")
        } else {
            chatListener?.onGroupShareClick()
            dismiss()
        }
    }

    /**
     * Passes sendImmediately as true. Unlike attach, it dismisses even when no adapter exists.
     */
    private fun sendPhotoAttachments() {
        mediaAdapter?.photoSelectedEntries?.let { chatListener?.onMediasSelect(it, true) }
        dismiss()
    }

    /**
     * Both listeners come from safe casts of the host activity. If the activity does not implement
     * an interface, that listener is null and its calls are silently skipped. The dismiss listener
     * sends any dialog dismissal, such as a tap outside, through dismiss(), so the fragment is
     * also removed.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.chatListener = activity as? ChatListener
        this.photoListener = activity as? PhotoListener
        dialog!!.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(di: DialogInterface) {
                dismiss()
            }
        })
    }

    fun onChangeSelectedItems() {
        setButtons()
    }

    /**
     * A PNG is decoded, its transparent pixels are painted white, and it is saved as a JPEG at
     * quality 90 under a fresh UUID in the media cache folder; cropping then starts from that
     * copy. UCrop writes to getCacheImagePath(), and because it is started for this fragment, the
     * result returns here as UCrop.REQUEST_CROP.
     */
    internal fun cropImage(imagePath: String) {
        var imagePath = imagePath
        val isPng = MediaHelper.imageIsPng(imagePath)
        if (isPng) {
            val opts = BitmapFactory.Options()
            val jpegBmp = BitmapFactory.decodeFile(imagePath, opts)
            val processedBmp = MediaHelper.paintImageTransparencyIntoWhite(jpegBmp)
            val uniqueName = UUID.randomUUID().toString().toLowerCase()
            val jpegFileName = MediaHelper.getMediaCacheFolderPath() + uniqueName + ".jpg"
            MediaHelper.createDirectories(jpegFileName)
            MediaHelper.saveBitmapToFile(processedBmp, jpegFileName, 90)
            imagePath = jpegFileName
        }
        var uCropRef = UCrop.of(Uri.fromFile(File(imagePath)), Uri.fromFile(File(getCacheImagePath())))
        uCropRef = MediaHelper.defaultConfig(uCropRef, cropOval)
        activity?.let { uCropRef.start(it, this@MediaPickerFragment) }
    }

    // Branches that start cropping, keep the picker open or fail return without dismissing.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK skips every branch and only dismisses.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // In chat mode, the parsed list goes to the listener with sendImmediately false,
                // and then the picker dismisses. If the JSON fails to parse, the list is null,
                // nothing is delivered, and the picker still dismisses. In profile mode, only the
                // first entry is cropped.
                MediaManager.RequestCode.PICKER_GALLERY -> if (data != null) {
                    val attachments: List<MediaEntry>? = data.getStringExtra("selected_images")?.let {
                        try {
                            GsonFactory.gson.fromJson<List<MediaEntry>>(it, object : TypeToken<List<MediaEntry>>() {}.type)
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                            null
                        }
                    }

                    if (mode == MODE_CHAT_ATTACH) {
                        attachments?.let {
                            chatListener?.onMediasSelect(it)
                        }
                    } else {
                        attachments?.firstOrNull()?.path?.let { cropImage(it) }
                        return
                    }
                }
                MediaManager.RequestCode.PICKER_CAPTURE_PHOTO -> {
                    try {
                        // Reads the photo from the same file passed as EXTRA_OUTPUT in
                        // loadImageFromCamera, which is why targetFileName must be stable across
                        // recreation.
                        var imagePath = MediaHelper.removeLatestDuplicateItem(getImageFile(), false)
                        if (mode == MODE_CHAT_ATTACH) {
                            val mediaEntry = MediaEntry(MediaType.IMAGE, imagePath)
                            chatListener?.onMediasSelect(mutableListOf(mediaEntry))
                        } else {
                            cropImage(imagePath)
                            return
                        }
                    } catch (e: Exception) {
                        onAction!!.onException(e)
                        return
                    }

                }
                // Videos go to chatListener in both modes. An entry over
                // Constants.MAX_VIDEO_DURATION instead opens the trim prompt and leaves the picker
                // open.
                MediaManager.RequestCode.PICKER_CAPTURE_VIDEO -> {
                    try {
                        val videoPath = MediaHelper.removeLatestDuplicateItem(getVideoFile(), true)
                        val mediaEntry = MediaEntry(MediaType.VIDEO, videoPath)
                        if (mediaEntry.duration > Constants.MAX_VIDEO_DURATION) {
                            onAction?.onMaxDurationSelectedVideoItem(mediaEntry)
                            return
                        }
                        chatListener?.onMediasSelect(mutableListOf(mediaEntry))
                    } catch (e: Exception) {
                        LogHelper.e(e)
                        onAction!!.onException(e)
                        return
                    }

                }
                // WebImageSearchActivity was given getCacheImagePath() as its media_path, so the
                // chosen image is read back from that same path.
                MediaManager.RequestCode.PICKER_SEARCH_WEB_ITEM -> try {
                    val mediaEntry = MediaEntry(MediaType.IMAGE, getCacheImagePath())
                    mediaEntry.path?.let { photoListener?.onMediaSelect(it) }
                } catch (e: Exception) {
                    onAction?.onException(e)
                    return
                }
                // Always returns, so the picker stays open after the item viewer. In chat mode,
                // the adapter selection is replaced by the returned list, and the menu counts and
                // thumbnails are refreshed.
                MediaManager.RequestCode.PICKER_GALLERY_ITEM -> {
                    if (data != null) {
                        val attachments: List<MediaEntry>? = data.getStringExtra("selected_images")?.let {
                            try {
                                GsonFactory.gson.fromJson<List<MediaEntry>>(it, object : TypeToken<List<MediaEntry>>() {}.type)
                            } catch (e: JsonParseException) {
                                e.printStackTrace()
                                null
                            }
                        }

                        if (mode == MODE_CHAT_ATTACH) {
                            val selected = mediaAdapter?.setPhotoSelectedEntries(attachments)
                            mediaAdapter?.notifyPhotoSelectedEntries(selected)
                            onChangeSelectedItems()
                            mediaAdapter?.notifyDataSetChanged()
                        } else {
                            attachments?.firstOrNull()?.path?.let { cropImage(it) }
                        }
                    }
                    return
                }
                // The crop output is the file at getCacheImagePath() that cropImage set as the
                // UCrop destination.
                UCrop.REQUEST_CROP -> try {
                    val mediaEntry = MediaEntry(MediaType.IMAGE, getCacheImagePath())
                    mediaEntry.path?.let { photoListener?.onMediaSelect(it) }
                } catch (e: Exception) {
                    onAction?.onException(e)
                    return
                }
            }
        }
        // Reached on a cancelled result and after successful chat, web-search or crop deliveries.
        dismiss()
    }

    fun loadImageFromCamera() {
        performWithPermission(Manifest.permission.CAMERA, Runnable {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, MediaHelper.getFileUriViaFileProvider(getImageFile()))
            } else {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getImageFile()))
            }
            if (takePictureIntent.resolveActivity(activity?.packageManager) != null) {
                AppSession.isKeepConnection = true
                startActivityForResult(takePictureIntent, MediaManager.RequestCode.PICKER_CAPTURE_PHOTO)
            }
        })
    }

    private fun loadVideoFromCamera() {
        performWithPermission(Manifest.permission.CAMERA, Runnable {
            val takeMovieIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                takeMovieIntent.putExtra(MediaStore.EXTRA_OUTPUT, MediaHelper.getFileUriViaFileProvider(getVideoFile()))
            } else {
                takeMovieIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getVideoFile()))
            }
            if (takeMovieIntent.resolveActivity(activity?.packageManager) != null) {
                AppSession.isKeepConnection = true
                startActivityForResult(takeMovieIntent, MediaManager.RequestCode.PICKER_CAPTURE_VIDEO)
            }
        })
    }

    /**
     * Profile mode limits the album picker to photos. The result returns as PICKER_GALLERY.
     */
    private fun loadImageFromGallery() {
        val intent = Intent(activity, AlbumPickerActivity::class.java)
        intent.putExtra("max_selectable_items", maxSelectableItems)
        intent.putExtra("select_mode_multiples", selectModeMultiple)
        if (mode == MODE_USER_PROFILE_ATTACH) {
            intent.putExtra("media_types", AlbumPickerActivity.SHOW_PHOTOS)
        }
        startActivityForResult(intent, MediaManager.RequestCode.PICKER_GALLERY)
    }

    private fun removeImage() {
        photoListener?.onMediaRemove()
        dismiss()
    }

    /**
     * The search text defaults to "" when the key is missing, and is null when there are no
     * arguments at all.
     */
    private fun loadImageFromWeb() {
        val defaultSearchText = arguments?.getString("search_web_text", "")
        val searchIntent = Intent(activity, WebImageSearchActivity::class.java)
        searchIntent.putExtra("media_path", getCacheImagePath())
        searchIntent.putExtra("search_web_text", defaultSearchText)
        searchIntent.putExtra("crop_oval", cropOval)
        startActivityForResult(searchIntent, MediaManager.RequestCode.PICKER_SEARCH_WEB_ITEM)
    }

    override fun showPermissionError() {
        val fragment = AlertDialogFragment.newAlertMessage(R.string.you_need_to_allow_this_permission)
        val activity = activity as? AppCompatActivity
        fragment.show(activity?.supportFragmentManager, "alert_message")
    }

    /**
     * The photo and video files share targetFileName as their base name and differ only in the
     * .jpg and .mp4 extensions. targetFileName is always set in onCreate.
     */
    private fun getImageFile(): File {
        return MediaHelper.getFileInAppFolder(targetFileName!! + ".jpg")
    }

    private fun getVideoFile(): File {
        return MediaHelper.getFileInAppFolder(targetFileName!! + ".mp4")
    }

    /**
     * Drops the subscription, adapter, callbacks and view references, so a MediaLoader emission
     * after destruction no longer reaches this fragment.
     */
    override fun onDestroy() {
        subscription?.unsubscribe()
        subscription = null
        mediaAdapter?.onDestroy()
        mediaAdapter = null
        this.onAction = null
        recentItemsRecyclerView = null
        rootView = null
        super.onDestroy()
    }

    /**
     * Closes the dialog, stops gallery updates and removes the fragment with
     * commitAllowingStateLoss, so this can also run after state has been saved. Any exception is
     * logged rather than thrown. The null check makes a repeated call skip unsubscribing.
     */
    override fun dismiss() {
        try {
            super.dismiss()
            if (subscription != null) {
                subscription!!.unsubscribe()
                subscription = null
            }
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        } catch (e: Exception) {
            LogHelper.e(e)
        }

    }

    /**
     * Same base name as the camera file, but with .jpg in the media cache folder. Parent
     * directories are created on every call, before the path is handed out.
     */
    private fun getCacheImagePath(): String {
        val fullPath = MediaHelper.getMediaCacheFolderPath() + targetFileName + ".jpg"
        MediaHelper.createDirectories(fullPath)
        return fullPath
    }

    /**
     * Sets only the horizontal insets of each item and leaves top and bottom at zero.
     */
    class ItemDecoration(private val left: Int, private val right: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            outRect.left = left
            outRect.right = right
        }
    }

    /**
     * Values for the picker_fragment_mode argument; 0 is also what a missing key yields.
     */
    companion object {
        val MODE_CHAT_ATTACH = 0
        val MODE_USER_PROFILE_ATTACH = 1
    }

    /**
     * Chat-side callbacks. In onMediasSelect, sendImmediately is false for attach and most result
     * paths, and true only from the send action.
     */
    interface ChatListener {
        fun onMediasSelect(entries: List<MediaEntry>, sendImmediately: Boolean = false)

        fun onPaymentAttach()

        fun onGifClick()

        fun onContactShareClick()

        fun onGroupShareClick()
    }

    /**
     * Profile-side callbacks. onMediaSelect receives the file path of the final cropped or
     * web-searched image.
     */
    interface PhotoListener {

        fun onMediaSelect(mediaPath: String)

        fun onMediaRemove()
    }
}
