/*
 * Pages a list of media items, creating one MediaViewFragment per item through the
 * MediaPagerAdapter methods. The constructor keeps the given list, so count and items follow later
 * changes to that list. No item is tied to a message, so getMessage returns null for every
 * position.
 */
package im.grouvi.app.adapters;

import android.support.v4.app.FragmentManager;

import im.grouvi.app.entity.ContentMessage;
import im.grouvi.app.entity.attachment.IMediaItem;
import im.grouvi.app.ui.fragments.MediaViewFragment;

import java.util.List;

public class SingleMessageMediaAdapter extends MediaPagerAdapter {

    private List<IMediaItem> galleryItems;

    public SingleMessageMediaAdapter(FragmentManager fm, List<IMediaItem> galleryItems){
        super(fm);
        this.galleryItems = galleryItems;
    }

    @Override
    public MediaViewFragment getItem(int position) {
        return MediaViewFragment.Companion.newInstance(getMediaItem(position));
    }

    @Override
    public int getCount() {
        return galleryItems.size();
    }

    @Override
    public IMediaItem getMediaItem(int position) {
        // Positions map directly to list indexes, with no offset.
        return galleryItems.get(position);
    }

    @Override
    public ContentMessage getMessage(int position) {
        return null;
    }
}
