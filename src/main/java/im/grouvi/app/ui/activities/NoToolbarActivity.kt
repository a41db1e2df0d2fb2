/*
 * Gives subclasses a screen without a toolbar. onCreate installs a fixed base layout and locates
 * its content_wrapper. The overridden setContentView then inflates each subclass layout into that
 * wrapper instead of replacing the window content. Subclasses must call setContentView after
 * super.onCreate, because contentWrapper is lateinit. The toolbar home item behaves like back.
 */
package im.grouvi.app.ui.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import im.grouvi.app.R

abstract class NoToolbarActivity : AppActivity() {
    private lateinit var contentWrapper: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Calling super.setContentView bypasses the override, so the base layout fills the window.
        super.setContentView(getLayoutResourceId())
        contentWrapper = findViewById(R.id.content_wrapper)
    }

    protected fun getLayoutResourceId(): Int = R.layout.activity_no_toolbar

    override fun setContentView(contentViewId: Int) {
        // Inflating against the wrapper without attaching lets the view get layout params from it.
        // Index 0 places the view beneath any existing wrapper children.
        val view: View? = layoutInflater.inflate(contentViewId, contentWrapper, false)
        view?.let {
            // When inflation supplies no params, the view defaults to filling the wrapper.
            val params = it.layoutParams ?: FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            contentWrapper.addView(view, 0, params)
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(menuItem)
        }
    }
}
