/*
 * Start-up screen that runs a sync through AppSyncViewModel and shows either a progress bar or a
 * retry button with the view model's message. The view model signals through two live events: one
 * asks for the controls to be redrawn, the other opens MainActivity with the launch URI and closes
 * this screen.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import im.grouvi.app.R
import im.grouvi.app.viewmodels.AppSyncViewModel

class AppSyncActivity : AppActivity() {
    private lateinit var viewModel: AppSyncViewModel
    private lateinit var progressView: View
    private lateinit var descriptionTextView: TextView
    private lateinit var retryButton: Button

    override fun onPreCreate() {
        super.onPreCreate()
        // super.onCreate calls this first, so the view model is ready before any views or
        // observers are set up below.
        viewModel = ViewModelProviders.of(this)[AppSyncViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_sync)
        progressView = findViewById(kg.jia.R.id.progress_bar)
        descriptionTextView = findViewById(R.id.description_text_view)
        retryButton = findViewById(R.id.retry_button)

        retryButton.setOnClickListener { viewModel.sync() }

        viewModel.controlsLiveEvent.observe(this, Observer { syncControls() })
        viewModel.openMainLiveEvent.observe(this, Observer {
            // Passes on the URI this screen was started with; finish keeps Back from returning
            // here.
            MainActivity.start(this, intent.data)
            finish()
        })

        // Runs on each onCreate, including after a configuration change.
        viewModel.sync()
    }

    private fun syncControls() {
        // The progress bar and the retry button are never shown together: while syncing only
        // progress shows, otherwise only retry.
        progressView.visibility = if (viewModel.syncing) View.VISIBLE else View.GONE
        retryButton.visibility = if (viewModel.syncing) View.GONE else View.VISIBLE
        descriptionTextView.text = viewModel.message
    }

    companion object {
        /** The launch URI rides along to MainActivity once the sync is done. */
        fun start(context: Context, uri: Uri? = null) {
            context.startActivity(Intent(context, AppSyncActivity::class.java).setData(uri))
        }
    }
}
