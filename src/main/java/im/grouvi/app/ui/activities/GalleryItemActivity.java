/*
 * Shows gallery entries full-screen, either from one album or from all media, starting at the
 * entry whose id came in the intent. The base class calls loadData, which picks the list, finds
 * the start index and then builds the pager. Photos page freely with an "n of m" title. A video is
 * cut down to a single-entry list and shown in portrait under a video toolbar. In single-select
 * mode, the send button adds the entry currently shown to the selection before the base class
 * handles the click.
 */
package im.grouvi.app.ui.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.grouvi.app.R;
import im.grouvi.app.entity.Gallery;
import im.grouvi.app.entity.MediaEntry;
import im.grouvi.app.ui.fragments.GalleryImageFragment;
import im.grouvi.app.ui.fragments.GalleryVideoFragment;

import java.util.ArrayList;
import java.util.List;

public class GalleryItemActivity extends BaseGalleryActivity {
    private ViewPager mViewPager;
    private List<MediaEntry> mPhotos;
    /**
     * Read before super.onCreate because it chooses the toolbar mode.
     */
    private boolean mIsVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mIsVideo = getIntent().getBooleanExtra("is_video", false);
        setToolbarMode(mIsVideo ? ToolbarActivityOld.ToolbarMode.SIMPLE : ToolbarActivityOld.ToolbarMode.TOOLBAR_OVERLAY);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery_item);

        TextView bottomSendItems = (TextView) findViewById(R.id.media_send_items_count);
        setTextSendItemsCount(bottomSendItems);

        if (mIsVideo) {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.gallery_item_toolbar_video));
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.gallery_item_toolbar_photo));
        }

        setToolbarTitleTextColor(Color.WHITE);

        // In single-select mode, send is enabled at once and the counter is hidden. Sending takes
        // the page on screen, as onClick shows.
        if (!getSelectModeMultiple()) {
            findViewById(R.id.media_send).setEnabled(true);
            getTextSendItemsCount().setVisibility(View.GONE);
        }
    }

    protected void initAdapter(int position) {
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(adapter);
        // A video list has only one page, so one offscreen page is enough, while photos keep three
        // neighbours alive.
        mViewPager.setOffscreenPageLimit(mIsVideo ? 1 : 3);

        if (!mIsVideo) {
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Positions are zero-based, so position 2 in a 10-entry list shows "3 of 10".
                    setToolbarTitle(String.format("%d of %d", position + 1, mPhotos.size()));
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            setToolbarTitle(String.format("%d of %d", position + 1, mPhotos.size()));
        }
        mViewPager.setCurrentItem(position);
    }

    @Override
    protected void onDestroy() {
        mViewPager = null;
        mPhotos = null;

        super.onDestroy();
    }

    @Override
    public void loadData(Gallery data) {
        int imagePosition = 0;
        // An albumId of 0 selects the list of all photos or all videos. If entryId matches
        // nothing, the pager starts at index 0.
        int entryId = getIntent().getIntExtra("image_id", 0);
        int albumId = getIntent().getIntExtra("album_id", 0);

        if (mIsVideo) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (albumId != 0) {
                mPhotos = data.getVideoAlbumsList().get(albumId).getPhotos();
            } else {
                mPhotos = data.getAllVideos().getPhotos();
            }
        } else {
            if (albumId != 0) {
                mPhotos = data.getPhotoAlbumsList().get(albumId).getPhotos();
            } else {
                mPhotos = data.getAllPhotos().getPhotos();
            }
        }

        // The first entry with a matching media id becomes the start page.
        for (int i = 0; i < mPhotos.size(); i++) {
            if (mPhotos.get(i).getMediaId() == entryId) {
                imagePosition = i;
                break;
            }
        }

        // For videos, the list shrinks to the chosen entry, so the pager holds exactly one page at
        // index 0.
        if (mIsVideo) {
            MediaEntry entry = mPhotos.get(imagePosition);
            mPhotos = new ArrayList<>(1);
            mPhotos.add(entry);
            imagePosition = 0;

            setToolbarTitle(R.string.chat_edit_video);
        }

        initAdapter(imagePosition);

        // Runs after the adapter exists, so the selection state is applied to the built pager.
        initSelectedEntries();
        // Update the button label.
        onChangeSelectedItems();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.media_send) {
            if (!getSelectModeMultiple()) {
                // In single-select mode, the entry on the current page is added to the selection
                // so that super.onClick finds it there.
                getSelectedEntries().add(mPhotos.get(mViewPager.getCurrentItem()));
            }
        }
        super.onClick(v);
    }

    /**
     * Reads mPhotos directly. getCount returns 0 while the list is null, so the pager can exist
     * before loadData fills it.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Beyond the detach that the superclass performs, the fragment is removed in its own
            // transaction. A page scrolled back into range is then built anew by getItem.
            super.destroyItem(container, position, object);
            if (object instanceof android.support.v4.app.Fragment) {
                getSupportFragmentManager().beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
            }
        }

        @Override
        public Fragment getItem(int position) {
            MediaEntry entry = mPhotos.get(position);

            Bundle bundle = new Bundle();
            bundle.putInt("image_id", mPhotos.get(position).getMediaId());
            bundle.putBoolean("select_mode_multiples", getSelectModeMultiple());

            // The fragment type follows each entry's own isVideo flag, not mIsVideo.
            if (entry.isVideo()) {
                GalleryVideoFragment fragment = new GalleryVideoFragment();
                fragment.setArguments(bundle);
                return fragment;
            } else {
                GalleryImageFragment fragment = new GalleryImageFragment();
                fragment.setArguments(bundle);
                return fragment;
            }
        }

        @Override
        public int getCount() {
            return mPhotos != null ? mPhotos.size() : 0;
        }
    }
}
