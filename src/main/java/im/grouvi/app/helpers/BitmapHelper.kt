/*
 * Shrinks a bitmap toward a target Size while keeping its aspect ratio. The top-level ratio
 * function returns 0 for a zero height instead of dividing by zero.
 */
package im.grouvi.app.helpers

import android.graphics.Bitmap

class BitmapHelper {

    fun resizeAspectRatio(bitmap: Bitmap, size : Size): Bitmap {
        val result: Bitmap
        // Scaling happens only when both sides exceed the target; otherwise the same instance is
        // returned.
        if (bitmap.width > size.width && bitmap.height > size.height) {

            val resizeWidth: Int
            val resizeHeight: Int
            // The side that reaches the target first is pinned, so the result covers the box. For
            // example, 4000x2000 into 1000x1000 has ratio 2 > 1, so the height becomes 1000 and
            // the width 4000 / 2 = 2000.
            if (ratio(bitmap.width, bitmap.height) > ratio(size.width, size.height)) {
                resizeHeight = size.height
                resizeWidth = (bitmap.width / (bitmap.height.toFloat() / size.height)).toInt()
            } else {
                resizeWidth = size.width
                resizeHeight = (bitmap.height / (bitmap.width.toFloat() / size.width)).toInt()
            }

            result = Bitmap.createScaledBitmap(bitmap, resizeWidth, resizeHeight, false)
        } else {
            result = bitmap
        }

        return result
    }

}

fun ratio(width: Int, height: Int) : Float{
    return if (height != 0) width.toFloat() / height.toFloat() else 0.0f
}
