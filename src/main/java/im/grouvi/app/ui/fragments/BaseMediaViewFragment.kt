/*
 * Base for full-screen media pages. It inflates the shared layout, finds the drawee, progress and
 * action views, and then has the subclass load its media. loadImageToDrawee runs only after
 * draweeView is assigned, so implementations may use it. It runs again each time the view is
 * recreated.
 */
package im.grouvi.app.ui.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.rey.material.widget.ProgressView

import im.grouvi.app.R
import im.grouvi.app.ui.activities.BaseMediaViewActivity
import im.grouvi.app.ui.extensions.fresco.ControlledSimpleDrawee

abstract class BaseMediaViewFragment : Fragment() {

    protected lateinit var draweeView: ControlledSimpleDrawee
    private var progressView: ProgressView? = null
    private var actionButton: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_media_view, container, false)

        draweeView = view.findViewById(R.id.controlled_drawee_view)
        progressView = view.findViewById(R.id.progress_view)
        actionButton = view.findViewById(R.id.action_button)

        loadImageToDrawee()

        return view
    }

    /**
     * Forwards a tap to the host activity only when the fragment is added and the host is a
     * BaseMediaViewActivity; otherwise the tap does nothing.
     */
    open fun onImageClick() {
        if (isAdded)
            (activity as? BaseMediaViewActivity)?.onSingleTapConfirmed()
    }

    abstract protected fun loadImageToDrawee()
}
