/*
 * Shows one Giphy image in a GifImageView and reports taps on the whole row to a Listener as the
 * adapter position. The listener is stored and the row's click handler is set once in the
 * constructor, while bindView can be called repeatedly as rows are recycled.
 */
package im.grouvi.app.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import im.grouvi.app.R;
import im.grouvi.app.entity.GiphyImage;
import im.grouvi.app.ui.extensions.GifImageView;

public class GifItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{

    private Listener listener;
    private GifImageView gifImageView;

    /**
     * The listener is called without a null check in onClick, so a non-null one is required if the
     * row can be clicked.
     */
    public GifItemViewHolder(View itemView, Listener listener) {
        super(itemView);
        this.listener = listener;
        itemView.setOnClickListener(this);
        gifImageView = (GifImageView) itemView.findViewById(R.id.gif_image_view);
    }

    public void bindView(GiphyImage image) {
        gifImageView.load(image);
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder is not bound to
        // a valid position, so the listener may receive -1.
        listener.onGifClick(getAdapterPosition());
    }

    public interface Listener
    {
        void onGifClick(int gifPosition);
    }

    public static int getLayoutResourceId()
    {
        return R.layout.gif_search_element;
    }

}
