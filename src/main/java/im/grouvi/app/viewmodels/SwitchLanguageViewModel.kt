/*
 * Lists the supported languages and the current one, both loaded at construction, and applies the
 * language the user picks.
 */
package im.grouvi.app.viewmodels

import android.arch.lifecycle.MutableLiveData
import im.grouvi.app.App
import im.grouvi.app.helpers.LocaleHelper
import im.grouvi.app.ui.SingleLiveEvent
import java.util.Locale

class SwitchLanguageViewModel : BaseViewModel() {
    var localesLiveData: MutableLiveData<List<Locale>> = MutableLiveData()
    var currentLocaleLiveData: MutableLiveData<Locale> = MutableLiveData()
    var finishLiveEvent = SingleLiveEvent<Unit>()

    init {
        // Each language code becomes a language-only Locale. The current locale is built the same
        // way, so equality checks match entries in this list.
        localesLiveData.value = LocaleHelper.supportedLanguages.map { Locale(it) }
        currentLocaleLiveData.value = Locale(LocaleHelper.getLanguage(App.context))
    }

    fun setCurrentLocale(locale: Locale) {
        // Choosing the current locale does nothing. Otherwise the new language is saved through
        // LocaleHelper and finishLiveEvent fires once.
        if (currentLocaleLiveData.value != locale) {
            currentLocaleLiveData.value = locale
            LocaleHelper.setLocale(App.context, locale.language)
            finishLiveEvent.call()
        }
    }
}
