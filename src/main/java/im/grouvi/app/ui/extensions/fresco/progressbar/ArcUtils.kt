package im.grouvi.app.ui.extensions.fresco.progressbar

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF

object ArcUtils {

    /**
     * Draws an open arc of the circle around center. Angles are in degrees, 0 at three o'clock,
     * growing clockwise.
     */
    @JvmStatic
    fun drawArc(canvas: Canvas, center: PointF, radius: Float, startAngle: Float, sweepAngle: Float, paint: Paint) {
        val oval = RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius)
        canvas.drawArc(oval, startAngle, sweepAngle, false, paint)
    }
}
