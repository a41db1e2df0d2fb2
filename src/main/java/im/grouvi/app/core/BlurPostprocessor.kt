/*
 * Blurs decoded images in place for the image pipeline with a RenderScript intrinsic blur at a
 * fixed radius. The cache key is built from the class's simple name, so every instance shares one
 * key. Below API 17, process leaves the bitmap unchanged.
 */
package im.grouvi.app.core

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Build
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.facebook.cache.common.CacheKey
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.imagepipeline.request.BasePostprocessor
import im.grouvi.app.App

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class BlurPostprocessor : BasePostprocessor() {
    companion object {
        private const val RADIUS = 2
    }

    override fun getPostprocessorCacheKey(): CacheKey? {
        return SimpleCacheKey(name)
    }

    override fun getName(): String {
        return javaClass.simpleName
    }

    override fun process(bitmap: Bitmap?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val renderScript = RenderScript.create(App.context)
            val input = Allocation.createFromBitmap(renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT)
            val output = Allocation.createTyped(renderScript, input.type)
            val scriptInstrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))

            // The blur reads input and writes into output, and copyTo then writes the result back
            // into the given bitmap, so the pipeline sees it changed in place.
            scriptInstrinsicBlur.setInput(input)
            scriptInstrinsicBlur.setRadius(RADIUS.toFloat())
            scriptInstrinsicBlur.forEach(output)

            output.copyTo(bitmap)
            // The RenderScript context is created for each call and destroyed after copying, so
            // nothing is kept between images.
            renderScript.destroy()
        }
    }
}
