/*
 * Lets the user pick an app language from a list. The view model supplies the available locales
 * and the current one through LiveData, and the observers copy each into the adapter. A tap in the
 * adapter comes back through `onLanguageSelected` to the view model. The view model's finish event
 * relaunches the main screen on the settings tab.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.LanguagesAdapter
import im.grouvi.app.entity.AppTabItem
import im.grouvi.app.viewmodels.SwitchLanguageViewModel
import java.util.Locale

class SwitchLanguageActivity : ToolbarActivity(), LanguagesAdapter.SelectLanguageListener {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SwitchLanguageActivity::class.java))
        }
    }

    private lateinit var viewModel: SwitchLanguageViewModel
    private lateinit var languagesRecyclerView: RecyclerView

    override fun onPreCreate() {
        super.onPreCreate()

        // Created in `onPreCreate`, ahead of `onCreate`, so the observers registered there can use
        // it.
        viewModel = ViewModelProviders.of(this).get(SwitchLanguageViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_switch_language)
        setToolbarTitle(R.string.settings_language_title)

        val languagesAdapter = LanguagesAdapter(this)

        languagesRecyclerView = findViewById(R.id.languages)
        languagesRecyclerView.layoutManager = LinearLayoutManager(this)
        languagesRecyclerView.adapter = languagesAdapter

        // Null emissions are ignored, and each change rebinds every row via
        // `notifyDataSetChanged`.
        viewModel.currentLocaleLiveData.observe(this, Observer { locale ->
            if (locale != null) {
                languagesAdapter.currentLocale = locale
                languagesAdapter.notifyDataSetChanged()
            }
        })
        // The list is replaced as a whole rather than merged.
        viewModel.localesLiveData.observe(this, Observer { languages ->
            if (languages != null) {
                languagesAdapter.languages = languages
                languagesAdapter.notifyDataSetChanged()
            }
        })
        // Restart the main screen on the settings tab so the new locale is applied
        viewModel.finishLiveEvent.observe(this, Observer {
            // The application context is used instead of this activity.
            MainActivity.startAsNewTask(App.context, activeTab = AppTabItem.SettingsTab())
        })
    }

    override fun onLanguageSelected(locale: Locale) {
        // The adapter is not updated here; the change reaches it through the current-locale
        // observer.
        viewModel.setCurrentLocale(locale)
    }
}
