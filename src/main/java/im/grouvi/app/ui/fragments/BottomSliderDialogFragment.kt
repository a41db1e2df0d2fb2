/*
 * Base for dialog fragments whose content follows a downward drag. The subclass supplies
 * containerView, which also serves as getView, and forwards touch events to processOnTouch. On
 * release the fragment either dismisses or puts the view back in place. Three fields carry state
 * from DOWN through MOVE to UP.
 */
package im.grouvi.app.ui.fragments

import android.view.MotionEvent
import android.view.View

import im.grouvi.app.helpers.LayoutHelper

abstract class BottomSliderDialogFragment : AppDialogFragment() {

    protected abstract val containerView: View

    override fun getView() = containerView

    private var closeActivity = false

    /**
     * Total downward offset in pixels, clamped at 0 so the view never rises above its resting
     * place.
     */
    private var verticalMove = 0

    private var previousPositionY = 0

    /**
     * Example: DOWN at rawY 500, MOVE to 520 gives offset 20, and MOVE to 510 gives 10. A MOVE to
     * 400 then clamps to 0. Returns false in every case.
     */
    protected open fun processOnTouch(event: MotionEvent): Boolean {
        val currentPositionY = event.rawY.toInt()
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                this.previousPositionY = currentPositionY
            }
            MotionEvent.ACTION_UP -> {
                // Reset so the next drag starts from the resting position.
                verticalMove = 0
                if (closeActivity) {
                    dismiss()
                } else {
                    containerView.apply {
                        if (y != 0.0f) {
                            y = 0.0f
                        }
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val previousVerticalMove = containerView.y.toInt()
                verticalMove += currentPositionY - previousPositionY
                if (verticalMove < 0) {
                    verticalMove = 0
                }
                previousPositionY = currentPositionY
                containerView.y = verticalMove.toFloat()
                // The decision uses y as it was before this move was applied, converted to dp and
                // compared with 80 dp, so crossing the threshold takes effect one MOVE later.
                closeActivity = LayoutHelper.pxToDp(previousVerticalMove.toFloat()) > DISMISS_DISTANCE
            }
        }
        return false
    }

    companion object {

        private const val DISMISS_DISTANCE = 80.0f // dp

    }

}
