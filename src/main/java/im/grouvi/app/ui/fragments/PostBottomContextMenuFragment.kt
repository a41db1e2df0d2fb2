/*
 * Shows a dialog pinned to the bottom of the screen that lists menu items from the host activity,
 * each drawn as an action row, a stepped seek bar or a check row. onCreateDialog builds the dialog
 * and reads the items from the activity when it implements Listener. It also registers this
 * fragment with that listener so the listener can call refresh later, and onDestroyView removes
 * that registration. The inner adapter picks a view holder by item type. Each holder reports a
 * click or progress by adapter position to a closure that looks the item up in the shared items
 * list and calls its callback.
 */
package im.grouvi.app.ui.fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.PorterDuff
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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.entity.CheckBoxMenuItem
import im.grouvi.app.entity.OptionMenuItem
import im.grouvi.app.entity.SeekBarMenuItem

class PostBottomContextMenuFragment : BottomSliderDialogFragment() {

    /**
     * Set only in onCreateDialog by casting the activity; it stays null when the activity does not
     * implement Listener, and then items stays empty and nothing is registered.
     */
    private var listener: Listener? = null
    private var mDialog: Dialog? = null

    /**
     * Inflated once on first use, so onCreateDialog and the RecyclerView lookup both work on the
     * same view tree.
     */
    override val containerView: ViewGroup by lazy {
        View.inflate(context, R.layout.fragment_bottom_sheet_actions, null) as ViewGroup
    }

    /**
     * Shared by the adapter and every holder's click closure; it is replaced as a whole in
     * onCreateDialog and refresh and never changed in place.
     */
    private var items: List<OptionMenuItem> = emptyList()
    private val adapter = ActionsAdapter()

    interface Listener {
        fun getOptionMenuItems(): List<OptionMenuItem>
        fun setFragment(bottomContextMenu: PostBottomContextMenuFragment?)
    }

    companion object {

        /**
         * Adds the fragment by tag with no container, so only its dialog is shown.
         * commitAllowingStateLoss lets this run even after the activity has saved its state.
         */
        fun show(activity: AppCompatActivity) {

            val fragment = PostBottomContextMenuFragment()

            val ft = activity.supportFragmentManager.beginTransaction()
            ft.add(fragment, "open_bottom_context_menu")
            ft.commitAllowingStateLoss()
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The dialog uses the BottomDialog style and is only built when the fragment is attached
        // to an activity.
        val builder = if (activity != null) AlertDialog.Builder(activity!!, R.style.BottomDialog) else null

        builder?.setView(containerView)
        mDialog = builder?.create()

        // Full width, height that wraps the content, pinned to the bottom, on a transparent window
        // so only the inflated layout's own background shows.
        mDialog?.window?.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        mDialog?.window?.setGravity(Gravity.BOTTOM)
        mDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Items are read before the adapter is attached, so the first layout pass already sees the
        // full list.
        listener = activity as? Listener
        items = listener?.getOptionMenuItems() ?: emptyList()
        listener?.setFragment(this)

        val recyclerView = containerView.findViewById<RecyclerView>(R.id.bottom_sheet_action_recycler)
        recyclerView?.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView?.adapter = adapter

        // Touch interception is handed to processOnTouch; returning true would take the gesture
        // away from the rows.
        recyclerView?.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                return processOnTouch(e)
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })

        return mDialog!!
    }

    override fun onDestroyView() {
        // Clears the registration before the view goes away, so the listener no longer calls
        // refresh on this fragment.
        listener?.setFragment(null)
        super.onDestroyView()
    }

    /**
     * Called by the listener through the reference it received in setFragment; it reloads the
     * whole list and rebinds every row.
     */
    fun refresh() {
        items = listener?.getOptionMenuItems() ?: emptyList()
        adapter.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        // The menu is closed whenever the fragment pauses, so it is not shown again when the user
        // comes back.
        dialog?.dismiss()
    }

    inner class ActionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Any item of another class maps to typeUnknown, which onCreateViewHolder turns into a
         * loading-progress row.
         */
        private var typeActionMenuItem = 0
        private val typeUnknown = -1
        private val typeSeekBarMenuItem = 1
        private val typeCheckBoxMenuItem = 2

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when {
                // Each cast matches the holder that getItemViewType chose for this position, so it
                // holds while items is not swapped between those calls.
                holder is ActionMenuViewHolder -> holder.bind(items[position] as ActionMenuItem)
                holder is SeekBarMenuViewHolder -> holder.bind(items[position] as SeekBarMenuItem)
                holder is CheckBoxMenuViewHolder -> holder.bind(items[position] as CheckBoxMenuItem)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            val inflater = LayoutInflater.from(parent.context)
            val holder: RecyclerView.ViewHolder

            holder = when {
                // Runs the item's onSelect and then dismisses the dialog. Check rows and seek rows
                // leave the dialog open.
                viewType == typeActionMenuItem ->
                    ActionMenuViewHolder(itemView = inflater.inflate(R.layout.fragment_bottom_sheet_actions_item, parent, false)) {
                        items[it].let { item -> if (item is ActionMenuItem) item.onSelect?.invoke() }
                        dialog?.dismiss()
                    }
                viewType == typeSeekBarMenuItem ->
                    SeekBarMenuViewHolder(itemView = inflater.inflate(R.layout.fragment_bottom_sheet_seek_bar_item, parent, false)) { pos, progress ->
                        items[pos].let { item -> if (item is SeekBarMenuItem) item.onSelectWithProgress?.invoke(progress) }
                    }
                viewType == typeCheckBoxMenuItem ->
                    CheckBoxMenuViewHolder(itemView = inflater.inflate(R.layout.fragment_bottom_sheet_check_box_item, parent, false)) {
                        items[it].let { item -> if (item is CheckBoxMenuItem) item.onSelect?.invoke() }
                    }
                else ->
                    LoadingProgressbarViewHolder(inflater.inflate(LoadingProgressbarViewHolder.getLayoutResourceId(), parent, false))
            }

            return holder
        }

        override fun getItemViewType(position: Int): Int = when {
            items[position] is ActionMenuItem -> typeActionMenuItem
            items[position] is SeekBarMenuItem -> typeSeekBarMenuItem
            items[position] is CheckBoxMenuItem -> typeCheckBoxMenuItem
            else -> typeUnknown
        }

        override fun getItemCount() = items.size

    }

    inner class ActionMenuViewHolder(itemView: View, val onClick: (position: Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

        private val icon = itemView.findViewById<ImageView>(R.id.bottom_action_item_icon)
        private val text = itemView.findViewById<TextView>(R.id.bottom_action_item_text)

        fun bind(item: ActionMenuItem) {
            icon.setImageResource(item.action.iconResId)
            text.text = item.action.getText()
        }

        init {
            // adapterPosition is read at click time, so the position stays correct after items are
            // moved.
            itemView.setOnClickListener { onClick(adapterPosition) }
        }
    }

    inner class SeekBarMenuViewHolder(itemView: View, val onClick: (position: Int, value: Float) -> Unit) : RecyclerView.ViewHolder(itemView) {

        private val seekBar = itemView.findViewById<SeekBar>(R.id.bottom_action_item_seek_bar)

        fun bind(item: SeekBarMenuItem) {

            // The tint is applied again on each bind.
            seekBar.progressDrawable.setColorFilter(App.c(R.color.blue), PorterDuff.Mode.SRC_IN)
            seekBar.thumb.setColorFilter(App.c(R.color.blue), PorterDuff.Mode.SRC_IN)

            // Each step spans 100 progress units; the thumb snaps to the nearest step on release
            seekBar.max = Math.round((item.maxValue - item.minValue) / item.stepSize) * 100
            // Example: with minValue 0, maxValue 1 and stepSize 0.25, max = 4 × 100 = 400, and a
            // currentValue of 0.5 gives progress 200.
            seekBar.progress = Math.round((item.currentValue - item.minValue) / item.stepSize) * 100
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // fromUser is ignored, so programmatic changes such as the snap below are
                    // reported too. Example: progress 260 rounds to step 3, which reports 0 + 3 ×
                    // 0.25 = 0.75.
                    onClick(adapterPosition, item.minValue + Math.round(progress / 100f) * item.stepSize)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    seekBar?.let {
                        // Snaps to the nearest step: 260 becomes 300, which fires
                        // onProgressChanged again with the same stepped value.
                        it.progress = (Math.round(it.progress / 100f)) * 100
                    }
                }
            })

        }
    }

    inner class CheckBoxMenuViewHolder(itemView: View, val onClick: (position: Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

        private val check = itemView.findViewById<ImageView>(R.id.bottom_action_item_check)
        private val text = itemView.findViewById<TextView>(R.id.bottom_action_item_text)

        fun bind(item: CheckBoxMenuItem) {
            // INVISIBLE keeps the check mark's space, so text in checked and unchecked rows stays
            // aligned.
            check.visibility = if (item.isChecked) View.VISIBLE else View.INVISIBLE
            text.text = item.action.getText()
            // The typeface is only set when the item has one; otherwise the TextView keeps
            // whatever typeface it already had.
            item.typeface?.let { text.typeface = it }
        }

        init {
            itemView.setOnClickListener { onClick(adapterPosition) }
        }
    }

    override fun processOnTouch(event: MotionEvent) = false
}
