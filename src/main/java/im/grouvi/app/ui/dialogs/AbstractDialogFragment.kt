/*
 * Builds a list-style dialog whose rows are supplied by subclasses. onCreateView styles the dialog
 * window, inflates the container layout, keeps the inflater and the root_view group, and then
 * calls addItems, so a subclass's addItems runs while those references are set and calls addItem
 * once per row. Each row gets an icon, a title and a click handler that runs the caller's listener
 * and then dismisses the dialog. The divider is hidden only on the first row added.
 */
package im.grouvi.app.ui.dialogs

import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.app.FragmentManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.ui.fragments.AppDialogFragment

abstract class AbstractDialogFragment : AppDialogFragment() {

    private var inflater: LayoutInflater? = null
    private var rootView: ViewGroup? = null

    /**
     * Cleared after the first row is added, so only that row hides its divider.
     */
    private var isFirstItem = true
    private var dismissOnSelect = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The window requests come before the layout is returned because requestFeature must
        // precede setting the dialog's content, which DialogFragment does after onCreateView.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(R.drawable.rounded_chat_dialog)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED)

        val view = inflater.inflate(R.layout.fragment_dialog, container, false)
        this.inflater = inflater
        this.rootView = view?.findViewById(R.id.root_view)
        addItems()
        return view
    }

    // Commits the transaction directly; a state-loss error is logged instead of thrown.
    override fun show(manager: FragmentManager, tag: String) {
        try {
            val transaction = manager.beginTransaction()
            transaction.add(this, tag)
            transaction.commit()
        } catch (e: IllegalStateException) {
            Log.d("ABSDIALOGFRAG", "Exception", e)
        }
    }

    protected abstract fun addItems()

    protected fun addItem(@DrawableRes icon: Int,
                          @StringRes title: Int,
                          clickListener: View.OnClickListener) {
        addItem(icon, App.s(title), clickListener)
    }

    private fun addItem(@DrawableRes icon: Int,
                        title: String,
                        clickListener: View.OnClickListener) {
        // Rows are inflated without attaching to the root. They are then added below with explicit
        // match-parent width and wrap-content height params.
        val item = inflater?.inflate(R.layout.partial_dialog, rootView, false)
        item?.findViewById<ImageView>(R.id.icon)?.setImageResource(icon)
        item?.findViewById<TextView>(R.id.title)?.text = title
        item?.findViewById<View>(R.id.divider)?.visibility = if (isFirstItem) View.GONE else View.VISIBLE
        item?.findViewById<View>(R.id.item)?.setOnClickListener { view ->
            clickListener.onClick(view)
            // Dismissal follows the caller's listener. dismissOnSelect starts true and nothing in
            // this class changes it, so every row click closes the dialog.
            if (dismissOnSelect) dismiss()
        }
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                               LinearLayout.LayoutParams.WRAP_CONTENT)
        rootView?.addView(item, params)
        isFirstItem = false
    }
}
