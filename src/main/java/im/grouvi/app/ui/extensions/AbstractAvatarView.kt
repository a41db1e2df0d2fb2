/*
 * Hosts an avatar image view inflated from view_avatar. Each constructor inflates the layout into
 * this FrameLayout, onFinishInflate looks up the drawee, and subclasses call loadImage with their
 * own roundingParams. loadImage depends on avatarDraweeView having been set first.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.facebook.drawee.generic.RoundingParams
import im.grouvi.app.R
import im.grouvi.app.ui.extensions.fresco.ControlledSimpleDrawee

abstract class AbstractAvatarView : FrameLayout {
    lateinit var avatarDraweeView: ControlledSimpleDrawee

    /**
     * Chooses 150f over 30f as the last bindMedia argument.
     */
    protected var isLarge: Boolean = false

    constructor(context: Context) : super(context) {
        initializeViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initializeViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initializeViews()
    }

    /**
     * Inflates the avatar layout into this view
     */
    private fun initializeViews() {
        inflate(context, R.layout.view_avatar, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // avatarDraweeView is lateinit, so calling loadImage before this point throws.
        avatarDraweeView = findViewById(R.id.avatar_holder) as ControlledSimpleDrawee
    }

    protected fun loadImage(avatarPath: String? = null) {
        avatarDraweeView.bindMedia(null, avatarPath, false, null, false, false, roundingParams, 300, if (isLarge) 150f else 30f)
    }

    abstract val roundingParams: RoundingParams?
}
