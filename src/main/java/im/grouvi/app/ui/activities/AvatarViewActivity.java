/*
 * Adds an optional change-avatar action to the single-image viewer. Subclasses turn it on through
 * showEditAvatarButton. Tapping it first obtains storage write permission and then shows a
 * headless MediaPickerFragment set up for one oval-cropped profile image. It offers removal only
 * when an image URL exists. Choosing an image or removing it closes this screen.
 */
package im.grouvi.app.ui.activities;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import im.grouvi.app.R;
import im.grouvi.app.ui.fragments.MediaPickerFragment;

import org.jetbrains.annotations.NotNull;

abstract public class AvatarViewActivity extends SingleImageViewActivity implements MediaPickerFragment.PhotoListener {

    /**
     * Read when the options menu is created, so it has to be set before then for the item to show.
     */
    protected Boolean showEditAvatarButton = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.avatar_view, menu);
        menu.findItem(R.id.change_avatar).setVisible(showEditAvatarButton);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.change_avatar:
                selectAvatar();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void selectAvatar() {
        performWithPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this::showPhotoPicker);
    }

    private void showPhotoPicker() {
        // Removal is offered only when the viewer currently has a non-empty image URL.
        boolean removeButton = !TextUtils.isEmpty(getImageUrl());

        Bundle args = new Bundle();
        args.putBoolean("select_mode_multiples", false);
        args.putInt("picker_fragment_mode", MediaPickerFragment.Companion.getMODE_USER_PROFILE_ATTACH());
        args.putBoolean("allow_image_remove", removeButton);
        args.putBoolean("crop_oval", true);

        MediaPickerFragment fragment = new MediaPickerFragment();
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Added without a container and found later by the "select_media" tag. Committing while
        // allowing state loss avoids an exception if the activity state is already saved.
        transaction.add(fragment, "select_media");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onMediaSelect(@NotNull String mediaPath) {
        // The chosen path is not used here; the picker's result ends the viewer.
        finish();
    }

    @Override
    public void onMediaRemove() {
        finish();
    }
}
