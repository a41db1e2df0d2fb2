/*
 * A small frame that inflates a badge layout and shows a profile badge's icon. Every constructor
 * inflates the layout and finds the image view, so setBadge can be called right after
 * construction. setBadge loads the badge's icon resource through the application context.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.ProfileBadge

class ProfileBadgeView : FrameLayout {

    private var imageView: ImageView? = null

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
        inflate(context, R.layout.view_profile_badge, this)

        imageView = findViewById<ImageView>(R.id.badge_icon)
    }

    fun setBadge(badge: ProfileBadge) {
        // badge.icon is used as a drawable resource id, and the loaded drawable replaces whatever
        // icon was shown before.
        imageView!!.setImageDrawable(ContextCompat.getDrawable(App.context, badge.icon))
    }
}
