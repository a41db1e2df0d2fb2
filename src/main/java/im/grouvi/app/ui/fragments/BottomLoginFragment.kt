/*
 * Builds a login dialog pinned to the bottom of the screen, which the user can drag down to close
 * through the base class's touch handling. onCreateDialog inflates and wires the lazily created
 * container. It shows only the login methods that AppHelper reports. The EULA checkbox and button
 * group are kept in fields that onCreateDialog sets and login reads. A login goes ahead only when
 * the box is checked: it first checks for Play Services, then hands off to LoginHelper and
 * dismisses.
 */
package im.grouvi.app.ui.fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.TextView

import com.google.android.gms.common.ConnectionResult.SUCCESS
import com.google.android.gms.common.GoogleApiAvailability

import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.helpers.LoginMethod
import im.grouvi.app.ui.activities.RichTextActivity

class BottomLoginFragment : BottomSliderDialogFragment() {

    /**
     * Inflated on first access with no parent; the base class returns this same instance from
     * getView, so every lookup here works on one view tree.
     */
    override val containerView: ViewGroup by lazy { View.inflate(context, R.layout.fragment_bottom_login, null) as ViewGroup }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no activity there is no builder, so every dialog step below is skipped and the
        // superclass dialog is returned at the end, though the container is still wired.
        val builder = if (activity != null) AlertDialog.Builder(activity!!, R.style.BottomDialog) else null
        // A missing bundle or key gives 0, which keeps the layout's default title because only
        // positive ids are applied below.
        val titleId = arguments?.getInt(Constants.KEY_TITLE) ?: 0
        builder?.setView(containerView)
        val alertDialog = builder?.create()
        // Full width, height of the content, anchored to the bottom, with a transparent background
        // so only the layout's own drawing shows.
        alertDialog?.window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
        alertDialog?.window?.setGravity(Gravity.BOTTOM)
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Wrapper touches feed the base class's drag-to-dismiss tracking; returning true consumes
        // the DOWN, so the following MOVE and UP events keep arriving here.
        containerView.findViewById<View>(R.id.wrapper)?.setOnTouchListener { _, event ->
            processOnTouch(event)
            true
        }
        if (titleId > 0) {
            containerView.findViewById<TextView>(R.id.login_title).setText(titleId)
        }
        loginButtons = containerView.findViewById(R.id.login_buttons)
        eulaCheckbox = containerView.findViewById<CheckBox>(R.id.login_eula_checkbox).apply {
            // Dimming to 0.2 is only visual; the buttons stay clickable and login() checks the box
            // state itself.
            setOnCheckedChangeListener { _, isChecked ->
                loginButtons?.alpha = if (isChecked) 1.0f else 0.2f
            }
        }
        containerView.findViewById<View>(R.id.mobile_login_button)?.setOnClickListener {
            login(it.id)
        }
        containerView.findViewById<View>(R.id.email_login_button)?.setOnClickListener {
            login(it.id)
        }
        containerView.findViewById<View>(R.id.cancel_button)?.setOnClickListener { dismiss() }
        containerView.findViewById<View>(R.id.login_eula_button)?.setOnClickListener {
            activity?.let {
                RichTextActivity.start(it)
            }
        }
        // A method missing from AppHelper.getLoginMethods() hides its button, and this is
        // recomputed each time the dialog is created.
        containerView.findViewById<View>(R.id.email_login_button)?.visibility = if (AppHelper.getLoginMethods().contains(LoginMethod.EMAIL)) VISIBLE else GONE
        containerView.findViewById<View>(R.id.mobile_login_button)?.visibility = if (AppHelper.getLoginMethods().contains(LoginMethod.PHONE)) VISIBLE else GONE
        return alertDialog ?: super.onCreateDialog(savedInstanceState)
    }

    /**
     * Stays null until onCreateDialog runs, and login then treats it as unchecked.
     */
    private var eulaCheckbox: CheckBox? = null

    private var loginButtons: View? = null

    /**
     * With the box unchecked nothing happens and the dialog stays open. Once it is checked the
     * dialog dismisses whether or not Play Services is present; only the LoginHelper hand-off
     * depends on that check. Any id other than the email button goes to mobile login.
     */
    private fun login(viewId: Int) {
        if (eulaCheckbox?.isChecked == true) {
            if (hasPlayServices()) {
                activity?.let {
                    if (viewId == R.id.email_login_button) {
                        LoginHelper.loginWithEmail(it)
                    } else {
                        LoginHelper.loginWithMobile(it)
                    }
                }
            }
            dismiss()
        }
    }

    /**
     * Returns true only for SUCCESS. If the error is one the user can resolve, Google's error
     * dialog is shown before returning false; other errors return false without showing anything.
     */
    private fun hasPlayServices(): Boolean {
        val instance = GoogleApiAvailability.getInstance()
        val numberOfErrorCode = instance.isGooglePlayServicesAvailable(context)
        if (numberOfErrorCode != SUCCESS) {
            if (instance.isUserResolvableError(numberOfErrorCode)) {
                instance.getErrorDialog(activity, numberOfErrorCode, 1000).show()
            }
            return false
        }
        return true
    }

}
