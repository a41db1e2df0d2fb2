/*
 * Shows a list of locales as selectable rows, each titled with the language's own name for itself.
 * The row whose locale equals currentLocale is marked, and taps are reported to the listener with
 * the tapped locale.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import im.grouvi.app.R

import java.util.Locale

class LanguagesAdapter(
    var listener: SelectLanguageListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Compared with equals to each row's locale, so a match needs the same language, country and
     * variant; null marks no row.
     */
    var currentLocale: Locale? = null

    /**
     * Read directly by getItemCount and onBindViewHolder, so positions always index into its
     * current contents.
     */
    var languages: List<Locale> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return LanguageViewHolder(inflater.inflate(R.layout.view_holder_language, parent, false))
    }

    override fun getItemCount(): Int {
        return languages.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LanguageViewHolder) {
            val locale = languages[position]

            // Language name is shown capitalized, in its own language
            val title = locale.getDisplayLanguage(locale).capitalize()
            // The divider is hidden only on the last row: with three languages, positions 0 and 1
            // get one and position 2 does not.
            holder.bind(title, locale == currentLocale, position < languages.size - 1) { listener.onLanguageSelected(locale) }
        }
    }

    inner class LanguageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val title: TextView = view.findViewById(R.id.title)
        val currentIndicator: ImageView = view.findViewById(R.id.current_indicator)
        val bottomDividerLine: View = view.findViewById(R.id.bottom_divider_line)
        val languageWrapper: View = view.findViewById(R.id.language_wrapper)

        fun bind(title: String, isCurrent: Boolean, hasBottomDivider: Boolean, onClick: () -> Unit) {
            this.title.text = title

            currentIndicator.visibility = if (isCurrent) View.VISIBLE else View.GONE
            bottomDividerLine.visibility = if (hasBottomDivider) View.VISIBLE else View.GONE
            // Reassigned on every bind, so a recycled holder reports the locale it shows now.
            languageWrapper.setOnClickListener { onClick() }
        }
    }

    interface SelectLanguageListener {
        fun onLanguageSelected(locale: Locale)
    }
}
