package im.grouvi.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.grouvi.app.ui.activities.LauncherActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Drives the app as Android would: starts an activity, then each activity it starts in turn. */
object Screens {

    fun launch(): Activity = follow(start(LauncherActivity::class.java, Intent(Intent.ACTION_MAIN)))

    fun <T : Activity> start(type: Class<T>, intent: Intent): T {
        intent.setClassName(RuntimeEnvironment.getApplication(), type.name)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        ShadowLooper.idleMainLooper()
        return activity
    }

    /** Starts whatever the given activity started, until one starts nothing more. */
    fun follow(from: Activity): Activity {
        var activity = from
        while (true) {
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return activity
            @Suppress("UNCHECKED_CAST")
            activity = start(Class.forName(next.component!!.className) as Class<Activity>, next)
        }
    }

    /** The texts of the visible text views, in screen order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
