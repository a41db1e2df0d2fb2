/*
 * RecyclerView holder for a gallery date header whose whole item view is the label, with a static
 * accessor for the layout resource adapters should inflate.
 */
package im.grouvi.app.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import im.grouvi.app.R;

public class GalleryDateHeaderViewHolder extends RecyclerView.ViewHolder
{

    private TextView date;

    public GalleryDateHeaderViewHolder(View itemView) {
        super(itemView);
        // The root view itself is cast, so the inflated layout's root must be a TextView or this
        // throws ClassCastException.
        date = (TextView) itemView;
    }

    public void bindView(int pos) {

    }

    public static int getLayoutResourceId() {
        return R.layout.view_holder_gallery_date_header;
    }

}
