/*
 * TextWatcher base whose before-change and on-change callbacks do nothing, so a subclass supplies
 * only afterTextChanged.
 */
package im.grouvi.app.listeners

import android.text.Editable
import android.text.TextWatcher

abstract class AfterTextChangeListener : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    abstract override fun afterTextChanged(s: Editable)
}
