/*
 * Draws a round user avatar at a position inside a parent view. It shows either a Fresco-loaded
 * image in the inherited holder or a colored circle with a centered letters layout, and a shadow
 * drawable is drawn on top in both cases. bind picks letters when the user has no thumbnail or
 * text-only mode is on, and otherwise starts loading the thumbnail. A failed load switches to
 * letters and invalidates the parent. Taps count only inside the avatar's square.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.StaticLayout
import android.text.TextUtils
import android.view.View

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.generic.RoundingParams
import com.facebook.imagepipeline.image.ImageInfo

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.core.Preferences
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.ColorHelper

class UserAvatarSubView(parent: View, context: Context) : ImageSubView(parent, context) {

    private var showLetters = false
    private var lettersTextLayout: StaticLayout? = null
    private var backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * One dp in pixels, used to inset both the circle and the image by the same amount.
     */
    private val _1_DP = Theme.ONE_DP_INT
    private val shadow: Drawable? = App.d(R.drawable.avatar_depth)

    override fun getImageRoundingParams(): RoundingParams {
        return RoundingParams.asCircle()
    }

    private var user: User? = null

    fun bind(lettersText: StaticLayout?, user: User?, y: Int) {
        super.bind(y)
        this.user = user
        lettersTextLayout = lettersText
        if (TextUtils.isEmpty(user?.avatarThumb) || Preferences.isTextOnlyModeEnabled) {
            showLetters = true
            // A null user, or one without a color, gets the unregistered-user color.
            backgroundPaint.color = user?.color ?: ColorHelper.unregisteredUserColor
        } else {
            showLetters = false
            // Reached only with a user that has a non-empty thumbnail. Each bind builds a new
            // controller from the shared builder.
            controller.setUri(user?.avatarThumb ?: "")
            holder.controller = controller.build()
        }
        width = Theme.USER_AVATAR_SIZE
        height = Theme.USER_AVATAR_SIZE
    }

    fun unbind() {
        user = null
    }

    override fun drawInternal(canvas: Canvas) {
        canvas.save()

        canvas.translate(x.toFloat(), y.toFloat())

        if (showLetters) {
            // Centre (w/2, h/2 − 1dp), radius (w − 2dp)/2. With size 120 and 1dp = 3 this gives
            // centre (60, 57) and radius 57, the same area as the image bounds set in init.
            canvas.drawCircle((width / 2).toFloat(), (height / 2 - _1_DP).toFloat(), ((width - _1_DP * 2) / 2).toFloat(), backgroundPaint)
            shadow?.draw(canvas)
            if (lettersTextLayout != null) {
                canvas.translate((width / 2 - lettersTextLayout!!.getLineWidth(0) / 2).toFloat(), (height / 2 - lettersTextLayout!!.height / 2).toFloat())
                lettersTextLayout!!.draw(canvas)
            }
        } else {
            holder.topLevelDrawable?.draw(canvas)
            shadow?.draw(canvas)
        }
        canvas.restore()
    }

    override fun checkClickedInternal(x: Float, y: Float): Boolean {
        // Strict comparisons, so taps exactly on an edge do not count.
        return x > this.x && x < this.x + width && y > this.y && y < this.y + height
    }

    private val controllerListener: ControllerListener<ImageInfo> = object : BaseControllerListener<ImageInfo>() {
        override fun onFailure(id: String?, throwable: Throwable?) {
            showLetters = true
            parent.invalidate()
        }
    }

    /**
     * Kotlin runs property initializers in order, so controllerListener must stay above this line
     * or a null listener would be passed.
     */
    private val controller: PipelineDraweeControllerBuilder = Fresco.newDraweeControllerBuilder()
            .setControllerListener(controllerListener)
            .setOldController(holder.controller)

    init {
        // Insets the image by 1dp on each side and 2dp at the bottom, so it matches the letters
        // circle drawn in drawInternal.
        holder.topLevelDrawable?.setBounds(_1_DP, 0, Theme.USER_AVATAR_SIZE - _1_DP, Theme.USER_AVATAR_SIZE - _1_DP * 2)
        shadow?.setBounds(0, 0, Theme.USER_AVATAR_SIZE, Theme.USER_AVATAR_SIZE)
    }

}
