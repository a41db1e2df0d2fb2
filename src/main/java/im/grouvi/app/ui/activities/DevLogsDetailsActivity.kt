/*
 * Shows the log entries whose tag is in the list passed by DevLogsActivity, in date order, as one
 * formatted line per row. The tags arrive as a string-array-list extra under keyLogTags, which is
 * built by getIntent. The screen closes at once if that extra is missing. The Copy menu action
 * puts the same formatted lines, joined with newlines, on the clipboard.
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
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.core.LogHelper
import im.grouvi.app.helpers.TextHelper

class DevLogsDetailsActivity : ToolbarActivity() {

    private lateinit var logTags: List<String>
    private lateinit var logItems: List<LogHelper.LogItem>

    private var adapter: LogAdapter? = null

    companion object {
        /**
         * Used by both getIntent and onCreate, so the extra is written and read under the same
         * key.
         */
        val keyLogTags = "keyLogTags"

        /**
         * Takes an ArrayList because putStringArrayListExtra requires that type.
         */
        fun getIntent(context: Context, logTags: ArrayList<String>): Intent {
            val intent = Intent(context, DevLogsDetailsActivity::class.java)
            intent.putStringArrayListExtra(keyLogTags, logTags)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbarTitle.text = "Log"
        setContentView(R.layout.activity_dev_logs_viewer)

        val recyclerView: RecyclerView = findViewById(kg.jia.R.id.recycler_view)

        // Finishing and returning here means logTags, logItems and the adapter are never set for
        // an intent without the tag list.
        if (!intent.hasExtra(keyLogTags)) {
            finish()
            return
        }

        logTags = intent.getStringArrayListExtra(keyLogTags)
        // Keeps only the items whose tag was selected, then sorts them by date; for example, dates
        // 5, 2, 9 become 2, 5, 9, and sortedBy is stable, so items with equal dates keep their
        // LogHelper order.
        logItems = LogHelper.items.filter { x -> logTags.contains(x.logTag) }.sortedBy { x -> x.date }

        adapter = LogAdapter(logItems)
        recyclerView.layoutManager = LinearLayoutManager(applicationContext)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_debug_log, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // This is the reverse of DevLogsActivity, since the menu resource is shared.
        menu.findItem(R.id.menu_action_show).isVisible = false
        menu.findItem(R.id.menu_action_copy).isVisible = true
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.menu_action_copy -> {
                // Every line gets a trailing "\n", so the text ends with a newline, and an empty
                // logItems copies an empty string.
                val builder = StringBuilder()

                logItems.forEach {
                    builder.append(it.getFormattedLog()).append("\n")
                }

                TextHelper.copyTextToClipboard(builder.toString())
            }
        }
        // The copy branch does not return early, so every selection ends here with the result of
        // super.
        return super.onOptionsItemSelected(menuItem)
    }

    inner class LogAdapter(private val logList: List<LogHelper.LogItem>) : RecyclerView.Adapter<LogAdapter.LogDetailsViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogDetailsViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.devlog_list_row, parent, false)

            return LogDetailsViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: LogDetailsViewHolder, position: Int) {
            val logItem = logList[position]

            // Each row shows the same getFormattedLog text that the Copy action places on the
            // clipboard.
            holder.logText.text = logItem.getFormattedLog()
        }

        override fun getItemCount(): Int {
            return logList.size
        }

        inner class LogDetailsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var logText: TextView = view.findViewById(R.id.text) as TextView
        }
    }
}
