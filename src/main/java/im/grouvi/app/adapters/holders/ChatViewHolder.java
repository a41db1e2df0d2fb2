/*
 * Base RecyclerView holder that only wraps a chat item's root view and adds no binding logic.
 */
package im.grouvi.app.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ChatViewHolder extends RecyclerView.ViewHolder
{

    public ChatViewHolder(View itemView) {
        super(itemView);
    }

}
