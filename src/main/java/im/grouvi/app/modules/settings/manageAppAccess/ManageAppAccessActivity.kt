/*
 * Shows the access options as a checkable list and takes its data from ManageAppAccessViewModel
 * rather than from the module's presenter. onCreate builds the list and then observes four
 * streams: items, add-user navigation, errors and warnings. Each stream updates the widgets. Row
 * taps are passed to the view model.
 */
package im.grouvi.app.modules.settings.manageAppAccess

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import im.grouvi.app.R
import im.grouvi.app.ui.activities.SettingsAddUserActivity
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.dialogs.AlertDialogFragment

import kotlinx.android.synthetic.main.activity_settings_app_access.*

class ManageAppAccessActivity : ToolbarActivity(), SettingItemsWithCheckMarkAdapter.SelectItemListener {
    // Assigned in onPreCreate. ViewModelProviders returns the same instance to this activity
    // across configuration changes.
    private lateinit var viewModel: ManageAppAccessViewModel
    private lateinit var adapter: SettingItemsWithCheckMarkAdapter

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(ManageAppAccessViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_app_access)
        setToolbarTitle(R.string.settings_admin_app_access_title)

        adapter = SettingItemsWithCheckMarkAdapter(this)
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter

        setting_app_access_add_users.setOnClickListener {
            SettingsAddUserActivity.start(this)
        }

        // Null values are ignored. The first list hides the spinner and shows the add-users
        // button. notifyDataSetChanged redraws every row.
        viewModel.itemsLiveData.observe(this, Observer {
            it?.let{
                progress_bar.visibility = View.GONE
                adapter.items = it
                adapter.notifyDataSetChanged()
                setting_app_access_add_users.visibility = View.VISIBLE
            }
        })

        viewModel.openAddNewUserScreenLiveEvent.observe(this, Observer {
            SettingsAddUserActivity.start(this)
        })

        // The spinner is hidden even when the value is null. A non-null id replaces the list and
        // the button with the info text.
        viewModel.showErrorLiveEvent.observe(this, Observer {
            progress_bar.visibility = View.GONE
            it?.let {
                recycler_view.visibility = View.GONE
                setting_app_access_add_users.visibility = View.GONE
                info_text.text = getString(it)
                info_text.visibility = View.VISIBLE
            }
        })

        // Shows a dialog and leaves the list in place.
        viewModel.showWarningLiveEvent.observe(this, Observer {
            it?.let{
                AlertDialogFragment.newAlertMessage(it).show(supportFragmentManager, "error_alert")
            }
        })

        // Called only after every observer is attached.
        viewModel.init()
    }

    override fun onItemSelected(item: AppAccessModule.AccessItem) = viewModel.onItemSelected(item)
}
