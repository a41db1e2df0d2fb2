package im.grouvi.app.ui.activities

import android.os.Bundle

import im.grouvi.app.AppSession
import im.grouvi.app.core.Preferences

class LauncherActivity : AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The app is already running in another task; don't start it again
        if(!this.isTaskRoot){
            finish()
            return
        }

        // Saved auth data without a live session is synced first; the launch URI goes to MainActivity
        // either way.
        if (!AppSession.isLoggedIn() && Preferences.authData != null) {
            AppSyncActivity.start(this, intent.data)
        } else {
            MainActivity.start(this, intent.data)
        }

        // Finishes in both branches so the launcher does not stay on the back stack.
        finish()

    }
}
