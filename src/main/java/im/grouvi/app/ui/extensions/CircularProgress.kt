/*
 * Draws an animated circular progress arc for downloading, uploading or converting media. Jumps in
 * reported progress are eased over 300 ms with a decelerate curve. The owner calls setBounds with
 * a centre point, then a set*Progress method on each update. Each draw paints the arc, advances
 * the animation and asks the Invalidater to redraw the arc's square until the shown value reaches
 * exactly 1. The interpolator and paint live in the companion, are created by the first instance
 * and are shared by all of them.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.animation.DecelerateInterpolator
import im.grouvi.app.Theme
import im.grouvi.app.helpers.LayoutHelper

class CircularProgress(private val invalidater: Invalidater) {

    interface Invalidater {
        fun invalidate(left: Int, top: Int, right: Int, bottom: Int)
    }

    enum class Mode {
        DOWNLOADING, UPLOADING, CONVERTING
    }

    /**
     * currentProgress is the target, animatedProgressValue is what is drawn, and
     * animationProgressStart is where the current easing began.
     */
    private var currentProgress: Float = 0.toFloat()

    private var animatedProgressValue: Float = 0.toFloat()
    private var animationProgressStart: Float = 0.toFloat()
    private var radius: Int = 0

    private val progressRectangle = RectF()
    private val circleRectangle = RectF()

    private var lastUpdateTime: Long = 0
    /**
     * Milliseconds spent in the current easing step. It is reset to 0 by each new progress value
     * and by each finished step.
     */
    private var currentProgressTime: Long = 0
    private var mode: Mode = Mode.DOWNLOADING

    companion object {

        private var decelerateInterpolator: DecelerateInterpolator? = null
        private var progressPaint: Paint? = null
    }

    init {
        if (decelerateInterpolator == null) {
            decelerateInterpolator = DecelerateInterpolator()
            progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            progressPaint!!.style = Paint.Style.STROKE
            progressPaint!!.strokeCap = Paint.Cap.ROUND
            // The paint is shared, so draw sets its colour on every call instead of relying on
            // this setup.
            progressPaint!!.strokeWidth = Theme.PROGRESS_BAR_WIDTH.toFloat()
        }
    }

    fun setMode(mode: Mode): Unit {
        this.mode = mode
    }

    fun setUploadingProgress(value: Float): Unit {
        mode = Mode.UPLOADING
        setProgress(value)
    }

    fun setDownloadingProgress(value: Float): Unit {
        mode = Mode.DOWNLOADING
        setProgress(value)
    }

    fun setConvertingProgress(value: Float): Unit {
        mode = Mode.CONVERTING
        setProgress(value)
    }

    /**
     * left and top are the centre: with size 20, centre (100,100) gives the square
     * (80,80,120,120). The clock is reset so the first frame's delta stays small.
     */
    fun setBounds(left: Int, top: Int): Unit {
        radius = Theme.RADIUS_MEDIA_BUTTON

        val size = Theme.PROGRESS_RADIUS_MEDIA_BUTTON
        progressRectangle.set((left - size).toFloat(), (top - size).toFloat(), (left + size).toFloat(), (top + size).toFloat())
        lastUpdateTime = System.currentTimeMillis()
        circleRectangle.set(progressRectangle.left, progressRectangle.top, progressRectangle.right, progressRectangle.bottom)
    }

    private fun setProgress(progress: Float): Unit {
        // A lower value snaps at once: shown 0.6 and new 0.2 draws 0.2 next. Higher values ease
        // from whatever is shown now.
        if (animatedProgressValue > progress) {
            animatedProgressValue = progress
        }
        animationProgressStart = animatedProgressValue
        currentProgress = progress
        currentProgressTime = 0
        invalidateParent()
    }

    private fun invalidateParent() {
        invalidater.invalidate(progressRectangle.left.toInt(), progressRectangle.top.toInt(), progressRectangle.right.toInt(), progressRectangle.bottom.toInt())
    }

    fun draw(canvas: Canvas): Unit {

        // Only downloading draws the filled button circle and the cancel icon under the arc.
        if (mode == Mode.DOWNLOADING) {
            val centerX = progressRectangle.centerX().toInt()
            val centerY = progressRectangle.centerY().toInt()
            canvas.drawCircle(centerX.toFloat(), centerY.toFloat(), radius.toFloat(), Theme.mediaButtonPaint)
            val cancelDownloadIcon: Drawable? = Theme.CANCEL_DOWNLOAD_ICON
            cancelDownloadIcon?.let { LayoutHelper.setDrawableBoundsCenter(it, centerX, centerY) }
            cancelDownloadIcon?.draw(canvas)
        }
        progressPaint!!.color = if (mode == Mode.CONVERTING) Theme.COLOR_PROGRESS_SECONDARY else Theme.COLOR_PROGRESS
        // The sweep starts at 0° and is at least 4°, so zero progress still shows a dot. 0.25
        // sweeps 90°.
        canvas.drawArc(circleRectangle, 0.0f, Math.max(4.0f, animatedProgressValue * (360 * 1)), false, progressPaint!!)
        updateAnimation()
    }

    private fun updateAnimation(): Unit {
        val currentTime = System.currentTimeMillis()
        val dt = currentTime - lastUpdateTime
        lastUpdateTime = currentTime
        // Once the shown value is exactly 1.0f, no more redraws are requested.
        if (animatedProgressValue != 1.0f) {
            val progressDiff = currentProgress - animationProgressStart
            if (progressDiff > 0) {
                currentProgressTime += dt
                if (currentProgressTime >= 300) {
                    animationProgressStart = currentProgress
                    animatedProgressValue = animationProgressStart
                    currentProgressTime = 0
                } else {
                    // From 0.2 to 0.6, after 150 ms the default curve 1-(1-t)^2 gives 0.75, so 0.2
                    // + 0.4·0.75 = 0.5.
                    animatedProgressValue = animationProgressStart + progressDiff * decelerateInterpolator!!.getInterpolation(currentProgressTime.toFloat() / 300.0f)
                }
            }
            // Redraws are requested each frame while below 1, even when there is nothing left to
            // ease.
            invalidateParent()
        }
    }

}
