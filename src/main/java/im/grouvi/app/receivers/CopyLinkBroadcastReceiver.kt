package im.grouvi.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import im.grouvi.app.helpers.TextHelper

/**
 * The "copy link" item of the in-app browser menu: the custom tab sends the page it shows as the
 * intent's data, which goes to the clipboard.
 */
class CopyLinkBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val url = intent.dataString ?: return
        TextHelper.copyTextToClipboard(url)
        Toast.makeText(context, url, Toast.LENGTH_SHORT).show()
    }
}
