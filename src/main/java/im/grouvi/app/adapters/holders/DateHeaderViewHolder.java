/*
 * Holds the date label of a chat date header row and fills it from a Date using the shared
 * DateHelper short chat format. The TextView is found once in the constructor, and bindView sets
 * it on each bind.
 */
package im.grouvi.app.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import im.grouvi.app.R;
import im.grouvi.app.helpers.DateHelper;

import java.util.Date;

public class DateHeaderViewHolder extends RecyclerView.ViewHolder
{

    private TextView dateTextView;

    public DateHeaderViewHolder(View itemView) {
        super(itemView);
        dateTextView = (TextView) itemView.findViewById(R.id.date);
    }

    /**
     * The text comes from DateHelper.INSTANCE.getFormattedShortDateForChat, so the header shows
     * whatever short format that helper produces for the given date.
     */
    public void bindView(Date date) {
        dateTextView.setText(DateHelper.INSTANCE.getFormattedShortDateForChat(date));
    }

}
