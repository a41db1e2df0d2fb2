/*
 * Shows an album picker with one page of photo albums and one of video albums, chosen by the
 * "media_types" bitmask in the launching intent. The constructor of PagerAdapter builds one
 * MediaFragment for each enabled type. The tab row and the pager are kept in sync in both
 * directions. On every page change, the options menu is rebuilt. It lists the installed apps that
 * can pick the current page's MIME type. Tapping one starts an ACTION_GET_CONTENT request limited
 * to that app's package, with a MediaManager request code that marks the result as a photo or a
 * video.
 */
package im.grouvi.app.ui.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import im.grouvi.app.R;
import im.grouvi.app.adapters.MediaAdapter;
import im.grouvi.app.entity.Gallery;
import im.grouvi.app.gallery.MediaManager;
import im.grouvi.app.ui.fragments.MediaFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumPickerActivity extends BaseGalleryActivity {
    /**
     * Bit flags for "media_types". They are combined with OR, so asking for both types gives 0x01
     * | 0x02 = 3.
     */
    public static final int SHOW_PHOTOS = 0x01;
    public static final int SHOW_VIDEOS = 0x02;

    private ViewPager mViewPager;
    /**
     * Maps each app-entry menu item to the activity that can handle the pick. It is refilled on
     * every menu prepare.
     */
    private Map<MenuItem, ActivityInfo> mActivityInfo = new HashMap<>();
    private int mMediaTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate. The toolbar and tabLayout fields are used right after that
        // call, so the base class has them ready by then.
        setToolbarMode(ToolbarActivityOld.ToolbarMode.TABS);
        super.onCreate(savedInstanceState);
        ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(0);
        toolbar.setBackgroundColor(Color.BLACK);
        setToolbarTitleTextColor(Color.WHITE);
        tabLayout.setBackgroundColor(Color.BLACK);

        setContentView(R.layout.activity_albums);

        // Without the extra, both types are shown (mask 3).
        mMediaTypes = getIntent().getIntExtra("media_types", SHOW_PHOTOS | SHOW_VIDEOS);

        TextView bottomSendItems = (TextView) findViewById(R.id.media_send_items_count);
        // Hands the bottom counter view to the base class, which shows the number of selected
        // items in it.
        setTextSendItemsCount(bottomSendItems);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        // A limit of 2 keeps both possible pages alive, so swiping between them does not rebuild
        // the fragments.
        mViewPager.setOffscreenPageLimit(2);

        LayoutInflater inflater = LayoutInflater.from(this);
        tabLayout.setTabMode(android.support.design.widget.TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(android.support.design.widget.TabLayout.GRAVITY_FILL);
        // Tabs are only useful when both bits are set. For example, media_types = 1 gives (1 & 2)
        // = 0 ≠ 2, so the row is hidden and the pager holds just the photo page.
        if ((mMediaTypes & SHOW_PHOTOS) != SHOW_PHOTOS || (mMediaTypes & SHOW_VIDEOS) != SHOW_VIDEOS) {
            tabLayout.setVisibility(View.GONE);
        }
        // Both tabs are added whatever the mask is; with a single type they stay in the hidden
        // row.
        TabLayout.Tab photoTab = tabLayout.newTab();
        View view = inflater.inflate(R.layout.partial_tab_item_album_picker, tabLayout, false);
        ((TextView) view.findViewById(R.id.tab_title)).setText(R.string.chat_attachment_photos);
        photoTab.setCustomView(view);
        tabLayout.addTab(photoTab);

        TabLayout.Tab videoTab = tabLayout.newTab();
        view = inflater.inflate(R.layout.partial_tab_item_album_picker, tabLayout, false);
        ((TextView) view.findViewById(R.id.tab_title)).setText(R.string.chat_attachment_videos);
        videoTab.setCustomView(view);
        tabLayout.addTab(videoTab);

        // Swipes move the tab indicator here, and the listener added at the end makes tab taps
        // move the pager, so the two stay in step.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Forces onPrepareOptionsMenu to run again, so the app list matches the MIME type
                // of the newly selected page.
                AlbumPickerActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
    }

    /** Page 0 holds the photos when they are shown, and the videos otherwise. */
    private boolean isOnPhotoPage() {
        return mViewPager.getCurrentItem() == 0 && (mMediaTypes & SHOW_PHOTOS) == SHOW_PHOTOS;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu and the lookup map are rebuilt from scratch each time. Items from the other
        // page's query therefore never linger. If no app matches, the menu stays empty.
        menu.clear();
        mActivityInfo.clear();

        // ACTION_PICK is used only to find candidate apps. The actual launch uses
        // ACTION_GET_CONTENT aimed at the chosen package.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(isOnPhotoPage() ? "image/*" : "video/*");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for(ResolveInfo resInfo : resInfos) {
            MenuItem item = menu.add(resInfo.loadLabel(pm));
            // Keyed by MenuItem so onOptionsItemSelected can find which app was tapped. The map is
            // emptied on each re-prepare and in onDestroy.
            mActivityInfo.put(item, resInfo.activityInfo);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Also drops the view and menu references when the screen is torn down.
        mActivityInfo.clear();
        mActivityInfo = null;
        mViewPager = null;
        super.onDestroy();
    }

    /**
     * Starts an openable image request. When activityInfo is present, setPackage restricts it to
     * that app; when it is null, Android resolves any handler. The request code marks the result
     * as a gallery photo.
     */
    private void loadImageFromGallery(ActivityInfo activityInfo) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        if (activityInfo != null) {
            intent.setPackage(activityInfo.packageName);
        }
        startActivityForResult(intent, MediaManager.RequestCode.PICKER_GALLERY_PHOTO);
    }

    private void loadVideoFromGallery(ActivityInfo activityInfo) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Only the video request asks for content that is already stored on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("video/*");
        if (activityInfo != null) {
            intent.setPackage(activityInfo.packageName);
        }
        startActivityForResult(intent, MediaManager.RequestCode.PICKER_GALLERY_VIDEO);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home is not handled here and falls through to the super call below, like every other
            // item.
            case android.R.id.home:
                break;

            default:
                // The photo page opens the image picker and the video page opens the video picker. Every
                // item added in onPrepareOptionsMenu reaches this default branch.
                if (isOnPhotoPage()) {
                    loadImageFromGallery(mActivityInfo.get(item));
                } else {
                    loadVideoFromGallery(mActivityInfo.get(item));
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The gallery argument is not used here. Loading only restores the previous selection and
     * refreshes the selected-items display.
     */
    @Override
    protected void loadData(Gallery gallery) {
        // Initialize the selected entries in media chooser.
        initSelectedEntries();
        onChangeSelectedItems();
    }

    /**
     * Fragments are built once, in the constructor, in the order photos then videos. So page 0 is
     * photos whenever that bit is set, which is what isOnPhotoPage relies on.
     */
    private class PagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public PagerAdapter(FragmentManager fm) {
            super(fm);

            fragments = new ArrayList<>();

            if ((mMediaTypes & SHOW_PHOTOS) == SHOW_PHOTOS) {
                Bundle bundle = new Bundle();
                // The fragment learns whether to list photo or video albums through the MEDIA_TYPE
                // argument.
                bundle.putInt(MediaFragment.Companion.getMEDIA_TYPE(), MediaAdapter.TYPE_ALBUMS_PHOTO);
                MediaFragment photoFragment = new MediaFragment();
                photoFragment.setArguments(bundle);
                fragments.add(photoFragment);
            }

            if ((mMediaTypes & SHOW_VIDEOS) == SHOW_VIDEOS) {
                Bundle bundle = new Bundle();
                bundle.putInt(MediaFragment.Companion.getMEDIA_TYPE(), MediaAdapter.TYPE_ALBUMS_VIDEO);
                MediaFragment videoFragment = new MediaFragment();
                videoFragment.setArguments(bundle);
                fragments.add(videoFragment);
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance; the pager's fragment manager decides when getItem is
            // asked.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
