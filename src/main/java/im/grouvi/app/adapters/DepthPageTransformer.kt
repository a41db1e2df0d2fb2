package im.grouvi.app.adapters

import android.support.v4.view.ViewPager
import android.view.View

/**
 * Pages moving left slide away as usual; a page moving right fades out and shrinks towards
 * MIN_SCALE while staying in place, so the next page seems to come from underneath.
 */
class DepthPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        when {
            // Off-screen on either side
            position < -1 || position > 1 -> page.alpha = 0f
            position <= 0 -> {
                page.alpha = 1f
                page.translationX = 0f
                page.scaleX = 1f
                page.scaleY = 1f
            }
            else -> {
                page.alpha = 1 - position
                // Cancels the default slide, so the page stays under the incoming one.
                page.translationX = page.width * -position
                val scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position))
                page.scaleX = scale
                page.scaleY = scale
            }
        }
    }

    companion object {
        private const val MIN_SCALE = 0.75f
    }
}
