package im.grouvi.app.ui.extensions.fresco.zoomable

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator

/**
 * Zoomable controller that can also animate the transform to a zoom around a point. A new touch
 * stops a running animation where it is.
 */
class AnimatedZoomableController(context: Context) : DefaultZoomableController(context) {

    private val animator = ValueAnimator.ofFloat(0f, 1f).apply { interpolator = DecelerateInterpolator() }
    private val startValues = FloatArray(9)
    private val endValues = FloatArray(9)
    private val currentValues = FloatArray(9)
    private val targetTransform = Matrix()

    /**
     * Zooms to scale so that imagePoint (fractions of the image, see mapViewToImage) ends at
     * viewPoint, limited by limitFlags, over durationMs; onAnimationComplete runs at the end.
     */
    fun zoomToPoint(scale: Float, imagePoint: PointF, viewPoint: PointF, limitFlags: Int, durationMs: Long, onAnimationComplete: Runnable?) {
        calculateZoomToPointTransform(targetTransform, scale, imagePoint, viewPoint, limitFlags)
        animator.cancel()
        animator.removeAllUpdateListeners()
        animator.removeAllListeners()
        if (durationMs <= 0) {
            transform.set(targetTransform)
            notifyTransformChanged()
            onAnimationComplete?.run()
            return
        }
        transform.getValues(startValues)
        targetTransform.getValues(endValues)
        animator.duration = durationMs
        animator.addUpdateListener {
            val fraction = it.animatedValue as Float
            for (i in 0 until 9) {
                currentValues[i] = startValues[i] + (endValues[i] - startValues[i]) * fraction
            }
            transform.setValues(currentValues)
            notifyTransformChanged()
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                onAnimationComplete?.run()
            }
        })
        animator.start()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN && animator.isRunning) {
            animator.cancel()
        }
        return super.onTouchEvent(event)
    }
}
