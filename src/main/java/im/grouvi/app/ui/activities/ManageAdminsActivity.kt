/*
 * Shows a channel's members in a paged list where the user can make members admins or demote
 * admins, with a search box that queries the server. The activity only draws and forwards: it
 * hands the channel id from the intent to ManageAdminsViewModel, observes its live data to refill
 * the adapter, show or hide an info line, show error alerts and redraw one member after a role
 * change. Adapter and dialog callbacks go back into the view model. Search state lives in the view
 * model's searchTerm, so an open search survives the activity being recreated.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.adapters.ManageAdminsAdapter
import im.grouvi.app.entity.GroupMember
import im.grouvi.app.entity.User
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.dialogs.ChangeMemberRoleDialogFragment

class ManageAdminsActivity: ToolbarActivity(),
    ManageAdminsAdapter.Listener,
    ChangeMemberRoleDialogFragment.Listener
{

    private var infoTextView: TextView? = null

    private lateinit var adapter: ManageAdminsAdapter
    private lateinit var viewModel: ManageAdminsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_users)
        setToolbarTitle(R.string.group_group_info_manage_admins_title)
        viewModel = ViewModelProviders.of(this).get(ManageAdminsViewModel::class.java)
        // A missing extra gives id 0. init ignores repeat calls, so a recreated activity keeps the
        // pages already loaded.
        viewModel.init(intent.getLongExtra(Constants.KEY_CHANNEL_ID, 0))
        adapter = ManageAdminsAdapter(this)
        val recyclerView = findViewById<RecyclerView>(kg.jia.R.id.recycler_view)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        infoTextView = findViewById<TextView>(kg.jia.R.id.info_text)
        // membersDataLiveData is only created inside init, so this observer must be attached after
        // the init call or the safe call would skip it.
        viewModel.membersDataLiveData?.observe(this, Observer {
            it?.let { adapter.setData(it) }
        })
        viewModel.infoLiveData.observe(this, Observer {
            when (it) {
                null -> infoTextView?.visibility = View.GONE
                else -> {
                    infoTextView?.setText(it)
                    infoTextView?.visibility = View.VISIBLE
                }
            }
        })
        viewModel.errorLiveEvent.observe(this, Observer {
            it?.let { AlertDialogFragment.newAlertMessage(it).show(supportFragmentManager, "error_alert") }
        })
        // The view model posts here on both success and failure, so the row is redrawn with either
        // the new role or its unchanged one.
        viewModel.changeMemberRoleLiveData.observe(this, Observer {
            it?.let { adapter.invalidateMemberView(it) }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.manage_admins, menu)
        val searchItem = menu.findItem(R.id.search)
        val searchView = searchItem.actionView as SearchView
        searchView.queryHint = App.s(R.string.group_group_info_manage_admins_search_placeholder)
        searchView.maxWidth = Int.MAX_VALUE
        searchView.imeOptions = searchView.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        // A non-null term means search was open before recreation. Expanding happens before the
        // expand listener is attached, so the restored term is not reset to an empty string.
        viewModel.searchTerm?.let { searchTerm ->
            searchItem.expandActionView()
            searchView.setQuery(searchTerm, false)
        }
        searchItem.setOnActionExpandListener(object: MenuItem.OnActionExpandListener {

            public override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                // An empty term clears the results and makes loadMoreSearch show the "enter at
                // least" hint.
                viewModel.searchTerm = ""
                return true
            }

            public override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                // The guard avoids running the setter again, which would cancel loads and
                // republish the list, when search is already off.
                if (viewModel.searchTerm != null) {
                    viewModel.searchTerm = null
                }
                return true
            }

        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            public override fun onQueryTextSubmit(query: String): Boolean = false

            public override fun onQueryTextChange(query: String): Boolean {
                // Text changes are ignored while searchTerm is null and when the text equals the
                // current term, so only a real edit in search mode restarts the query.
                viewModel.searchTerm?.takeIf { query != it }?.let { viewModel.searchTerm = query }
                return false
            }

        })
        searchView.setOnQueryTextFocusChangeListener(View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && viewModel.searchMembers.isEmpty()) {
                searchItem.collapseActionView()
            }
        })
        return true
    }

    public override fun onOpenProfile(user: User) {
        ProfileActivity.start(this, user)
    }

    // Demoting an admin happens at once. Promoting needs confirmation in
    // ChangeMemberRoleDialogFragment, whose callback onChangeMemberRole makes the same view model
    // call.
    public override fun onToggleAdmin(member: GroupMember) {
        if (member.role.isAdmin) {
            viewModel.changeMemberRole(member)
        }
        else {
            ChangeMemberRoleDialogFragment.newInstance(member)
                .show(supportFragmentManager, "change_role_confirm")
        }
    }

    // The view model decides from searchTerm whether the next page is a regular page or a search
    // page.
    public override fun onBottomReached() {
        viewModel.loadMore()
    }

    public override fun onChangeMemberRole(member: GroupMember) {
        viewModel.changeMemberRole(member)
    }

}
