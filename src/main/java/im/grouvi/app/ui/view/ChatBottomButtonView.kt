/*
 * Shows one bottom action in the chat, driven entirely by the data property. Null hides the whole
 * view; otherwise either the button or a progress indicator is shown.
 */
package im.grouvi.app.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import im.grouvi.app.R
import im.grouvi.app.viewmodels.BottomButtonData
import im.grouvi.app.viewmodels.GroupChatViewModel

class ChatBottomButtonView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private val button: Button
    private val progressView: View

    init {
        inflate(context, R.layout.view_chat_bottom_button, this)

        button = findViewById(R.id.button)
        progressView = findViewById(R.id.progress_view)
    }

    var viewModel: GroupChatViewModel? = null

    var data: BottomButtonData? = null
        set(value) {
            field = value
            // A null title shows the progress view in place of the button. A title with no onClick
            // shows a disabled button. With both set, the button is enabled and runs onClick on
            // tap.
            if (value != null) {
                visibility = View.VISIBLE
                button.visibility = if (value.title == null) View.GONE else View.VISIBLE
                button.isEnabled = value.onClick != null
                progressView.visibility = if (value.title == null) View.VISIBLE else View.GONE

                value.title?.let { button.setText(it) }

                value.onClick?.let { onClick ->
                    button.setOnClickListener { onClick() }
                }
            } else {
                visibility = View.GONE
            }
        }
}
