/*
 * Shows a Fresco image that can be pinched and dragged, drawing it through the controller's
 * transform. The controller needs the image's unzoomed bounds and the view's bounds, so both are
 * refreshed after each layout and whenever a final image is set. Each touch goes to the tap
 * detector first, then to the controller, and falls back to the default handling only while zoom
 * is disabled.
 */
package im.grouvi.app.ui.extensions.fresco.zoomable

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent

import com.facebook.drawee.backends.pipeline.PipelineDraweeController
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyInflater
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.DraweeView
import com.facebook.imagepipeline.image.ImageInfo

/**
 * DraweeView that draws its image through the transform of an AnimatedZoomableController. Zoom
 * stays off until enableZoom(); taps go to the listener given to setTapListener.
 */
class ZoomableDraweeView : DraweeView<GenericDraweeHierarchy> {

    val zoomableController: DefaultZoomableController = AnimatedZoomableController(context)

    private var allowTouchInterceptionWhileZoomed = true
    private var tapDetector: GestureDetector? = null
    private val imageBounds = RectF()
    private val viewBounds = RectF()

    /**
     * The image's drawn bounds are only known once the final image is set.
     */
    private val controllerListener = object : BaseControllerListener<ImageInfo>() {
        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
            updateZoomableControllerBounds()
        }
    }

    constructor(context: Context) : super(context) {
        setUp(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setUp(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setUp(attrs)
    }

    /**
     * Starts with the hierarchy the layout's fresco attributes describe, so the hierarchy is never
     * missing before one is set.
     */
    private fun setUp(attrs: AttributeSet?) {
        hierarchy = GenericDraweeHierarchyInflater.inflateHierarchy(context, attrs)
        // Each transform change only invalidates, and onDraw applies the new transform on the next
        // frame.
        zoomableController.onTransformChanged = { invalidate() }
    }

    fun enableZoom() {
        zoomableController.isEnabled = true
    }

    /**
     * With false, a zoomed image keeps its touches from the parents, e.g. a pager.
     */
    fun setAllowTouchInterceptionWhileZoomed(allow: Boolean) {
        allowTouchInterceptionWhileZoomed = allow
    }

    fun setTapListener(listener: GestureDetector.SimpleOnGestureListener) {
        tapDetector = GestureDetector(context, listener)
    }

    /**
     * Reads the outgoing controller before super replaces it, so the bounds listener moves to the
     * new controller and leaves the old one.
     */
    override fun setController(draweeController: DraweeController?) {
        (controller as? PipelineDraweeController)?.removeControllerListener(controllerListener)
        (draweeController as? PipelineDraweeController)?.addControllerListener(controllerListener)
        super.setController(draweeController)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateZoomableControllerBounds()
    }

    override fun onDraw(canvas: Canvas) {
        // Restoring to this count undoes the concat, so drawing after this view's content is not
        // zoomed.
        val saveCount = canvas.save()
        canvas.concat(zoomableController.transform)
        super.onDraw(canvas)
        canvas.restoreToCount(saveCount)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The tap detector sees every event, even those the controller consumes, so taps still
        // reach the listener while zoom is on.
        val tapHandled = tapDetector?.onTouchEvent(event) ?: false
        // The controller returns false only while disabled; otherwise every event is consumed
        // here.
        if (zoomableController.onTouchEvent(event)) {
            // isIdentity allows a 0.001 margin above the minimum scale, so only a real zoom stops
            // the parent from intercepting.
            if (!allowTouchInterceptionWhileZoomed && !zoomableController.isIdentity) {
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            return true
        }
        return tapHandled || super.onTouchEvent(event)
    }

    private fun updateZoomableControllerBounds() {
        // Reads where the hierarchy draws the image without zoom; the view bounds start at 0,0
        // because the transform works in the view's own coordinates.
        hierarchy.getActualImageBounds(imageBounds)
        viewBounds.set(0f, 0f, width.toFloat(), height.toFloat())
        zoomableController.setImageBounds(imageBounds)
        zoomableController.setViewBounds(viewBounds)
    }
}
