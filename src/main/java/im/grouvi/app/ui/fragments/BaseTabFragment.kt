/*
 * Base for tab pages that have a toolbar with a subtitle and report badge counts to the activity's
 * MainViewModel. onCreate gets the activity-scoped MainViewModel, reads the tab position from the
 * arguments and observes the subtitle event of getBaseViewModel. onViewCreated prepares the
 * toolbar from builder() and finds the subtitle views. setBadgeCounter passes each count to
 * MainViewModel.setBadge together with this tab's position.
 */
package im.grouvi.app.ui.fragments

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.ui.extensions.FragmentToolbar
import im.grouvi.app.ui.extensions.FragmentToolbarManager
import im.grouvi.app.viewmodels.MainViewModel

/**
 * Fragment with subtitle
 */
abstract class BaseTabFragment : AppFragment() {

    companion object {
        /**
         * Argument key for the tab position that badge counts are reported under.
         */
        const val keyPosition = "position";
    }

    protected abstract fun builder(): FragmentToolbar

    /**
     * Scoped to the host activity, so the same instance is shared with the activity and its other
     * fragments; it stays null if the fragment has no activity in onCreate.
     */
    private var activityViewModel: MainViewModel? = null
    private var toolbarSubtitle: TextView? = null
    private var toolbarSubtitleWrapper: View? = null
    private var subTitleProgressBar: View? = null
    /**
     * Stays 0 when there are no arguments or the key is absent, because getInt defaults to 0.
     */
    private var position: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activityViewModel = activity?.let {
            ViewModelProviders.of(it).get(MainViewModel::class.java)
        }

        if (arguments != null) {
            position = arguments?.getInt(keyPosition) ?: 0
        }

        getBaseViewModel()?.toolbarSubtitleLiveEvent?.observe(this, Observer {
            // The pair's first value is the subtitle text and its second is whether to show the
            // progress bar; null events are ignored.
            it?.let { setToolbarSubtitle(it.first, it.second) }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // prepare toolbar
        FragmentToolbarManager(builder(), view)
                .prepareToolbar()

        toolbarSubtitleWrapper = view.findViewById(R.id.toolbar_sub_title_wrapper)
        toolbarSubtitle = view.findViewById(R.id.toolbar_sub_title)
        subTitleProgressBar = view.findViewById(R.id.subtitle_progress_bar)
    }

    open fun setToolbarSubtitle(subtitle: String, showProgress: Boolean) {
        // An empty subtitle hides the wrapper, but the progress bar's visibility and the text are
        // still set from the arguments.
        toolbarSubtitleWrapper?.visibility = if (TextUtils.isEmpty(subtitle)) View.GONE else View.VISIBLE
        subTitleProgressBar?.visibility = if (showProgress) View.VISIBLE else View.GONE
        toolbarSubtitle?.text = subtitle
    }

    fun setBadgeCounter(count: Int) {
        activityViewModel?.setBadge(position, count)
    }


    open var active = true
}
