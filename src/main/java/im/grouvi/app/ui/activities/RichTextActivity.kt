/*
 * Shows a page with a title and body taken from the login EULA strings, both formatted with the
 * app name, in a text view whose links can be tapped; the close button finishes the activity.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R

class RichTextActivity : AppActivity() {
    companion object {
        fun start(context: Context){
            context.startActivity(Intent(context, RichTextActivity::class.java))
        }
    }

    private lateinit var titleText: TextView
    private lateinit var contentText: TextView
    private var scrollView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rich_text)
        // initUI must run before show, because show writes to the lateinit views that initUI
        // assigns.
        initUI()
        show()
    }

    private fun initUI() {
        titleText = findViewById(R.id.activity_rich_text_title)
        contentText = findViewById(R.id.activity_rich_text_text)
        scrollView = findViewById(R.id.scroll_view)

        contentText.linksClickable = true
        // LinkMovementMethod is what makes link spans in the text respond to taps and scroll with
        // the text.
        contentText.movementMethod = LinkMovementMethod.getInstance()
        contentText.setLinkTextColor(App.c(R.color.blue))

        findViewById<View>(R.id.activity_rich_text_close).setOnClickListener {
            finish()
        }
    }

    private fun show() {
        val title = App.s(R.string.login_eula_title, App.s(R.string.app_name))
        val content = App.s(R.string.login_eula_text, App.s(R.string.app_name))

        // The title view is hidden, taking no space, when the formatted title comes out empty.
        titleText.visibility = if(title.isNotEmpty()) View.VISIBLE else View.GONE
        titleText.text = title
        contentText.text = content
    }
}
