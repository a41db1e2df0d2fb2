package im.grouvi.app.ui.extensions.fresco.zoomable

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector

/**
 * Holds the transform a zoomable image is drawn with. Pinching scales around the fingers' focus
 * and dragging moves the image, kept between the scale limits and so that a zoomed image always
 * covers the view (a smaller one stays centred). Touches are ignored until enabled.
 */
open class DefaultZoomableController(context: Context) : ScaleGestureDetector.OnScaleGestureListener {

    companion object {
        const val LIMIT_TRANSLATION_X = 1
        const val LIMIT_TRANSLATION_Y = 2
        const val LIMIT_SCALE = 4
    }

    var isEnabled = false
    var minScaleFactor = 1f
    var maxScaleFactor = 2f
    /**
     * Called after every change of the transform, e.g. to redraw the view.
     */
    var onTransformChanged: (() -> Unit)? = null

    val transform = Matrix()
    private val imageBounds = RectF()
    private val viewBounds = RectF()
    private val scaleDetector = ScaleGestureDetector(context, this).apply {
        // A double tap is handled by the view's tap listener, not as the start of a quick scale.
        isQuickScaleEnabled = false
    }
    private var lastFocusX = 0f
    private var lastFocusY = 0f
    private val values = FloatArray(9)
    private val tempRect = RectF()
    private val tempMatrix = Matrix()

    val scaleFactor: Float
        get() {
            transform.getValues(values)
            return values[Matrix.MSCALE_X]
        }

    /**
     * At the minimum scale the image is centred, so it is shown as when unzoomed. A small
     * tolerance absorbs rounding left by animations.
     */
    val isIdentity: Boolean
        get() = scaleFactor <= minScaleFactor + 0.001f

    /**
     * Bounds of the image as drawn without zoom, in view coordinates.
     */
    fun setImageBounds(bounds: RectF) {
        imageBounds.set(bounds)
    }

    fun setViewBounds(bounds: RectF) {
        viewBounds.set(bounds)
    }

    open fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        scaleDetector.onTouchEvent(event)

        // The pan follows the centre of the pointers that stay down.
        val skipIndex = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        var sumX = 0f
        var sumY = 0f
        var count = 0
        for (i in 0 until event.pointerCount) {
            if (i != skipIndex) {
                sumX += event.getX(i)
                sumY += event.getY(i)
                count++
            }
        }
        if (count == 0) return true
        val focusX = sumX / count
        val focusY = sumY / count
        if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            transform.postTranslate(focusX - lastFocusX, focusY - lastFocusY)
            limit(transform, LIMIT_TRANSLATION_X or LIMIT_TRANSLATION_Y)
            notifyTransformChanged()
        }
        lastFocusX = focusX
        lastFocusY = focusY
        return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val scale = scaleFactor
        val target = (scale * detector.scaleFactor).coerceIn(minScaleFactor, maxScaleFactor)
        transform.postScale(target / scale, target / scale, detector.focusX, detector.focusY)
        limit(transform, LIMIT_TRANSLATION_X or LIMIT_TRANSLATION_Y)
        notifyTransformChanged()
        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean = true

    override fun onScaleEnd(detector: ScaleGestureDetector) {}

    /**
     * Maps a view point to the image, as fractions of the image's width and height.
     */
    fun mapViewToImage(viewPoint: PointF): PointF {
        val points = floatArrayOf(viewPoint.x, viewPoint.y)
        transform.invert(tempMatrix)
        tempMatrix.mapPoints(points)
        return PointF((points[0] - imageBounds.left) / imageBounds.width(),
                (points[1] - imageBounds.top) / imageBounds.height())
    }

    /**
     * Writes to out the transform that shows imagePoint (fractions of the image) at viewPoint with
     * the given scale, then applies the limits named by limitFlags.
     */
    protected fun calculateZoomToPointTransform(out: Matrix, scale: Float, imagePoint: PointF, viewPoint: PointF, limitFlags: Int) {
        val imageX = imageBounds.left + imagePoint.x * imageBounds.width()
        val imageY = imageBounds.top + imagePoint.y * imageBounds.height()
        out.setScale(scale, scale)
        out.postTranslate(viewPoint.x - imageX * scale, viewPoint.y - imageY * scale)
        limit(out, limitFlags)
    }

    protected fun notifyTransformChanged() {
        onTransformChanged?.invoke()
    }

    private fun limit(matrix: Matrix, flags: Int) {
        if (flags and LIMIT_SCALE != 0) {
            matrix.getValues(values)
            val scale = values[Matrix.MSCALE_X]
            val target = scale.coerceIn(minScaleFactor, maxScaleFactor)
            if (target != scale) {
                matrix.postScale(target / scale, target / scale, viewBounds.centerX(), viewBounds.centerY())
            }
        }
        tempRect.set(imageBounds)
        matrix.mapRect(tempRect)
        val dx = if (flags and LIMIT_TRANSLATION_X != 0) limitOffset(tempRect.left, tempRect.right, viewBounds.left, viewBounds.right) else 0f
        val dy = if (flags and LIMIT_TRANSLATION_Y != 0) limitOffset(tempRect.top, tempRect.bottom, viewBounds.top, viewBounds.bottom) else 0f
        matrix.postTranslate(dx, dy)
    }

    /**
     * The shift that centres a span shorter than the limits, or else closes any gap at its ends.
     */
    private fun limitOffset(start: Float, end: Float, limitStart: Float, limitEnd: Float): Float = when {
        end - start < limitEnd - limitStart -> (limitStart + limitEnd - start - end) / 2
        start > limitStart -> limitStart - start
        end < limitEnd -> limitEnd - end
        else -> 0f
    }
}
