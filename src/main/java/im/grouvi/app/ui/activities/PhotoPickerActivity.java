/*
 * Lets the user pick entries from one device album, photo or video, chosen by folder index and
 * media type from the intent. When the base activity supplies gallery data, loadData sets the
 * title from that album, initialises the selection and adds a MediaFragment that receives the same
 * type and folder in its arguments. Later selection changes are pushed from the base activity into
 * the fragment's adapter. The fragment is removed again in onDestroy.
 */
package im.grouvi.app.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import im.grouvi.app.R;
import im.grouvi.app.entity.Gallery;
import im.grouvi.app.entity.MediaEntry;
import im.grouvi.app.ui.fragments.MediaFragment;

import java.util.List;

public class PhotoPickerActivity extends BaseGalleryActivity {
    private MediaFragment mFragment;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        // The mode must be set before super.onCreate, because the base class picks its layout from
        // it there.
        setToolbarMode(ToolbarActivityOld.ToolbarMode.SIMPLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        toolbar.setBackgroundColor(Color.BLACK);
        setToolbarTitleTextColor(Color.WHITE);

        // Hands the counter view to the base class, which shows the number of selected items in
        // it.
        setTextSendItemsCount((TextView) findViewById(R.id.media_send_items_count));
    }

    @Override
    protected void updateSelectedEntries(Intent intent) {
        super.updateSelectedEntries(intent);

        if (mFragment != null) {
            List<MediaEntry> selectedEntries = mFragment.getMediaAdapter().setPhotoSelectedEntries(getSelectedEntries());
            mFragment.getMediaAdapter().notifyPhotoSelectedEntries(selectedEntries);
        }
    }

    @Override
    protected void loadData(Gallery gallery) {
        int mediaFolderId = getIntent().getIntExtra(MediaFragment.Companion.getMEDIA_FOLDER_ID(), -1);
        // Media type 5 selects the video album list and 4 the photo album list. Any other type
        // leaves the title unset but still loads the fragment.
        int mediaType = getIntent().getIntExtra(MediaFragment.Companion.getMEDIA_TYPE(), 0);

        // 5: video albums, 4: photo albums
        if (mediaType == 5) {
            setToolbarTitle(gallery.getVideoAlbumsList().get(mediaFolderId).getBucketName());
        } else if (mediaType == 4) {
            setToolbarTitle(gallery.getPhotoAlbumsList().get(mediaFolderId).getBucketName());
        }

        // The selection is initialised before the fragment exists, so the fragment starts from the
        // current selection and counter.
        initSelectedEntries();
        onChangeSelectedItems();

        Bundle bundle = new Bundle();
        bundle.putInt(MediaFragment.Companion.getMEDIA_TYPE(), mediaType);
        bundle.putInt(MediaFragment.Companion.getMEDIA_FOLDER_ID(), mediaFolderId);

        mFragment = new MediaFragment();
        mFragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.media_content, mFragment);
        // commitAllowingStateLoss lets the add proceed even after the activity's state has been
        // saved, at the cost of the transaction being lost if that state is restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        // The fragment is removed and the reference cleared before the base teardown runs.
        if (mFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(mFragment).commitAllowingStateLoss();
            mFragment = null;
        }
        super.onDestroy();
    }

}
