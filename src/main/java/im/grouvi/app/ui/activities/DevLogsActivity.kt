/*
 * Shows each distinct log tag from LogHelper.items as a checkable row and lets the user pick which
 * tags to view. Taps go from CheckBoxViewHolder to LogAdapter, which toggles the tag in
 * selectedTags and redraws that row. The Show menu action passes the current selection to
 * DevLogsDetailsActivity. This screen and the details screen inflate the same menu resource, and
 * each hides the action it does not use.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.core.LogHelper
import im.grouvi.app.listeners.OnItemClickListener

class DevLogsActivity : ToolbarActivity() {

    private lateinit var logTags: List<String>

    private var adapter: LogAdapter? = null

    companion object {
        /**
         * Opens this screen with no extras, since it reads its data directly from LogHelper.items.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, DevLogsActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbarTitle.text = "Debug Log"
        setContentView(R.layout.activity_dev_logs_viewer)

        val recyclerView: RecyclerView = findViewById(kg.jia.R.id.recycler_view)

        // distinct keeps the first occurrence of each tag, so rows follow the order of first
        // appearance; for example, tags [A, B, A, C] give rows [A, B, C].
        logTags = LogHelper.items.map { x -> x.logTag }.distinct()

        adapter = LogAdapter(logTags)
        val mLayoutManager = LinearLayoutManager(applicationContext)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_debug_log, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Only Show is visible here, and only Copy is visible in DevLogsDetailsActivity.
        menu.findItem(R.id.menu_action_show).isVisible = true
        menu.findItem(R.id.menu_action_copy).isVisible = false

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.menu_action_show -> {
                // adapter is null until onCreate has run, so the safe call yields null and nothing
                // is started.
                val list = adapter?.selectedTags
                // With no tag selected, the click falls through to super and no screen opens.
                if (list != null && list.isNotEmpty()) {
                    startActivity(DevLogsDetailsActivity.getIntent(this, list))
                    return true
                }
            }
        }

        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * The holder does not track selection itself; it only reports the clicked adapterPosition to
     * the listener, which here is the LogAdapter.
     */
    inner class CheckBoxViewHolder(view: View, var listener: OnItemClickListener) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.checkbox_view_holder_text)
        val checkbox: CheckBox = view.findViewById(R.id.checkbox_view_holder_checkbox)

        init {
            view.setOnClickListener {
                listener.onItemClick(adapterPosition)
            }
        }

        fun bind(title: String, number: String, checked: Boolean) {
            this.title.text = title
            this.checkbox.isChecked = checked
        }
    }

    /**
     * Selection is stored by tag string in selectedTags, not in the holders, so it survives view
     * recycling.
     */
    inner class LogAdapter(private val logTags: List<String>) : RecyclerView.Adapter<CheckBoxViewHolder>(), OnItemClickListener {
        val selectedTags = ArrayList<String>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckBoxViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_debug_tag, parent, false)

            return CheckBoxViewHolder(itemView, this)
        }

        override fun onBindViewHolder(holder: CheckBoxViewHolder, position: Int) {
            val item = logTags[position]

            holder.title.text = item
            // The checkbox is set from selectedTags on every bind, so a reused holder never keeps
            // the checked state of another row.
            holder.checkbox.isChecked = selectedTags.contains(item)
        }

        override fun getItemCount(): Int {
            return logTags.size
        }

        /**
         * Toggles membership; for example, the first tap on a row tagged "B" adds "B" and a second
         * tap removes it.
         */
        override fun onItemClick(position: Int) {
            if (selectedTags.contains(logTags[position])) {
                selectedTags.remove(logTags[position])
            }
            else {
                selectedTags.add(logTags[position])
            }
            // Rebinding the single row makes onBindViewHolder redraw the checkbox from the updated
            // selectedTags.
            this.notifyItemChanged(position)
        }
    }
}
