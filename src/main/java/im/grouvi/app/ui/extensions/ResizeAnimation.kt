/*
 * Animates a view's layout width and height between two sizes while the TranslateAnimation
 * superclass moves it by the offsets in Params. When opening, the size goes from start to end.
 * When closing, the same path runs backwards from end to start, and alpha optionally fades from 1
 * to 0.
 */
package im.grouvi.app.ui.extensions

import android.view.View
import android.view.animation.Transformation
import android.view.animation.TranslateAnimation

class ResizeAnimation(
    private val view: View,
    params: Params,
    private val opening: Boolean
) : TranslateAnimation(params.fromDx.toFloat(), params.toDx.toFloat(), params.fromDy.toFloat(), params.toDy.toFloat()) {

    class Params(
        var startHeight: Int, var startWidth: Int, var endHeight: Int, var endWidth: Int,
        var fromDx: Int, var toDx: Int, var fromDy: Int, var toDy: Int
    ) {
        var bgAlpha: Float = 0.toFloat()
        var fadeOut: Boolean = false

        /**
         * This swaps the from and to offsets on both axes, so the same Params can drive the
         * movement in the other direction.
         */
        fun swapTranslations() {
            var t = fromDy
            fromDy = toDy;
            toDy = t;
            t = fromDx;
            fromDx = toDx;
            toDx = t;
        }
    }

    private val origHeight: Int
    private val origWidth: Int
    private val targetWidth: Int
    private val targetHeight: Int
    private val fadeOut: Boolean

    init {
        origHeight = params.startHeight
        origWidth = params.startWidth
        targetHeight = params.endHeight
        targetWidth = params.endWidth
        fadeOut = params.fadeOut
        // Alpha is reset so a view faded by an earlier closing run starts fully visible.
        this.view.alpha = 1.0f
    }

    protected override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val viewHeight: Int
        val viewWidth: Int
        val listCurrentHeight = origHeight
        val listCurrentWidth = origWidth
        // These are deltas. For a start of 100 and an end of 300 at time 0.25, opening gives 100 +
        // 200 × 0.25 = 150, and closing uses 0.75 to give 250.
        val listTargetHeight = targetHeight - origHeight
        val listTargetWidth = targetWidth - origWidth
        if (opening) {
            viewHeight = listCurrentHeight + (listTargetHeight * interpolatedTime).toInt()
            viewWidth = listCurrentWidth + (listTargetWidth * interpolatedTime).toInt()
        } else {
            val reversedTime = 1 - interpolatedTime
            viewHeight = listCurrentHeight + (listTargetHeight * reversedTime).toInt()
            viewWidth = listCurrentWidth + (listTargetWidth * reversedTime).toInt()
            if (fadeOut)
                // The alpha tracks the reversed time, reaching 0 when the closing run ends.
                view.alpha = reversedTime
        }
        view.layoutParams.height = viewHeight
        view.layoutParams.width = viewWidth
        // The layout params are changed in place each frame, and requestLayout makes the new size
        // take effect.
        view.requestLayout()

        super.applyTransformation(interpolatedTime, t)
    }

    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
        super.initialize(width, height, parentWidth, parentHeight)
    }

    /**
     * Returning true tells the framework that this animation changes the view's bounds.
     */
    override fun willChangeBounds(): Boolean {
        return true
    }
}
