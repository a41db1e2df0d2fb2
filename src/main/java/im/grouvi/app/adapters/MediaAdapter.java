/*
 * Feeds a RecyclerView grid from a Gallery and shows either media entries or albums, chosen by the
 * type passed to the constructor, with an optional header cell at adapter position 0.
 * getPhotoEntry and getAlbumEntry pick the Gallery list by mType and, for the exact-album types,
 * by mAlbumId. When the header is on, adapter positions are shifted down by one before indexing.
 * Clicks and checkbox toggles from every MediaViewHolder go through one handler built in the
 * constructor, which maintains mPhotoSelectedEntries (matched by media id) and reports to the
 * caller's OnAction. setAlbumId must be called before an exact-album type is counted or bound,
 * because mAlbumId indexes the album list and starts at -1.
 */
package im.grouvi.app.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import im.grouvi.app.Constants;
import im.grouvi.app.R;
import im.grouvi.app.adapters.holders.MediaViewHolder;
import im.grouvi.app.entity.AlbumEntry;
import im.grouvi.app.entity.Gallery;
import im.grouvi.app.entity.MediaEntry;
import im.grouvi.app.gallery.MediaManager;
import im.grouvi.app.helpers.DateHelper;

import java.util.ArrayList;
import java.util.List;

public class   MediaAdapter extends RecyclerView.Adapter {
    /**
     * getItemViewType returns HEADER only for position 0, and only while mEnabledHeaderView is
     * set.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_CONTENT = 1;

    /**
     * Any size other than SMALL makes content cells match the parent width in onCreateViewHolder.
     */
    public static final int THUMB_SIZE_SMALL = 0;
    public static final int THUMB_SIZE_MEDIUM = 1;
    public static final int THUMB_SIZE_LARGE = 2;

    /**
     * Values returned by getGroupType: the two album-listing types give ALBUMS, and every other
     * type gives PHOTOS.
     */
    public static final int GROUP_TYPE_PHOTOS = 2;
    public static final int GROUP_TYPE_ALBUMS = 0;

    public static final int GRID_NUM_PHOTOS = 3;
    public static final int GRID_NUM_ALBUMS = 2;
    public static final int MAX_VIDEO_DURATION = Constants.Companion.getMAX_VIDEO_DURATION();

    /**
     * Adapter modes fixed at construction; they decide which Gallery list getItemCount,
     * getPhotoEntry and notifyPhotoEntry read.
     */
    public static final int TYPE_ALL_PHOTOS = 0;
    public static final int TYPE_ALL_VIDEOS = 1;
    public static final int TYPE_ALBUMS_VIDEO = 2;
    public static final int TYPE_ALBUMS_PHOTO = 3;
    public static final int TYPE_EXACT_ALBUM_PHOTO = 4;
    public static final int TYPE_EXACT_ALBUM_VIDEO = 5;

    private boolean mCacheEnabled;
    private Gallery mGallery;
    private int mType;
    private boolean mSelectMultipleMode;
    private OnAction mOnAction;
    private int mThumbSize;
    /**
     * Index into the photo or video album list for the EXACT_ALBUM types.
     */
    private int mAlbumId = -1;
    /**
     * Selection compared with other entries by getMediaId rather than by reference; onDestroy sets
     * it to null.
     */
    private List<MediaEntry> mPhotoSelectedEntries = new ArrayList<>();
    /**
     * onSelectPhoto checks this bound before adding; a full selection triggers onMaxSelectedItems
     * instead.
     */
    private int mMaxSelectableItems = Constants.Companion.getMEDIA_UPLOAD_LIMIT();
    private boolean mEnabledHeaderView;
    private MediaViewHolder.OnAction mViewHolderOnAction;

    public void setEnabledHeaderView(boolean enabledHeaderView) {
        mEnabledHeaderView = enabledHeaderView;
    }

    public List<MediaEntry> getPhotoSelectedEntries() {
        // Returns the live list, so changes made by a caller alter the adapter's selection.
        return mPhotoSelectedEntries;
    }

    /**
     * Replaces the selection and returns the entries whose selection state changed.
     */
    public List<MediaEntry> setPhotoSelectedEntries(List<MediaEntry> items) {
        // The result starts as the new items. Each old entry whose id is in items is removed from
        // it, and each old entry not found is appended. Example: old {1,2} and new {2,3} give
        // [2,3], then [2,3,1], then [3,1].
        final List<MediaEntry> retItems = new ArrayList<>();

        // A null or empty list leaves the selection untouched and returns an empty list, so this
        // method cannot clear the selection.
        if(items != null && items.size()!= 0) {
            retItems.addAll(items);

            for(final MediaEntry e:mPhotoSelectedEntries){
                MediaEntry ee = null;
                for(final MediaEntry ie:items){
                    if(ie.getMediaId() == e.getMediaId()){
                        ee = ie;
                        break;
                    }
                }
                if(ee != null){
                    retItems.remove(ee);
                }else{
                    retItems.add(e);
                }
            }

            // The caller's list itself becomes the selection.
            this.mPhotoSelectedEntries = items;
        }

        return retItems;
    }

    public void notifyPhotoSelectedEntries(List<MediaEntry> items) {
        if(items == null) {
            return;
        }

        for(final MediaEntry entry:items){
            notifyPhotoEntry(entry);
        }
    }

    /**
     * Finds the entry by media id in the list for the current type and redraws that one cell.
     * Album-listing types have no list here, so nothing is notified for them.
     */
    public void notifyPhotoEntry(MediaEntry e) {
        List<MediaEntry> items = null;

        if(mType == TYPE_ALL_PHOTOS){
            items = mGallery.getAllPhotos().getPhotos();
        }else if(mType == TYPE_ALL_VIDEOS){
            items = mGallery.getAllVideos().getPhotos();
        }else if(mType == TYPE_EXACT_ALBUM_VIDEO){
            items = mGallery.getVideoAlbumsList().get(mAlbumId).getPhotos();
        }else if(mType == TYPE_EXACT_ALBUM_PHOTO) {
            items = mGallery.getPhotoAlbumsList().get(mAlbumId).getPhotos();
        }

        if(items != null){
            int pos = 0;

            for(final MediaEntry i:items){
                if(i.getMediaId() == e.getMediaId()){
                    // Adds one for the header: list index 2 becomes adapter position 3.
                    notifyItemChanged(mEnabledHeaderView ? pos + 1 : pos);
                    return;
                }
                pos++;
            }
        }
    }

    // The header, when enabled, occupies adapter position 0.
    public int getPhotoPosition(int pos){
        // Example: with the header on, adapter position 5 reads list index 4.
        return mEnabledHeaderView ? pos-1 : pos;
    }

    /**
     * Callbacks to the host. Only onChangeSelectedItems is null-checked before it is called, so
     * the listener must be set before the user taps a cell.
     */
    public static interface OnAction{
        public void onChangeSelectedItems(MediaEntry entry, boolean add);
        public void onClickAlbum(AlbumEntry album);
        public void onClickHeader();
        public void onClickPhoto(View v, MediaEntry entry);
        public void onException(Exception e);
        public void onMaxDurationSelectedVideoItem(MediaEntry entry);
        public void onMaxSelectedItems();
    }

    public void setMaxSelectableItems(int maxSelectableItems){
        mMaxSelectableItems = maxSelectableItems;
    }

    public void setAlbumId(int albumId){
        mAlbumId = albumId;
    }

    public void setOnAction(OnAction onAction){
        mOnAction = onAction;
    }

    public OnAction getOnAction(){
        return mOnAction;
    }

    public int getGroupType(){
        final int groupType;

        switch (mType){
            case TYPE_ALBUMS_VIDEO:
            case TYPE_ALBUMS_PHOTO:
                groupType = GROUP_TYPE_ALBUMS;
                break;

            default:
                groupType = GROUP_TYPE_PHOTOS;
        }

        return groupType;

    }

    public MediaAdapter(Gallery gallery, int type, boolean selectMultipleMode) {
        super();

        mGallery = gallery;
        mType = type;
        mSelectMultipleMode = selectMultipleMode;

        // One handler shared by every holder. It receives adapter positions, so each path first
        // removes the header offset.
        mViewHolderOnAction = new MediaViewHolder.OnAction() {
            @Override
            public void onClickEntry(View v, int position) {
                if(getGroupType() == GROUP_TYPE_ALBUMS){
                    mOnAction.onClickAlbum(getAlbumEntry(getPhotoPosition(position)));
                }else{
                    // Same shift as getPhotoPosition.
                    mOnAction.onClickPhoto(v, getPhotoEntry(position - (mEnabledHeaderView ? 1 : 0)));
                }
            }

            @Override
            public void onClickHeader() {
                mOnAction.onClickHeader();
            }

            @Override
            public boolean onSelectPhoto(int position, boolean isChecked) {
                MediaEntry entry = getPhotoEntry(getPhotoPosition(position));
                MediaEntry inEntry = null;

                // The selection is searched by media id, so a different object for the same media
                // counts as selected.
                for(final MediaEntry e:mPhotoSelectedEntries){
                    if(e.getMediaId() == entry.getMediaId()){
                        inEntry = e;
                        break;
                    }
                }

                // Checking an entry that is already selected adds nothing, but it still reports
                // the change and returns true. Unchecking removes the matching stored entry
                // (nothing happens if none exists) and clears the trim range.
                if(isChecked){
                    if(inEntry == null){
                        if(mPhotoSelectedEntries.size() < mMaxSelectableItems) {
                            // A newly selected entry starts with both trim ends at zero.
                            entry.setTrimTimeStart(0L);
                            entry.setTrimTimeEnd(0L);

                            try {
                                // Load missing dimensions/duration from the file before validating.
                                if (entry.isVideo()) {
                                    // A video needs width, height and duration, and an image needs
                                    // width and height. A zero in any of them causes a read from
                                    // the file before the checks.
                                    if(entry.getWidth() == 0 || entry.getHeight() == 0 || entry.getDuration() == 0 ){
                                        entry.updateInfoFromFile();
                                    }
                                }else {
                                    if(entry.getWidth() == 0 || entry.getHeight() == 0){
                                        entry.updateInfoFromFile();
                                    }
                                }

                                // A video over the limit is refused unless it has a trim range no
                                // longer than the limit. Refusal reports through
                                // onMaxDurationSelectedVideoItem and returns false without adding
                                // the entry.
                                if(entry.isVideo() && entry.getDuration() > MAX_VIDEO_DURATION){
                                    boolean hasTrimmedTime = ! (entry.getTrimTimeStart() == 0L && entry.getTrimTimeEnd() ==0);
                                    if(!hasTrimmedTime || entry.getTrimTimeEnd() - entry.getTrimTimeStart() > MAX_VIDEO_DURATION){
                                        mOnAction.onMaxDurationSelectedVideoItem(entry);
                                        return false;
                                    }
                                }
                            }catch (Exception e){
                                mOnAction.onException(e);
                                return false;
                            }

                            mPhotoSelectedEntries.add(entry);
                        }else{
                            mOnAction.onMaxSelectedItems();
                            return false;
                        }
                    }
                }else{
                    mPhotoSelectedEntries.remove(inEntry);
                    entry.setTrimTimeStart(0L);
                    entry.setTrimTimeEnd(0L);
                }

                if(mOnAction != null) {
                    mOnAction.onChangeSelectedItems(entry, isChecked);
                }

                // true means the toggle was accepted; every refusal above returns false.
                return true;
            }
        };
    }

    public void setThumbSize(int thumbSize){
        mThumbSize = thumbSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;

        // Content cells use the media item layout; the header uses its own layout and the Header
        // holder.
        if(viewType == VIEW_TYPE_CONTENT) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_media_item, parent, false);

            if(mThumbSize != THUMB_SIZE_SMALL){
                view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            MediaViewHolder mediaViewHolder = new MediaViewHolder(view, getGroupType(), mType, mThumbSize, mSelectMultipleMode, mViewHolderOnAction);
            // Thumbnails share the cache provided by MediaManager.
            mediaViewHolder.imageView.setCacheManager(MediaManager.Cache.getCache());
            vh = mediaViewHolder;
        }else if(viewType == VIEW_TYPE_HEADER){
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_media_header, parent, false);
            vh = new MediaViewHolder.Header(view, mViewHolderOnAction);
        }

        // Returns null for any other view type.
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int _position) {
        final int viewType = getItemViewType(_position);

        if(viewType == VIEW_TYPE_CONTENT) {
            int position = _position;
            final MediaViewHolder mediaViewHolder = (MediaViewHolder)holder;
            // For album types this is the album's cover entry, so the cell shows the cover.
            MediaEntry entry = getPhotoEntry(getPhotoPosition(position));

            mediaViewHolder.onBind(entry);

            if(entry.isVideo()){
                // For album cells this text is overwritten with the entry count below.
                mediaViewHolder.count.setText(DateHelper.INSTANCE.durationHumanReadable(entry.getDuration()));
            }

            boolean checked = false;
            for (final MediaEntry e : mPhotoSelectedEntries) {
                if (e.getMediaId() == entry.getMediaId()) {
                    checked = true;
                    break;
                }
            }
            mediaViewHolder.checkBox.setChecked(checked);

            // Album cells show the number of entries as the count and the bucket name as the
            // title, read from the album list that matches mType.
            if (getGroupType() == GROUP_TYPE_ALBUMS) {
                mediaViewHolder.count.setText(String.valueOf(getAlbumEntry(getPhotoPosition(position)).getPhotos().size()));

                if (mType == TYPE_ALBUMS_VIDEO) {
                    mediaViewHolder.title.setText(mGallery.getVideoAlbumsList().get(getPhotoPosition(position)).getBucketName());
                } else {
                    mediaViewHolder.title.setText(mGallery.getPhotoAlbumsList().get(getPhotoPosition(position)).getBucketName());
                }
            }

            mediaViewHolder.imageView.setPhotoEntry(entry);
            mediaViewHolder.imageView.loadImage();
        }
    }

    public void setCacheEnabled(boolean cacheEnabled){
        mCacheEnabled = cacheEnabled;
    }

    /**
     * Expects a list index with the header already removed. Album types yield the cover entry, and
     * an unknown type yields null.
     */
    public MediaEntry getPhotoEntry(int position) {
        MediaEntry entry = null;

        switch (mType){
            case TYPE_ALL_PHOTOS:
                entry = mGallery.getAllPhotos().getPhotos().get(position);
                break;

            case TYPE_ALL_VIDEOS:
                entry = mGallery.getAllVideos().getPhotos().get(position);
                break;

            case TYPE_ALBUMS_PHOTO:
                entry = getAlbumEntry(position).getCoverPhoto();
                break;

            case TYPE_ALBUMS_VIDEO:
                entry = getAlbumEntry(position).getCoverPhoto();
                break;

            case TYPE_EXACT_ALBUM_VIDEO:
                entry = mGallery.getVideoAlbumsList().get(mAlbumId).getPhotos().get(position);
                break;

            case TYPE_EXACT_ALBUM_PHOTO:
                entry = mGallery.getPhotoAlbumsList().get(mAlbumId).getPhotos().get(position);
                break;
        }


        return entry;
    }

    /**
     * Returns null for any type that is not an album listing.
     */
    public AlbumEntry getAlbumEntry(int position) {
        AlbumEntry entry = null;

        if(mType == TYPE_ALBUMS_PHOTO ){
            entry = mGallery.getPhotoAlbumsList().get(position);
        }else if(mType == TYPE_ALBUMS_VIDEO) {
            entry = mGallery.getVideoAlbumsList().get(position);
        }

        return entry;
    }

    /**
     * Drops the adapter's references. Afterwards getItemCount reports only the header cell, if one
     * is enabled.
     */
    public void onDestroy(){
        mPhotoSelectedEntries = null;
        mGallery = null;
        mOnAction  = null;
        mViewHolderOnAction = null;
    }

    @Override
    public int getItemCount() {
        // The header counts as one cell.
        int size = mEnabledHeaderView ? 1 : 0;

        if(mGallery == null){
            return size;
        }

        switch (mType){
            case TYPE_ALL_PHOTOS:
                size += mGallery.getAllPhotos() == null ? 0 : mGallery.getAllPhotos().getPhotos().size();
                break;

            case TYPE_ALL_VIDEOS:
                size += mGallery.getAllVideos().getPhotos().size();
                break;

            case TYPE_ALBUMS_VIDEO:
                size += mGallery.getVideoAlbumsList().size();
                break;

            case TYPE_ALBUMS_PHOTO:
                size += mGallery.getPhotoAlbumsList().size();
                break;

            case TYPE_EXACT_ALBUM_PHOTO:
                size += mGallery.getPhotoAlbumsList().get(mAlbumId).getPhotos().size();
                break;

            case TYPE_EXACT_ALBUM_VIDEO:
                size += mGallery.getVideoAlbumsList().get(mAlbumId).getPhotos().size();
                break;

            // Unknown types count all photos, as ALL_PHOTOS does.
            default:
                size += mGallery.getAllPhotos().getPhotos().size();
                break;
        }

        return size;
    }

    @Override
    public int getItemViewType(int position) {
        if(mEnabledHeaderView && position == 0){
            return VIEW_TYPE_HEADER;
        }

        return VIEW_TYPE_CONTENT;
    }
}
