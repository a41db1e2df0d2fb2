/*
 * Shows a list of DynamicAction entries in a full-width dialog pinned to the bottom of the screen,
 * and reports the chosen entry to an ActionChosenListener. show() passes the actions and listener
 * to a new instance through its setters, then adds it in a fragment transaction. onCreateDialog
 * wraps the lazily inflated containerView in an AlertDialog and binds its RecyclerView to
 * ActionsAdapter. A tap goes from ActionViewHolder through ItemClickListener to the adapter, which
 * notifies the listener and dismisses. The menu is also dismissed whenever the fragment pauses.
 */
package im.grouvi.app.ui.fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.entity.DynamicAction

class BottomDynamicContextMenuFragment : BottomSliderDialogFragment() {
    private var mDialog: Dialog? = null

    /**
     * Implemented by callers to receive the single action picked before the menu closes.
     */
    interface ActionChosenListener {
        fun onActionChosen(action: DynamicAction)
    }

    companion object {
        fun show(actions: List<DynamicAction>, activity: AppCompatActivity, listener: ActionChosenListener) {
            val f = BottomDynamicContextMenuFragment()
            f.setActions(actions)
            f.setOnActionChosenListener(listener)
            val transaction = activity.supportFragmentManager.beginTransaction()
            // commitAllowingStateLoss permits adding after the activity saved state, and the tag
            // names the fragment in the manager.
            transaction.add(f, "open_bottom_video_sheet")
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * The adapter reads this list for its count and on every bind, with no change notification, so
     * setActions belongs before the dialog is created.
     */
    private var actions: List<DynamicAction> = mutableListOf<DynamicAction>()
    /**
     * Null until setOnActionChosenListener runs, in which case a tap only dismisses the menu.
     */
    private var onActionChosenListener: ActionChosenListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The builder is null when the fragment has no activity, and the null-safe calls below
        // then do nothing.
        val dialogBuilder = activity?.let { AlertDialog.Builder(it, R.style.BottomDialog) }
        dialogBuilder?.setView(containerView)

        mDialog = dialogBuilder?.create()
        mDialog?.window?.setLayout(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        )

        mDialog?.window?.setGravity( Gravity.BOTTOM )
        // A transparent window background leaves only the inflated layout's drawables visible.
        mDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        val rcv = containerView.findViewById<RecyclerView>(R.id.bottom_sheet_action_recycler)
        rcv?.layoutManager = LinearLayoutManager(rcv.context)
        rcv?.adapter = ActionsAdapter()
        // Touches go to the base class's processOnTouch. When it returns true, RecyclerView
        // intercepts the gesture and the no-op onTouchEvent receives the remainder.
        rcv?.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent) = processOnTouch(e)

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }
        })

        return mDialog as Dialog
    }

    override fun onPause() {
        super.onPause()
        // Dismisses on pause so the menu does not persist when the host comes back.
        dialog?.dismiss()
    }

    fun setOnActionChosenListener(onActionChosenListener: ActionChosenListener) {
        this.onActionChosenListener = onActionChosenListener
    }

    fun setActions(actions: List<DynamicAction>) {
        this.actions = actions
    }

    /**
     * Inflated once on first access, with a null parent since the dialog attaches it through
     * setView.
     */
    override val containerView: ViewGroup by lazy {
        View.inflate(context, R.layout.fragment_bottom_sheet_actions, null) as ViewGroup
    }


    private inner class ActionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemClickListener {
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ActionViewHolder).bind(actions[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = ActionViewHolder(
                LayoutInflater.from(parent.context).inflate(
                        R.layout.fragment_bottom_sheet_actions_item,
                        parent, false
                ), this
        )

        override fun getItemCount() = actions.size

        override fun onItemClick(position: Int) {
            // The listener is notified before dismiss, so choosing row 1 passes actions[1] while
            // the dialog is still open.
            onActionChosenListener?.onActionChosen(actions[position])
            dialog?.dismiss()
        }

    }

    private inner class ActionViewHolder(itemView: View, itemClickListener: ItemClickListener) : RecyclerView.ViewHolder(itemView) {
        internal var icon: ImageView
        internal var text: TextView

        init {
            icon = itemView.findViewById(R.id.bottom_action_item_icon)
            text = itemView.findViewById(R.id.bottom_action_item_text)
            itemView.setOnClickListener(object:View.OnClickListener{
                override fun onClick(view: View) {
                    // adapterPosition is taken at click time, giving the row's current index in
                    // actions.
                    itemClickListener.onItemClick(adapterPosition)
                }
            })
        }

        fun bind(action: DynamicAction) {
            // An action without iconResId leaves the icon view as it was, and only the text is
            // set.
            action.iconResId?.let {
                icon.setImageResource(it)
            }
            text.text = action.text
        }
    }

    private interface ItemClickListener {
        fun onItemClick(position: Int)
    }
}
