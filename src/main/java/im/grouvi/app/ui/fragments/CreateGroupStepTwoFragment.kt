/*
 * Second step of group creation, where the user picks the audience (public, private or anonymous),
 * a display name for anonymous groups and a read-only flag. The view model is taken from the host
 * activity, so the other steps see the same state, and its fakeNameErrorLiveData feeds errors back
 * onto the name field. Every click goes through onClick: the radio items use check() for mutual
 * exclusion, then both visibility helpers run again. The next button copies the choices into the
 * view model and calls next().
 */
package im.grouvi.app.ui.fragments

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.entity.Privacy
import im.grouvi.app.listeners.AfterTextChangeListener
import im.grouvi.app.ui.extensions.SettingItemRadioButtonView
import im.grouvi.app.ui.extensions.SettingItemView
import im.grouvi.app.viewmodels.CreateGroupViewModel

class CreateGroupStepTwoFragment : Fragment(), View.OnClickListener {

    private lateinit var radioItemPublic: SettingItemRadioButtonView

    private lateinit var radioItemPrivate: SettingItemRadioButtonView

    private lateinit var radioItemAnonymous: SettingItemRadioButtonView

    private lateinit var fakeNameContainer: View

    private lateinit var fakeNameEditText: EditText

    private lateinit var fakeNameLayout: TextInputLayout

    private lateinit var nextButton: TextView

    private lateinit var readOnlySwitch: SettingItemView

    private var viewModel: CreateGroupViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity rather than the fragment. With no activity it stays null, and
        // every viewModel?. call below then does nothing.
        viewModel = activity?.let { ViewModelProviders.of(it).get(CreateGroupViewModel::class.java) }
        viewModel?.fakeNameErrorLiveData?.observe(this, Observer {
            fakeNameLayout.error = it
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_create_group_step_two, null)
        initUI(view)
        return view
    }

    private fun initUI(view: View) {
        radioItemPublic = view.findViewById(R.id.step_two_radio_public)
        radioItemAnonymous = view.findViewById(R.id.step_two_radio_anonymous)
        radioItemPrivate = view.findViewById(R.id.step_two_radio_private)
        readOnlySwitch = view.findViewById(R.id.read_only_switch)
        // Runs before any radio item is checked here. It shows or hides the switch from
        // isReadOnlyGroupAllowed and the anonymous item's current state.
        updateReadOnlySwitchVisibility()
        // The anonymous option appears only when the view model reports it as available.
        radioItemAnonymous.visibility = if (viewModel?.isAnonymousGroupsAvailable == true) View.VISIBLE else View.GONE
        fakeNameContainer = view.findViewById(R.id.step_two_fake_name_container)
        fakeNameEditText = view.findViewById(R.id.step_two_fake_name_edit_text)
        fakeNameLayout = view.findViewById(R.id.step_two_fake_name_layout)
        fakeNameEditText.addTextChangedListener(object : AfterTextChangeListener() {
            override fun afterTextChanged(s: Editable) {
                fakeNameLayout.isErrorEnabled = false
                fakeNameLayout.isCounterEnabled = true
                // Without a view model the counter limit falls back to 0.
                fakeNameLayout.counterMaxLength = viewModel?.fakeUserNameMaxLength ?: 0
                // Drop line breaks and collapse doubled whitespace into a single space
                val s1 = s.toString()
                        .replace("[\\n]".toRegex(), "")
                        .replace("[\\s]{2}".toRegex(), " ")
                // setText fires this listener again, so text is only rewritten when cleanup
                // changed it; the next pass finds it equal and stops. Example: "a   b" (three
                // spaces) becomes "a  b" on the first pass and "a b" on the second.
                if (s.toString() != s1) {
                    fakeNameEditText.setText(s1)
                    // setText resets the cursor, so it is moved back to the end.
                    fakeNameEditText.setSelection(fakeNameEditText.length())
                }
            }
        })
        // Public is the starting choice, which privacy also returns when no item is checked.
        radioItemPublic.isChecked = true
        readOnlySwitch.setOnClickListener(this)
        radioItemPublic.setOnClickListener(this)
        radioItemPrivate.setOnClickListener(this)
        radioItemAnonymous.setOnClickListener(this)

        nextButton = view.findViewById(R.id.create_group_button)
        // In the localized case the button is restyled as an activated "done" button.
        if (viewModel?.isAppLocalized == true) {
            nextButton.setText(R.string.main_groups_create_group_select_audience_done)
            nextButton.setBackgroundResource(R.drawable.done_btn_rounded_corner_bg)
            nextButton.setTextColor(Color.WHITE)
            nextButton.isActivated = true
        }
        nextButton.setOnClickListener(this)
    }

    /**
     * The fake name input is shown only while the anonymous audience is selected.
     */
    private fun updateFakeNameContainerVisibility() {
        if (radioItemAnonymous.isChecked) {
            fakeNameContainer.visibility = View.VISIBLE
        } else {
            fakeNameContainer.visibility = View.GONE
        }
    }

    private fun updateReadOnlySwitchVisibility() {
        if (viewModel?.isReadOnlyGroupAllowed == true && !radioItemAnonymous.isChecked) {
            readOnlySwitch.visibility = View.VISIBLE
        } else {
            readOnlySwitch.visibility = View.GONE
            // Clearing the switch whenever it is hidden keeps a stale true from reaching
            // isReadOnly.
            readOnlySwitch.setSwitchChecked(false)
        }
    }

    /**
     * Visibility is recomputed after every click, including the read-only switch and the next
     * button.
     */
    override fun onClick(view: View) {
        when (view) {
            radioItemAnonymous -> {
                check(radioItemAnonymous)
            }
            radioItemPrivate -> {
                check(radioItemPrivate)
            }
            radioItemPublic -> {
                check(radioItemPublic)
            }
            nextButton -> {
                // fakeUsername is copied whatever the audience. isSearchable is false only for
                // private, so anonymous groups count as searchable.
                viewModel?.privacy = privacy
                viewModel?.fakeUsername = fakeNameEditText.text.toString()
                viewModel?.isSearchable = !radioItemPrivate.isChecked
                viewModel?.isReadOnly = readOnlySwitch.itemSwitch.isChecked
                viewModel?.next()
            }
        }
        updateFakeNameContainerVisibility()
        updateReadOnlySwitchVisibility()
    }

    /**
     * Clears all three items and then checks the chosen one, so exactly one stays checked.
     */
    private fun check(radioItem: SettingItemRadioButtonView) {
        radioItemAnonymous.isChecked = false
        radioItemPrivate.isChecked = false
        radioItemPublic.isChecked = false
        radioItem.isChecked = true
    }

    val privacy: Privacy
        get() {
            // Checked in the order anonymous, then private, falling back to public.
            return if (radioItemAnonymous.isChecked) Privacy.ANONYMOUS else if (radioItemPrivate.isChecked) Privacy.PRIVATE else Privacy.PUBLIC
        }
}
