/*
 * Gallery picker cell showing a thumbnail, with an optional title, checkbox and info overlay, plus
 * a nested Header holder for the picker's header button. The constructor fixes the cell's look
 * from its group type, item type, thumbnail size and selection flag, and onBind adjusts the
 * video-related parts for each entry. Clicks and checkbox changes are forwarded to one OnAction
 * listener with the adapter position, and that listener decides whether a selection is kept.
 */
package im.grouvi.app.adapters.holders;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import im.grouvi.app.R;
import im.grouvi.app.entity.MediaEntry;
import im.grouvi.app.ui.extensions.GalleryImageView;

public class MediaViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * onSelectPhoto returns whether the requested selection is accepted; returning false for a
     * check makes the holder uncheck the box again.
     */
    public interface OnAction {
        boolean onSelectPhoto(int position, boolean selected);
        void onClickEntry(View v, int position);
        void onClickHeader();
    }

    /**
     * Holder for the picker header row; only the picker_header_button view is clickable, and it
     * calls onClickHeader.
     */
    public static class Header extends RecyclerView.ViewHolder implements View.OnClickListener{
        private OnAction mOnAction;
        public Header(View itemView, OnAction onAction) {
            super(itemView);
            mOnAction = onAction;
            View view = itemView.findViewById(R.id.picker_header_button);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mOnAction.onClickHeader();
        }
    }

    public GalleryImageView imageView;
    public TextView title;
    public CheckBox checkBox;
    public TextView count;
    public View info;

    private int mType;
    private int mGroupType;

    private OnAction mOnAction;

    /**
     * thumb picks one of three dimension pairs (0 small, 1 medium, 2 large); any other value keeps
     * the size given by the layout.
     */
    public MediaViewHolder(View itemView, int groupType, int type, int thumb, boolean singleSelect, OnAction onAction) {
        super(itemView);
        mGroupType=groupType;
        mType = type;

        imageView = (GalleryImageView) itemView.findViewById(R.id.media_image);

        if (thumb==0)
            setThumbSize(R.dimen.thumb_small_width, R.dimen.thumb_small_height);
        else if (thumb==1)
            setThumbSize(R.dimen.thumb_medium_width, R.dimen.thumb_medium_height);
        else if (thumb==2)
            setThumbSize(R.dimen.thumb_large_width, R.dimen.thumb_large_height);

        title = (TextView) itemView.findViewById(R.id.media_title);
        checkBox = (CheckBox) itemView.findViewById(R.id.media_checkbox);
        count = (TextView) itemView.findViewById(R.id.media_count);
        info = itemView.findViewById(R.id.media_info);

        // Types 2 and 3 show a title; the other known types are selectable via a checkbox
        if(mType == 3 || mType == 2){
            title.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }else if(mType == 4 || mType == 5){
            title.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(this);
            itemView.setOnClickListener(this);
        }else if(mType == 0 || mType == 1){
            title.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(this);
            itemView.setOnClickListener(this);
        }

        // This runs after the type branches, so when singleSelect is false the checkbox is hidden
        // whatever the type, although its change listener stays attached. Types outside 0–5
        // register no listeners at all.
        if(!singleSelect)
            checkBox.setVisibility(View.GONE);

        // Group type 0 starts with the info view visible; onBind then never hides it for that
        // group type.
        if (mGroupType==0)
            info.setVisibility(View.VISIBLE);
        else
            info.setVisibility(View.GONE);

        mOnAction = onAction;
    }

    /**
     * Resource dimensions are converted to pixels by getDimension and truncated to int;
     * requestLayout is needed because changing LayoutParams fields in place does not trigger a new
     * layout.
     */
    protected void setThumbSize(int w, int h){
        Context context = itemView.getContext();
        Resources r = context.getResources();

        imageView.getLayoutParams().width = (int) r.getDimension(w);
        imageView.getLayoutParams().height = (int) r.getDimension(h);
        imageView.requestLayout();
    }

    /**
     * Compound drawables on the count label are removed unless the group type is 2 and the entry
     * is a video, so only that case keeps the layout's drawable.
     */
    public void onBind(MediaEntry entry) {
        if (mGroupType!=2 || !entry.isVideo())
            count.setCompoundDrawables(null,null,null,null);
        // Info is shown for videos; outside group type 0 it is hidden for non-video entries.
        if (entry.isVideo())
            info.setVisibility(View.VISIBLE);
        else if (mGroupType!=0)
            info.setVisibility(View.GONE);
    }

    /**
     * The position may be RecyclerView.NO_POSITION (-1) if the holder is not bound at the moment
     * of the click.
     */
    public void onClick(View v) {
        if (mOnAction!=null)
            mOnAction.onClickEntry(v, getAdapterPosition());
    }

    /**
     * Unchecking a rejected box fires this listener again with isChecked false, so onSelectPhoto
     * is then called with (position, false); a rejected uncheck is left as is.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mOnAction!=null)
            if(!mOnAction.onSelectPhoto(getAdapterPosition(), isChecked))
                if(isChecked)
                    buttonView.setChecked(false);
    }
}
