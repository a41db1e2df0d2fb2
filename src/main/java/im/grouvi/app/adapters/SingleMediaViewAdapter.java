/*
 * Pages one avatar fragment built from a thumbnail URL and a full-size URL. setItem stores both
 * URLs and calls notifyDataSetChanged, so the pager rebuilds the page with the new pair.
 */
package im.grouvi.app.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import im.grouvi.app.ui.fragments.AvatarViewFragment;

public class SingleMediaViewAdapter extends FragmentStatePagerAdapter {

    private String avatarUrl;
    private String avatarThumbUrl;

    public SingleMediaViewAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // The page count is 1, so the position is not used. Both URLs are null until setItem is
        // called.
        return AvatarViewFragment.Companion.newInstance(avatarThumbUrl, avatarUrl);
    }

    public void setItem(String avatarThumbUrl, String avatarUrl) {
        this.avatarThumbUrl = avatarThumbUrl;
        this.avatarUrl = avatarUrl;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return 1;
    }
}
