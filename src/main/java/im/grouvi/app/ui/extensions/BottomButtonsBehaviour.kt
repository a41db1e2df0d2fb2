/*
 * Moves a bottom row of buttons in step with an AppBarLayout in the same CoordinatorLayout. The
 * first change records a baseline, and later changes shift the buttons by 1.2 times the app bar's
 * movement from that baseline.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class BottomButtonsBehaviour(context: Context?, attrs: AttributeSet?) : CoordinatorLayout.Behavior<LinearLayout>(context, attrs) {

    /**
     * -1 marks that the baseline has not been recorded yet.
     */
    private var dependentViewTopWhenButtonShows = -1f

    override fun layoutDependsOn(parent: CoordinatorLayout, child: LinearLayout, dependency: View): Boolean {
        return dependency is AppBarLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: LinearLayout, dependency: View): Boolean {
        // For example, top 0 sets the baseline to 0, and top -100 then gives translationY 120,
        // pushing the buttons down.
        val originalY = -1.2f * dependency.top
        if (dependentViewTopWhenButtonShows == -1f) dependentViewTopWhenButtonShows = originalY
        child.translationY = originalY + -dependentViewTopWhenButtonShows
        return true
    }
}
