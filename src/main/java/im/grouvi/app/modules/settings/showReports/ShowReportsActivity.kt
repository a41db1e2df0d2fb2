/*
 * Shows a list of reports handed over by the launching intent and opens a user profile when a row
 * is tapped. `start` encodes the reports as a JSON string extra. `onPreCreate` decodes that extra
 * and initialises the view model with the list. `onCreate` then connects the adapter to the view
 * model and observes three streams: the item list, error messages and profile-opening events.
 */
package im.grouvi.app.modules.settings.showReports

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Report
import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.dialogs.AlertDialogFragment

class ShowReportsActivity : ToolbarActivity() {

    companion object {
        /**
         * Intent extra key, shared by `start` (which writes it) and `onPreCreate` (which reads
         * it).
         */
        private const val keyReportsList = "reports_list"
        fun start(context: Context, reports: List<Report>) {
            val intent = Intent(context, ShowReportsActivity::class.java)
            // Reports travel as a JSON string, so `onPreCreate` must decode them with the same
            // element type, `Report`.
            intent.putExtra(keyReportsList, reports.toJsonString())
            context.startActivity(intent)
        }
    }

    override fun onPreCreate() {
        // A missing extra, a parse failure (caught below) or a null parse result all end in an
        // empty list, so the screen shows no rows instead of failing.
        val reportList = intent.getStringExtra(keyReportsList)?.let {
            try {
                // The anonymous `TypeToken` subclass keeps the generic `List<Report>` type at
                // runtime; erasure would otherwise hide the element type from Gson.
                val type = object : TypeToken<List<Report>>() {}.type
                GsonFactory.gson.fromJson<List<Report>>(it, type)
            } catch (jpe: JsonParseException) {
                jpe.printStackTrace()
                null
            }
        } ?: listOf()

        // `ViewModelProviders` returns the same instance across configuration changes, so `init`
        // may run again on a view model that already holds data.
        viewModel = ViewModelProviders.of(this).get(ShowReportsViewModel::class.java)
        viewModel.init(reportList)
    }

    private lateinit var adapter: ShowReportsAdapter
    /**
     * Set in `onPreCreate` and read throughout `onCreate`. `onPreCreate` must therefore run first,
     * or the lateinit access throws.
     */
    private lateinit var viewModel: ShowReportsViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_reports)

        setToolbarTitle(R.string.settings_admin_groups_reporters)
        // Row taps go to the view model, which decides the outcome, such as emitting on
        // `openProfileLiveEvent`.
        adapter = ShowReportsAdapter(object : ShowReportsAdapter.Listener {
            override fun onItemClick(position: Int) {
                viewModel.onReportItemClicked(position)
            }
        })
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Each emission replaces the whole list and redraws every row; null values are ignored.
        viewModel.itemsLiveData.observe(this, Observer {
            it?.run {
                adapter.items = this
                adapter.notifyDataSetChanged()
            }
        })

        viewModel.showErrorLiveEvent.observe(this, Observer {
            it?.run {
                AlertDialogFragment.newAlertMessage(this).show(supportFragmentManager, "error_alert")
            }
        })

        viewModel.openProfileLiveEvent.observe(this, Observer {
            it?.run {
                // The qualified `this` is needed because inside `run` the plain `this` is the user
                // id.
                ProfileActivity.start(this@ShowReportsActivity, userId = this)
            }
        })
    }
}
