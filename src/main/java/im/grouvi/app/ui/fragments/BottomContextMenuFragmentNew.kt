/*
 * Shows a list of OptionMenuItem entries in a full-width dialog pinned to the bottom of the
 * screen, and runs the chosen entry's onSelect callback. show() sets items and the dismissal
 * callback on a new instance, then adds it through a fragment transaction. onCreateDialog wraps
 * the lazily inflated containerView in an AlertDialog and binds its RecyclerView to
 * ActionsAdapter. A tap goes from ActionViewHolder through ItemClickListener to the adapter, which
 * runs the item's callback and then dismisses. onDismiss then runs onDismissAction.
 */
package im.grouvi.app.ui.fragments

import android.app.Dialog
import android.content.DialogInterface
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
import im.grouvi.app.entity.OptionMenuItem

class BottomContextMenuFragmentNew : BottomSliderDialogFragment() {
    private var mDialog: Dialog? = null

    /**
     * Read live by the adapter for the row count and on every bind, and nothing notifies the
     * adapter of changes, so assign it before the dialog is created.
     */
    var items: List<OptionMenuItem> = mutableListOf<OptionMenuItem>()
    var onDismissAction: (() -> Unit)? = null

    companion object {
        fun show(activity: AppCompatActivity, items: List<OptionMenuItem>, onDismiss: (() -> Unit)? = null) {
            val f = BottomContextMenuFragmentNew()
            f.items = items
            f.onDismissAction = onDismiss
            val transaction = activity.supportFragmentManager.beginTransaction()
            // commitAllowingStateLoss lets the menu be added even after the activity has saved its
            // state, and the tag names the fragment in the manager.
            transaction.add(f, "open_bottom_context_menu")
            transaction.commitAllowingStateLoss()
        }
    }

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
        // A transparent window background leaves only the inflated layout's own drawables visible.
        mDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        val rcv = containerView.findViewById<RecyclerView>(R.id.bottom_sheet_action_recycler)
        rcv?.layoutManager = LinearLayoutManager(rcv.context)
        rcv?.adapter = ActionsAdapter()
        // Each touch is offered to the base class's processOnTouch. A true result makes
        // RecyclerView intercept the gesture, and the no-op onTouchEvent then receives the rest of
        // it.
        rcv?.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent) = processOnTouch(e)

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }
        })

        return mDialog as Dialog
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Runs after the base dismissal handling, for both a tap on an item and the dismissal
        // forced in onPause.
        onDismissAction?.invoke()
    }

    override fun onPause() {
        super.onPause()
        // Closes the menu whenever the host pauses, so it is not left showing when the screen
        // returns.
        dialog?.dismiss()
    }

    /**
     * Inflated once on first access, with no parent because the dialog attaches it through
     * setView.
     */
    override val containerView: ViewGroup by lazy {
        View.inflate(context, R.layout.fragment_bottom_sheet_actions, null) as ViewGroup
    }


    private inner class ActionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemClickListener {
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ActionViewHolder).bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = ActionViewHolder(
                LayoutInflater.from(parent.context).inflate(
                        R.layout.fragment_bottom_sheet_actions_item,
                        parent, false
                ), this
        )

        override fun getItemCount() = items.size

        override fun onItemClick(position: Int) {
            // The callback runs before dismiss, so for position 2, items[2].onSelect fires first
            // and onDismissAction afterwards.
            items[position].onSelect?.invoke()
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
                    // adapterPosition is read at click time, so it gives the row's current
                    // position rather than the one at bind time.
                    itemClickListener.onItemClick(adapterPosition)
                }
            })
        }

        fun bind(item: OptionMenuItem) {
            // When action is null the icon view is left unchanged, and only the title is set.
            item.action?.let { action ->
                icon.setImageResource(action.iconResId)
            }
            text.text = item.menuTitle
        }
    }

    private interface ItemClickListener {
        fun onItemClick(position: Int)
    }
}
