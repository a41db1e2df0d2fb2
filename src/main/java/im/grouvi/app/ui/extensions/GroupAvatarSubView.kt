package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.StaticLayout
import android.text.TextUtils
import android.view.View

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.generic.RoundingParams
import com.facebook.imagepipeline.image.ImageInfo

import im.grouvi.app.Theme
import im.grouvi.app.core.Preferences
import im.grouvi.app.entity.GroupChannel

/**
 * Rounded-square group avatar drawn on the parent's canvas; falls back to the group colour with
 * letters when there is no image.
 */
class GroupAvatarSubView(parent: View, context: Context) : ImageSubView(parent, context) {

    private var showLetters = false
    private var lettersTextLayout: StaticLayout? = null
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundRect = RectF(0f, 0f, Theme.GROUP_AVATAR_SIZE.toFloat(), Theme.GROUP_AVATAR_SIZE.toFloat())
    private val cornerRadius = Theme.GROUP_AVATAR_CORNER_RADIUS.toFloat()

    override fun getImageRoundingParams(): RoundingParams {
        return RoundingParams.fromCornersRadius(Theme.GROUP_AVATAR_CORNER_RADIUS.toFloat())
    }

    /**
     * The caller translates the canvas to the avatar's place, so the sub view sits at 0.
     */
    fun bind(lettersText: StaticLayout?, group: GroupChannel) {
        super.bind(0)
        lettersTextLayout = lettersText
        // Also kept for image mode, since onFailure switches to letters without rebinding.
        backgroundPaint.color = group.color
        if (TextUtils.isEmpty(group.avatarThumb) || Preferences.isTextOnlyModeEnabled) {
            showLetters = true
        } else {
            showLetters = false
            controller.setUri(group.avatarThumb)
            holder.controller = controller.build()
        }
        width = Theme.GROUP_AVATAR_SIZE
        height = Theme.GROUP_AVATAR_SIZE
    }

    override fun drawInternal(canvas: Canvas) {
        canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())

        if (showLetters) {
            canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint)
            lettersTextLayout?.let {
                // Centred on the first line, like the user avatar letters.
                canvas.translate(width / 2 - it.getLineWidth(0) / 2, ((height - it.height) / 2).toFloat())
                it.draw(canvas)
            }
        } else {
            holder.topLevelDrawable?.draw(canvas)
        }
        canvas.restore()
    }

    private val controllerListener: ControllerListener<ImageInfo> = object : BaseControllerListener<ImageInfo>() {
        override fun onFailure(id: String?, throwable: Throwable?) {
            showLetters = true
            parent.invalidate()
        }
    }

    /**
     * Must stay below controllerListener, which it reads when initialised.
     */
    private val controller: PipelineDraweeControllerBuilder = Fresco.newDraweeControllerBuilder()
            .setControllerListener(controllerListener)
            .setOldController(holder.controller)

    init {
        holder.topLevelDrawable?.setBounds(0, 0, Theme.GROUP_AVATAR_SIZE, Theme.GROUP_AVATAR_SIZE)
    }
}
