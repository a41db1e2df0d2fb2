/*
 * Hosts either the groups list or the directs list, both in their Hidden mode, chosen by the Mode
 * passed to start. The mode travels as a Serializable enum extra and decides which fragment
 * replaces the holder layout.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import im.grouvi.app.R
import im.grouvi.app.ui.fragments.DirectsFragment
import im.grouvi.app.ui.fragments.GroupsFragment
import im.grouvi.app.viewmodels.AbstractChannelItemsViewModel

class HiddenMembershipsActivity : NoToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_holder)

        // Assumes the activity was launched through start. Without the extra the null cannot be
        // cast to Mode, so onCreate throws.
        val mode = intent.getSerializableExtra(keyMode) as Mode

        val fragment = when (mode) {
            Mode.Groups -> GroupsFragment.newInstance(AbstractChannelItemsViewModel.Mode.Hidden)
            Mode.Directs -> DirectsFragment.newInstance(AbstractChannelItemsViewModel.Mode.Hidden)
        }

        supportFragmentManager.beginTransaction().replace(R.id.fragment_holder, fragment).commit()
    }

    enum class Mode {
        Groups,
        Directs
    }

    companion object {

        private const val keyMode = "mode"

        fun start(context: Context, mode: Mode) {
            val intent = Intent(context, HiddenMembershipsActivity::class.java)
            intent.putExtra(keyMode, mode)
            context.startActivity(intent)
        }

    }

}
