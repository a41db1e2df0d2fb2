/*
 * Frame that inflates a layout holding a LinkifyTextView and passes text and a link listener to
 * it.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import im.grouvi.app.R

class DescriptionTextView : FrameLayout {
    private var descriptionText: LinkifyTextView? = null

    constructor(context: Context) : super(context) {
        initializeViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initializeViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initializeViews()
    }

    private fun initializeViews() {
        inflate(context, R.layout.view_description_text, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Runs only when this view comes from XML. When it is built in code, the lookup happens on
        // attach, and setters called before that do nothing.
        descriptionText = findViewById(R.id.text_view) as LinkifyTextView
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        descriptionText = findViewById(R.id.text_view) as LinkifyTextView
    }

    override fun onDetachedFromWindow() {
        // After detach the reference is gone until the view is reattached, so the setters below do
        // nothing in between.
        descriptionText = null
        super.onDetachedFromWindow()
    }

    fun setListener(listener: LinkifyTextView.Listener?) {
        descriptionText?.setListener(listener)
    }

    fun setDescription(text: String) {
        setDescription(SpannableString(text))
    }

    fun setDescription(text: Spanned?) {
        descriptionText?.text = text
        // Null or empty text hides the child entirely, so it takes no space.
        descriptionText?.visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
    }
}
