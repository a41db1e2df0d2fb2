/*
 * Shows a list of actions in a dialog pinned to the bottom of the screen, with an optional title
 * row above them. The companion show creates the fragment, calls the setters and adds it through a
 * transaction, so the values are in place before onCreateDialog builds an AlertDialog around the
 * inflated container. The inner adapter reads actions and titleText each time it counts or binds
 * rows. A tapped row reports its action and dismisses the dialog, and every dismissal then reports
 * Action.Dismiss through onDismiss.
 */
package im.grouvi.app.ui.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import im.grouvi.app.R
import im.grouvi.app.entity.Action

class BottomContextMenuFragment : BottomSliderDialogFragment() {

    private var mDialog: Dialog? = null
    private var onActionChosenListener: ActionChosenListener? = null
    private var actions: List<Action> = ArrayList()
    /**
     * An empty title means no header row, because headerCount returns 0.
     */
    private var titleText: String = ""

    /**
     * Inflated once on first access, so the dialog and the recycler lookup below share the same
     * view.
     */
    override val containerView: ViewGroup by lazy {
        View.inflate(context, R.layout.fragment_bottom_sheet_actions, null) as ViewGroup
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = activity?.let { AlertDialog.Builder(it, R.style.BottomDialog) }

        builder?.setView(containerView)
        mDialog = builder?.create()
        // Full width and content height, anchored at the bottom, with a transparent window so only
        // the layout's own drawing shows.
        mDialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        mDialog?.window?.setGravity(Gravity.BOTTOM)
        mDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        containerView.findViewById<RecyclerView>(R.id.bottom_sheet_action_recycler)?.let {
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = ActionsAdapter()
            // Touches on the list are handed to the slider so the sheet can be dragged
            it.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = processOnTouch(e)

                override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                }

                override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
                }
            })
        }

        return mDialog as Dialog
    }

    /**
     * Dismissing here goes through onDismiss, so the listener is sent Dismiss whenever the
     * fragment pauses while shown.
     */
    override fun onPause() {
        super.onPause()
        dialog?.dismiss()
    }

    fun setOnActionChosenListener(onActionChosenListener: ActionChosenListener) {
        this.onActionChosenListener = onActionChosenListener
    }

    fun setActions(actions: List<Action>) {
        this.actions = actions
    }

    fun setTitle(titleText: String) {
        this.titleText = titleText
    }

    /**
     * This also runs after a row tap, so a listener gets the chosen action followed by Dismiss.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        onActionChosenListener?.onActionChosen(Action.Dismiss)
    }

    interface ActionChosenListener {
        fun onActionChosen(action: Action)
    }

    private inner class ActionsAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemClickListener {

        private var typeTitle: Int = 0
        private val typeAction: Int = 1

        /**
         * The title, when present, takes position 0 and shifts every action down by one.
         */
        private fun headerCount() = if (titleText.isNotEmpty()) 1 else 0

        /**
         * With a title, position 1 maps to actions[0]; without one, position 1 maps to actions[1].
         */
        private fun getAction(position: Int): Action = actions[position - headerCount()]

        override fun getItemViewType(position: Int): Int {
            // Only position 0 can be the header, and only when a title is set.
            return if (position == 0 && titleText.isNotEmpty()) typeTitle else typeAction
        }

        /**
         * The cast holds because onCreateViewHolder builds an ActionViewHolder for every type
         * other than typeTitle.
         */
        override fun onBindViewHolder(viewholder: RecyclerView.ViewHolder, position: Int) {
            if (viewholder is TitleViewHolder)
                viewholder.bind(titleText)
            else
                (viewholder as ActionViewHolder).bind(getAction(position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val viewHolder: RecyclerView.ViewHolder
            if (viewType == typeTitle) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_bottom_sheet_title_item, parent, false)
                viewHolder = TitleViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_bottom_sheet_actions_item, parent, false)
                viewHolder = ActionViewHolder(view, this)
            }
            return viewHolder
        }

        /**
         * For example, three actions plus a title give four rows.
         */
        override fun getItemCount(): Int = actions.size + headerCount()

        /**
         * The action is reported before dismissal, so the chosen action reaches the listener ahead
         * of the Dismiss sent from onDismiss.
         */
        override fun onItemClick(position: Int) {
            onActionChosenListener?.onActionChosen(getAction(position))
            dialog?.dismiss()
        }

    }

    inner class ActionViewHolder(itemView: View, listener: ItemClickListener) : RecyclerView.ViewHolder(itemView) {

        internal var icon: ImageView = itemView.findViewById(R.id.bottom_action_item_icon)
        internal var text: TextView = itemView.findViewById(R.id.bottom_action_item_text)

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The adapter position still includes the header row, which getAction
                    // subtracts.
                    listener.onItemClick(adapterPosition)
                }
            })
        }

        fun bind(action: Action) {
            icon.setImageResource(action.iconResId)
            text.text = action.getText()
        }

    }

    private inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The title layout uses the same text view id as the action row layout.
         */
        internal var text: TextView = itemView.findViewById(R.id.bottom_action_item_text)

        fun bind(titleText: String) {
            text.text = titleText
        }

    }

    interface ItemClickListener {
        fun onItemClick(position: Int)
    }

    companion object {

        fun show(actions: List<Action>,
                 activity: AppCompatActivity,
                 listener: BottomContextMenuFragment.ActionChosenListener) {
            // Passing null leaves titleText empty, so the list has no header.
            show(actions, null, activity, listener)
        }

        fun show(actions: List<Action>,
                 titleText: String? = null,
                 activity: AppCompatActivity,
                 listener: BottomContextMenuFragment.ActionChosenListener) {
            val fragment = BottomContextMenuFragment()
            fragment.setActions(actions)
            // A null title keeps the empty default.
            if (titleText != null) fragment.setTitle(titleText)
            fragment.setOnActionChosenListener(listener)
            val trans = activity.supportFragmentManager.beginTransaction()
            // Each call adds a new fragment under this same tag.
            trans.add(fragment, "open_bottom_video_sheet")
            // The commit goes ahead even after the activity has saved its state, but the added
            // fragment can then be lost if that state is restored.
            trans.commitAllowingStateLoss()
        }

    }

}
