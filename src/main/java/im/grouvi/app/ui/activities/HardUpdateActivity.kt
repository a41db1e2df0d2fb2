/*
 * Shows a screen with one button that fires an ACTION_VIEW intent for the URI held in a string
 * resource. The update itself is left to whichever app handles that URI.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import im.grouvi.app.App
import im.grouvi.app.R

class HardUpdateActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hard_update)
        findViewById<View>(R.id.update_button).setOnClickListener { v ->
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(App.s(R.string.play_store_intent_uri))
                )
            )
        }
    }
}
