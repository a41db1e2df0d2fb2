/*
 * Runs an action that needs a runtime permission, requesting the permission first when it is
 * missing. performWithPermission runs the action at once if the permission is granted. Otherwise
 * it stores the action and requests the permission, and onRequestPermissionsResult runs the stored
 * action on a grant or shows an alert on a denial.
 */
package im.grouvi.app.ui.fragments

import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity

import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.ui.dialogs.AlertDialogFragment

open class AppDialogFragment: DialogFragment() {

    /**
     * Used when permissions are requested
     */
    private var pendingRunnable: Runnable? = null

    protected fun performWithPermission(permission: String, runnable: Runnable) {
        // With no attached activity the check yields null, not PERMISSION_GRANTED, so the request
        // path is taken.
        if (activity?.let { ActivityCompat.checkSelfPermission(it, permission) } == PackageManager.PERMISSION_GRANTED) {
            runnable.run()
        } else {
            requestPermissions(arrayOf(permission), Constants.REQUEST_CODE_PERMISSION)
            // Only one action is kept; a second request made before the result arrives replaces
            // the first.
            pendingRunnable = runnable
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == Constants.REQUEST_CODE_PERMISSION) {
            // Only the first result is checked; an empty result array, as from a cancelled
            // request, is treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pendingRunnable?.run()
            } else {
                showPermissionError()
            }
        }
    }

    /**
     * Subclasses may override this to react to a denied permission in another way.
     */
    open protected fun showPermissionError() {
        val fragment = AlertDialogFragment.newAlertMessage(R.string.you_need_to_allow_this_permission)
        (activity as? AppCompatActivity)?.supportFragmentManager.let {
            fragment.show(it, "alert_message")
        }
    }

}
