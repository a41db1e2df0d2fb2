/*
 * Provides a full-screen media viewer base class. It holds a pager between a toolbar and a bottom
 * bar, keeps the bars' visibility across recreation, and handles the save-to-gallery, group-media
 * and home actions. Touch events from the GalleryViewPager drive swipe-to-dismiss. A vertical drag
 * moves the pager and fades the background. Releasing past DISMISS_DISTANCE finishes the screen;
 * otherwise the pager snaps back. Subclasses supply getMediaPath and can override
 * atTheSamePosition to return the final Y offset as a result.
 */
package im.grouvi.app.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import im.grouvi.app.R;
import im.grouvi.app.core.LogHelper;
import im.grouvi.app.entity.Channel;
import im.grouvi.app.entity.attachment.MediaAttachment;
import im.grouvi.app.helpers.Helper;
import im.grouvi.app.helpers.LayoutHelper;
import im.grouvi.app.helpers.MediaHelper;
import im.grouvi.app.ui.dialogs.AlertDialogFragment;
import im.grouvi.app.ui.extensions.GalleryViewPager;
import im.grouvi.app.ui.fragments.BottomForwardFragment;

import java.io.IOException;

abstract public class BaseMediaViewActivity extends AppActivity {

    /**
     * Result extra holding the pager's Y offset in pixels at the moment it was dismissed.
     */
    public static final String KEY_IMAGE_Y_OFFSET = "image_y_offset";
    /**
     * In dp. Drags are converted with pxToDp before comparison, and the same value is the distance
     * at which the background is fully transparent.
     */
    private static final float DISMISS_DISTANCE = 80;
    private static String KEY_MENU_VISIBILITY = "key_menu_visibility";

    /**
     * Last raw finger position, plus the movement accumulated since the last release or cancel.
     * All of these are reset on ACTION_UP and ACTION_CANCEL.
     */
    protected int previousFingerPositionY = 0;
    protected int previousFingerPositionX = 0;
    protected int verticalMove = 0;
    protected int horizontalMove = 0;
    protected boolean closeActivity = false;

    protected GalleryViewPager viewPager;
    protected Toolbar toolbar;
    protected FrameLayout bottomBar;
    protected ImageView forwardImage;
    protected ImageView shareImage;
    protected TextView userNameTextView;
    protected TextView messageDateTextView;
    protected View backgroundView;

    protected Channel channel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_view);

        toolbar = findViewById(kg.jia.R.id.toolbar);
        bottomBar = findViewById(R.id.bottom_bar);
        forwardImage = findViewById(R.id.forward_image);
        shareImage = findViewById(R.id.share_image);
        userNameTextView = findViewById(R.id.user_name);
        messageDateTextView = findViewById(R.id.message_date);
        backgroundView = findViewById(R.id.background_view);
        viewPager = findViewById(R.id.pager);

        // Bar visibility is restored only on recreation; a fresh start keeps the layout's
        // defaults.
        if (savedInstanceState != null) {
            toggleMenuBars(savedInstanceState.getBoolean(KEY_MENU_VISIBILITY, true));
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both intercepted and delivered touch events feed the same drag handling.
        viewPager.setListener(new GalleryViewPager.Listener() {
            @Override
            public void onTouch(MotionEvent event) {
                processTouchEvent(event);
            }

            @Override
            public void onTouchIntercept(MotionEvent event) {
                processTouchEvent(event);
            }
        });
    }

    private void toggleMenuBars(boolean visible) {
        if (visible) {
            showMenuBars();
        } else {
            hideMenuBars();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the toolbar is checked, because both bars are always shown and hidden together.
        outState.putBoolean(KEY_MENU_VISIBILITY, toolbar.getVisibility() == View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save_to_gallery:
                saveToGallery();
                return true;
            case R.id.group_media:

                startActivity(GroupMediaActivity.Companion.getIntent(this, channel));
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onSingleTapConfirmed() {
        // Taps toggle the bars, using the bottom bar's visibility as the current state.
        toggleMenuBars(bottomBar.getVisibility() == View.GONE);
    }

    protected void saveToGallery() {
        // The save runs only after the write permission is granted. An IOException is logged and
        // shown as an alert instead of the check mark.
        performWithPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, () -> {
            try {
                MediaHelper.INSTANCE.saveToGallery(getMediaPath());
                Helper.INSTANCE.showSuccessCheckMark();
            } catch (IOException e) {
                LogHelper.INSTANCE.e(this, "", e);
                AlertDialogFragment.Companion.newAlertMessage(R.string.failed_to_save_to_gallery)
                        .show(getSupportFragmentManager(), "alert_message");
            }
        });
    }

    protected abstract String getMediaPath();

    protected void processTouchEvent(MotionEvent event) {
        // Raw screen coordinates are used because the pager itself moves during the drag, and
        // view-relative positions would shift with it.
        int yPos = (int) event.getRawY();
        int xPos = (int) event.getRawX();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                previousFingerPositionY = yPos;
                previousFingerPositionX = xPos;
                break;

            case MotionEvent.ACTION_MOVE:
                int beforeMoveY = (int) viewPager.getY();
                verticalMove += yPos - previousFingerPositionY;
                horizontalMove += xPos - previousFingerPositionX;

                // Once vertical travel dominates, horizontal paging is turned off so the drag
                // cannot also flip pages.
                if (Math.abs(verticalMove) > Math.abs(horizontalMove)) {
                    viewPager.setHorizontalScrollEnabled(false);

                    // After more than 30 px of vertical travel, the bars hide and horizontal
                    // travel is reset, which locks the gesture into a vertical drag.
                    if (Math.abs(verticalMove) > 30) {
                        horizontalMove = 0;
                        hideMenuBars();
                    }

                    viewPager.setY(verticalMove);
                    fadeBackground(viewPager.getY());
                } else {
                    // When horizontal travel dominates, the vertical total restarts and the
                    // background goes back to opaque.
                    verticalMove = 0;
                    backgroundView.setAlpha(1F);
                }

                previousFingerPositionY = yPos;
                previousFingerPositionX = xPos;
                // Uses the pager's Y from before this move. For example, if pxToDp divides by a
                // density of 3, a pager at 250 px is about 83 dp, which is more than 80, so a
                // release now would close the screen.
                closeActivity = LayoutHelper.INSTANCE.pxToDp(Math.abs(beforeMoveY)) > DISMISS_DISTANCE;
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag never closes the screen and is otherwise handled like a release.
                closeActivity = false;
                // fall through
            case MotionEvent.ACTION_UP:
                verticalMove = 0;
                horizontalMove = 0;
                // Only subclasses that return true from atTheSamePosition report RESULT_OK with
                // the offset. Otherwise the screen just finishes.
                if (closeActivity) {
                    if (atTheSamePosition()) {
                        Intent intent = new Intent();
                        intent.putExtra(KEY_IMAGE_Y_OFFSET, (int) viewPager.getY());
                        setResult(Activity.RESULT_OK, intent);
                    }

                    finish();
                } else {
                    // A short drag snaps the pager back to its resting position and fully restores
                    // the background.
                    viewPager.setY(0f);
                    backgroundView.setAlpha(1F);
                }

                viewPager.setHorizontalScrollEnabled(true);
                break;
        }
    }

    /**
     * By default no result is set when the screen is dismissed.
     */
    protected boolean atTheSamePosition() {
        return false;
    }

    /**
     * Fades the background according to the position at the Y axe
     *
     * @param y the position in the Y axe
     */
    protected void fadeBackground(float y) {

        // For example, with a density of 3, y = -120 px becomes 40 dp, which gives alpha 1 - 40/80
        // = 0.5. Anything past 80 dp is clamped, so alpha never drops below 0.
        float convertedY = LayoutHelper.INSTANCE.pxToDp(Math.abs(y));

        if (convertedY > DISMISS_DISTANCE) {
            convertedY = DISMISS_DISTANCE;
        }

        float alpha = 1 - (convertedY / DISMISS_DISTANCE);
        backgroundView.setAlpha(alpha);
    }

    protected void hideMenuBars() {
        // Hide the toolbar and the bottom bar
        toolbar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
    }

    protected void showMenuBars() {
        // Show the toolbar and the bottom bar again
        toolbar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    protected void forwardMessage(MediaAttachment attachment) {
        // No second argument is passed to the forward sheet; only the attachment is forwarded.
        BottomForwardFragment.Factory.show(attachment, null, this);
    }

    @Override
    public void finish() {
        super.finish();
        // The enter animation is disabled and a quick fade-out is used for every finish, including
        // swipe dismissal.
        overridePendingTransition(0, R.anim.fade_out_fast);
    }
}
