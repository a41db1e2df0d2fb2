/*
 * Runs the opening of a direct chat with one user from a fragment that has no view, with
 * DirectChatHelperViewModel driving the flow. start attaches the fragment by tag; onPreCreate
 * obtains the view model and passes it the user id, and onCreate relies on viewModel already being
 * set before it registers observers and calls initiate. The view model's events toggle a progress
 * dialog, show a confirmation dialog, open the chat activity or show an error alert. Confirming
 * the dialog comes back through onInitialDirectChat, which calls startChat.
 */
package im.grouvi.app.ui.fragments

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.FragmentActivity

import im.grouvi.app.helpers.DirectChatHelperViewModel
import im.grouvi.app.ui.activities.AbstractChatActivity
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.dialogs.InitialDirectChatDialogFragment
import im.grouvi.app.ui.dialogs.ProgressDialogFragment
import im.grouvi.app.viewmodels.BaseViewModel

class DirectChatHelperFragment : AppFragment(), InitialDirectChatDialogFragment.Listener {
    private lateinit var viewModel: DirectChatHelperViewModel

    companion object {
        private const val keyUserId = "userId"

        /**
         * The id travels in the arguments bundle and defaults to 0 when no user id is passed.
         */
        fun start(activity: FragmentActivity, userId: Long = 0) {
            val bundle = Bundle()
            bundle.putLong(keyUserId, userId)
            val fragment = DirectChatHelperFragment()
            fragment.arguments = bundle

            val transaction = activity.supportFragmentManager.beginTransaction()
            // Added with a tag and no container, so the fragment has no place in the layout and
            // exists only to run the flow.
            transaction.add(fragment, "open_direct_chat_fragment")
            transaction.commit()
        }
    }

    override fun getBaseViewModel(): BaseViewModel? = viewModel

    override fun onPreCreate() {
        super.onPreCreate()

        viewModel = ViewModelProviders.of(this).get(DirectChatHelperViewModel::class.java)
        // The value is null only when arguments are missing; a bundle without the key yields 0.
        viewModel.init(arguments?.getLong(keyUserId))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.progressLiveEvent.observe(this, Observer {
            it?.let {
                fragmentManager?.let { manager ->
                    ProgressDialogFragment.toggle(manager, "start_chat_progress", it)
                }
            }
        })
        viewModel.initialAlertLiveEvent.observe(this, Observer {
            val dialog = InitialDirectChatDialogFragment()
            // Setting the target lets the dialog call onInitialDirectChat on this fragment; the
            // request code is 1.
            dialog.setTargetFragment(this@DirectChatHelperFragment, 1)
            dialog.show(fragmentManager, "initial_direct_chat")
        })
        viewModel.startLiveEvent.observe(this, Observer {
            it?.let { membership ->
                activity?.let {
                    AbstractChatActivity.start(it, membership.membership, membership.channel)
                }
            }
        })
        viewModel.errorLiveEvent.observe(this, Observer {
            it?.let {
                AlertDialogFragment.newAlertMessage(it).show(fragmentManager, "alert")
            }
        })
        // Called last, after every observer above has been registered.
        viewModel.initiate()
    }

    override fun onInitialDirectChat() {
        viewModel.startChat()
    }

}
