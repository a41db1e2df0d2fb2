/*
 * Displays a horizontally paged viewer for media in one of three modes: a post's gallery, a single
 * message's gallery, or every media attachment of a channel read from a database cursor. Callers
 * build the launch intent through the static start methods, which serialise the channel and
 * content message to JSON extras. onCreate deserialises whichever extras are present and picks the
 * mode and pager adapter from them. Each page change then runs syncMetadata, which refreshes the
 * shared item and contentMessage fields that the forward button, header and title depend on.
 * Share, save, path lookup and tap handling all read the pager's current page.
 */
package im.grouvi.app.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import im.grouvi.app.GsonFactory;
import im.grouvi.app.R;
import im.grouvi.app.adapters.CursorPagerAdapter;
import im.grouvi.app.adapters.DepthPageTransformer;
import im.grouvi.app.adapters.MediaPagerAdapter;
import im.grouvi.app.adapters.SingleMessageMediaAdapter;
import im.grouvi.app.core.LogHelper;
import im.grouvi.app.core.MessagesManager;
import im.grouvi.app.core.database.DatabaseHelper;
import im.grouvi.app.entity.Article;
import im.grouvi.app.entity.Channel;
import im.grouvi.app.entity.ContentMessage;
import im.grouvi.app.entity.MediaViewParams;
import im.grouvi.app.entity.Post;
import im.grouvi.app.entity.attachment.IMediaItem;
import im.grouvi.app.entity.attachment.MediaAttachment;
import im.grouvi.app.helpers.DateHelper;
import im.grouvi.app.helpers.MediaHelper;

import java.io.File;

public class MediaViewActivity extends BaseMediaViewActivity {
    public static String keyPost = "key_post";
    public static String keyChannel = "channel";
    public static String keyContentMessage = "content_message";
    public static String keyMediaPosition = "media_position";
    public static String keyShowGroupMediaItem = "show_group_media_item";
    private static final String TAG = "MediaViewActivity";
    private Post post = null;
    private ContentMessage contentMessage;
    private MediaViewMode mode;
    private MediaPagerAdapter adapter;
    private IMediaItem item;
    private int startPosition;
    private SQLiteDatabase database = null;

    enum MediaViewMode {
        CHANNEL_MEDIA, MESSAGE_MEDIA, POST_MEDIA
    }

    /**
     * Opens the viewer with the content message stored under the message key; any failure while
     * building or starting the intent is logged and not rethrown.
     */
    public static void start(Context context, MediaViewParams params) {
        try {
            context.startActivity(getIntent(context, params, false));
        } catch (Exception e) {
            LogHelper.INSTANCE.e(MediaViewActivity.class, TAG, e);

        }
    }


    /**
     * Same as start, but the serialised content message is stored under the post key, so onCreate
     * reads it back as a Post and chooses post mode.
     */
    public static void startForPost(Context context, MediaViewParams params) {
        try {
            context.startActivity(getIntent(context, params, true));
        } catch (Exception e) {
            LogHelper.INSTANCE.e(MediaViewActivity.class, TAG, e);
        }
    }


    /**
     * The position extra becomes the pager's start page and the show-group flag controls a menu
     * item. Only one of the post and message keys is written, and onCreate uses that to pick the
     * mode. On any exception this logs and returns null.
     */
    private static Intent getIntent(Context context, MediaViewParams params, boolean forPost) {
        try {
            Intent intent = new Intent(context, MediaViewActivity.class);
            intent.putExtra(MediaViewActivity.keyChannel, GsonFactory.INSTANCE.getGson().toJson(params.getChannel()));
            intent.putExtra(MediaViewActivity.keyShowGroupMediaItem, params.getShowGroupMediaItem());
            intent.putExtra(MediaViewActivity.keyMediaPosition, params.getPosition());
            String key;
            if (forPost)
                key = keyPost;
            else
                key = keyContentMessage;
            intent.putExtra(key, GsonFactory.INSTANCE.getGson().toJson(params.getContentMessage()));
            return intent;
        } catch (Exception e) {
            LogHelper.INSTANCE.e(MediaViewActivity.class, TAG, e);
            return null;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shares whatever page the pager currently shows, not the cached item field.
        shareImage.setOnClickListener(view -> {
            IMediaItem mi = adapter.getMediaItem(viewPager.getCurrentItem());
            if (mi != null)
                MediaHelper.INSTANCE.shareMedia(this, mi);
        });


        // Forwards the item last set by syncMetadata; only MediaAttachment items can be forwarded.
        forwardImage.setOnClickListener(view -> {
            if (item instanceof MediaAttachment)
                forwardMessage((MediaAttachment) item);
        });

        // Each extra is parsed in its own try block, so a missing or malformed one leaves only
        // that field null and the mode checks below fall through to the next candidate.
        try {
            channel = GsonFactory.INSTANCE.getGson().fromJson(getIntent().getStringExtra(MediaViewActivity.keyChannel),
                    Channel.class);
        } catch (Exception e) {
            LogHelper.INSTANCE.e(this, TAG, e);
        }

        try {
            contentMessage = GsonFactory.INSTANCE.getGson().fromJson(
                    getIntent().getStringExtra(MediaViewActivity.keyContentMessage), ContentMessage.class);
        } catch (Exception e) {
            LogHelper.INSTANCE.e(this, TAG, e);
        }

        try {
            post = GsonFactory.INSTANCE.getGson().fromJson(getIntent().getStringExtra(MediaViewActivity.keyPost),
                    Post.class);
        } catch (Exception e) {
            LogHelper.INSTANCE.e(this, TAG, e);
        }

        // Mode priority is post, then content message, then channel. A post without an article
        // closes the viewer before any pager setup.
        if (post != null) {
            mode = MediaViewMode.POST_MEDIA;
            Article a = post.getArticle();
            if (a != null) {
                adapter = new SingleMessageMediaAdapter(getSupportFragmentManager(), a.galleryItems());
            } else {
                finish();
                return;
            }
        } else if (contentMessage != null) {
            mode = MediaViewMode.MESSAGE_MEDIA;
            adapter = new SingleMessageMediaAdapter(getSupportFragmentManager(), contentMessage.galleryItems());
        } else if (channel != null) {
            mode = MediaViewMode.CHANNEL_MEDIA;
            // Channel mode keeps this database handle open for the cursor's lifetime; onDestroy
            // closes it only when it was opened here.
            database = DatabaseHelper.INSTANCE.openDatabase();
            Long channelId = channel.getId();
            if (database != null) {
                // The cursor lists the channel's media attachments in ascending order, so page
                // index follows that ordering.
                adapter = new CursorPagerAdapter(getSupportFragmentManager(), MessagesManager.INSTANCE.getChannelMediaAttachmentsCursor(database, channelId, "ASC"));
            }
        }

        viewPager.setAdapter(adapter);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                syncMetadata(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Defaults to page 0 when no position was passed. syncMetadata is also called directly so
        // the header and title are filled for the start page without waiting for a swipe.
        startPosition = getIntent().getIntExtra(keyMediaPosition, 0);
        viewPager.setCurrentItem(startPosition);

        syncMetadata(startPosition);
    }

    /**
     * Reports whether the user is still on the page the viewer opened at.
     */
    @Override
    protected boolean atTheSamePosition() {
        return startPosition == viewPager.getCurrentItem();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (database != null)
            DatabaseHelper.INSTANCE.closeDatabase();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The group media entry is hidden unless the launcher explicitly asked for it.
        menu.findItem(R.id.group_media).setVisible(getIntent().getBooleanExtra(keyShowGroupMediaItem, false));
        return true;
    }

    /**
     * A tap plays a video only when its file exists locally; images, and videos that are not on
     * disk yet, get the base class's tap behaviour.
     */
    @Override
    public void onSingleTapConfirmed() {
        IMediaItem menuItem = adapter.getMediaItem(viewPager.getCurrentItem());
        if (menuItem.isVideo()) {
            if (new File(menuItem.getSmartMediaPath()).exists())
                playVideo(menuItem);
            else
                super.onSingleTapConfirmed();
        } else {
            super.onSingleTapConfirmed();
        }
    }

    private void playVideo(IMediaItem mi) {
        VideoPlayerActivity.Companion.start(this, mi.getSmartMediaPath());
    }

    /**
     * Refreshes the current item, the header and the "n of total" title. Channel mode reads the
     * message for each page from the cursor. Message mode reads the item the pager shows.
     * Post mode leaves the item and header untouched. Example: position 0 of 12 gives "1 of 12".
     */
    private void syncMetadata(int position) {
        // Post mode has no case here, so item and contentMessage keep their current values in that
        // mode.
        switch (mode) {
            case CHANNEL_MEDIA:
                contentMessage = adapter.getMessage(position);
                item = adapter.getMediaItem(viewPager.getCurrentItem());
                break;
            case MESSAGE_MEDIA:
                item = adapter.getMediaItem(position);
        }


        if (contentMessage != null && mode != MediaViewMode.POST_MEDIA) { // Sync metadata
            // Forwarding is offered only in channel mode and only for messages whose status is
            // sent.
            forwardImage.setVisibility(contentMessage.getStatus().isSent() && mode == MediaViewMode.CHANNEL_MEDIA ? View.VISIBLE : View.GONE);
            String messageDate = DateHelper.INSTANCE.getFormattedDateTime(contentMessage.getCreatedAt());
            // Videos get their file size appended to the date, giving text of the form "date
            // (size)".
            if (item != null && item.isVideo())
                messageDate = messageDate + " (" + MediaHelper.INSTANCE.formatFileSize(item.getSize()) + ")";
            userNameTextView.setText(contentMessage.getUsername());
            messageDateTextView.setText(messageDate);
        }

        getSupportActionBar().setTitle((position + 1) + " of " + adapter.getCount());
    }

    /**
     * Prefers the local file when its path is non-empty and exists; otherwise it falls back to
     * saving the image from the Fresco cache by URL. It does nothing when the page has no item or
     * there is neither a file nor a URL.
     */
    @Override
    protected void saveToGallery() {
        IMediaItem mediaItem = adapter.getMediaItem(viewPager.getCurrentItem());
        if (mediaItem == null) return;

        String existingPath = mediaItem.getMediaPath();
        if (!TextUtils.isEmpty(existingPath) && new File(existingPath).exists()) {
            super.saveToGallery();
        } else if (mediaItem.getMediaUrl() != null) {
            MediaHelper.INSTANCE.saveImageFromFrescoCache(mediaItem.getMediaUrl());
        }
    }

    /**
     * Returns the current page's smart media path, which the base class uses for its own media
     * operations.
     */
    @Override
    protected String getMediaPath() {
        final IMediaItem mediaAttachment = adapter.getMediaItem(viewPager.getCurrentItem());
        return mediaAttachment.getSmartMediaPath();
    }

    /**
     * No enter animation is used (0), and the viewer fades out as it closes.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fade_out_fast);
    }
}
