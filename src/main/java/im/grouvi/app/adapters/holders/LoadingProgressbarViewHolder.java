/*
 * Row holder holding a loading progress bar, whose layout id is exposed as a public constant and a
 * static getter. bind toggles the bar between VISIBLE and GONE. The bar's id is looked up through
 * the kg.jia R class.
 */
package im.grouvi.app.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import kg.jia.R;

public class LoadingProgressbarViewHolder extends RecyclerView.ViewHolder
{

    public static final int layoutResourceId = im.grouvi.app.R.layout.group_info_loading_element;

    private View progressBar;

    public LoadingProgressbarViewHolder(View itemView) {
        super(itemView);
        progressBar = itemView.findViewById(R.id.progress_bar);
    }

    public void bind(boolean isVisible) {
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public static int getLayoutResourceId() {
        return layoutResourceId;
    }

}
