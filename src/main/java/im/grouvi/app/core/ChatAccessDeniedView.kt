/*
 * Shows a scrollable access-denied message made of an optional title and an optional description.
 * The layout is inflated into this ScrollView once, and callers fill it through bind.
 */
package im.grouvi.app.core

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.ui.extensions.DescriptionTextView

class ChatAccessDeniedView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
): ScrollView(context, attrs, defStyleAttr) {

    private val titleTextView: TextView
    private val descriptionTextView: DescriptionTextView

    init {
        // Inflation must come before the lookups, or findViewById would find no child views.
        inflate(context, R.layout.view_chat_access_denied, this)
        titleTextView = findViewById(R.id.title) as TextView
        descriptionTextView = findViewById(R.id.description_text_view) as DescriptionTextView
    }

    fun bind(
            title: String?,
            description: String?
    ) {
        titleTextView.text = title
        titleTextView.visibility = if (title != null) View.VISIBLE else View.GONE

        // A null description keeps the old text in place, but the line below hides the view.
        description?.let {
            descriptionTextView.setDescription(it)
        }

        descriptionTextView.visibility = if (description != null) View.VISIBLE else View.GONE
    }
}
