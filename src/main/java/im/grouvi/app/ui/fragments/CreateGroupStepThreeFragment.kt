/*
 * Third step of group creation, where the user picks a worldwide or a local scope for the group.
 * The fragment shares the activity-scoped CreateGroupViewModel and observes its location and
 * location-error streams to update the local radio item's subtitle and error text. Tapping the
 * local item's arrow, or tapping the item while location is null, asks the listener to open a
 * location picker. The done button writes the choice into the view model and then advances it.
 * setListener must be called before any of these picker paths run, since the listener is
 * dereferenced with !!.
 */
package im.grouvi.app.ui.fragments

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.LocationDetails
import im.grouvi.app.listeners.CreateGroupListener
import im.grouvi.app.ui.extensions.SettingItemRadioButtonView
import im.grouvi.app.viewmodels.CreateGroupViewModel

class CreateGroupStepThreeFragment : Fragment(), View.OnClickListener {

  private var viewModel: CreateGroupViewModel? = null
  private lateinit var radioItemWorldwide: SettingItemRadioButtonView
  private lateinit var radioItemLocal: SettingItemRadioButtonView
  /**
   * The setter writes to the lateinit radioItemLocal, so it needs initUI to have run; LiveData
   * observers tied to this fragment deliver only once it is started, which is after onCreateView.
   * The default is non-null, so a plain tap opens the picker only after null is assigned.
   */
  var location: LocationDetails? = LocationDetails()
    set(location) {
      field = location
      radioItemLocal.setError(null)
      radioItemLocal.setSubtitle(location?.name)
    }

  private var listener: CreateGroupListener? = null
  private lateinit var doneButton: View


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    viewModel = activity?.let { ViewModelProviders.of(it).get(CreateGroupViewModel::class.java) }

    viewModel?.locationDetailsLiveData?.observe(this,
      Observer<LocationDetails> { details ->
        if (details != null) {
          location = details
        }
      }
    )

    viewModel?.locationErrorLiveData?.observe(this,
      Observer<Int?> { integer ->
        if (integer != null) {
          radioItemLocal.setError(App.s(integer))
        }
      }
    )
  }


  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val root = inflater.inflate(R.layout.fragment_create_group_step_three, null)

    initUI(root)

    return root
  }


  private fun initUI(root: View) {
    radioItemWorldwide = root.findViewById(R.id.step_three_radio_worldwide)
    radioItemLocal = root.findViewById(R.id.step_three_radio_local)
    // Local is checked by default, so pressing done with no other interaction stores isLocal =
    // true.
    radioItemLocal.isChecked = true
    doneButton = root.findViewById<View>(R.id.create_group_button)
    doneButton.isActivated = true

    radioItemWorldwide.setOnClickListener(this)
    radioItemLocal.setOnClickListener(this)
    doneButton.setOnClickListener(this)

    radioItemLocal.setHasArrow(true)
    radioItemLocal.setOnArrowClickListener { onLocationClick() }

    if (this.location != null) {
      radioItemLocal.setSubtitle(this.location!!.name)
    }
  }


  override fun onClick(v: View) {
    when {
      v === radioItemLocal -> {
        check(radioItemLocal)

        if (location == null) {
          listener!!.openLocationPicker()
        }
      }
      v === radioItemWorldwide -> {
        // Switching to worldwide clears any location error left on the local item.
        radioItemLocal.setError(null)
        check(radioItemWorldwide)
      }
      v === doneButton -> {
        // isLocal is set before next() so the view model sees the current choice when it advances.
        viewModel?.isLocal = radioItemLocal.isChecked
        viewModel?.next()
      }
    }
  }


  private fun onLocationClick() {
    check(radioItemLocal)

    listener!!.openLocationPicker()
  }


  /**
   * Unchecking both items before checking one keeps exactly one of the pair selected.
   */
  private fun check(radioItem: SettingItemRadioButtonView) {
    radioItemLocal.isChecked = false
    radioItemWorldwide.isChecked = false

    radioItem.isChecked = true
  }


  fun setListener(listener: CreateGroupListener) {
    this.listener = listener
  }

}
