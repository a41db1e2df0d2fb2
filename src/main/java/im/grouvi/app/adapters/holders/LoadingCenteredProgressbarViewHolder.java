/*
 * Row holder containing a progress bar centred in its parent; bind shows or hides that bar. The
 * view id is read from the kg.jia R class, while the layout id is qualified with im.grouvi.app.R.
 */
package im.grouvi.app.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import kg.jia.R;

public class LoadingCenteredProgressbarViewHolder extends RecyclerView.ViewHolder
{

    private View progressBar;

    public LoadingCenteredProgressbarViewHolder(View itemView) {
        super(itemView);
        progressBar = itemView.findViewById(R.id.progress_bar);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden bar takes up no space in the row.
     */
    public void bind(boolean isVisible) {
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public static int getLayoutResourceId() {
        return im.grouvi.app.R.layout.centered_by_parent_loading_element;
    }

}
