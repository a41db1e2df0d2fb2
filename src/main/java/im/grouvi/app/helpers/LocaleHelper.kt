package im.grouvi.app.helpers

import android.content.Context
import android.content.res.Configuration
import android.preference.PreferenceManager
import java.util.Locale

/**
 * The app's own language choice, kept in the default shared preferences and applied to each
 * context as it is attached. Preferences can't be used here: App.attachBaseContext runs before
 * App.context exists.
 */
object LocaleHelper {

    private const val SELECTED_LANGUAGE = "selected_language"

    /** Language codes offered on the language screen; the first is the fallback. */
    val supportedLanguages = listOf("en", "ru")

    fun onAttach(context: Context): Context = applyLanguage(context, getLanguage(context))

    /** The chosen language, else the device's when supported, else English. */
    fun getLanguage(context: Context): String =
            PreferenceManager.getDefaultSharedPreferences(context).getString(SELECTED_LANGUAGE, null)
                    ?: Locale.getDefault().language.takeIf { it in supportedLanguages }
                    ?: supportedLanguages[0]

    /** Saves the choice and applies it to the context's resources at once. */
    fun setLocale(context: Context, language: String): Context {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SELECTED_LANGUAGE, language).apply()
        return applyLanguage(context, language)
    }

    private fun applyLanguage(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return context
    }
}
