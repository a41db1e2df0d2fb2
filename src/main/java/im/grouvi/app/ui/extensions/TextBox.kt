/*
 * Wraps an EditText and a clear button. The button is visible only while the field has text.
 * Typing is reported to the Listener through a 200 ms debounce on a Handler, so onTextEnter fires
 * once after input pauses, carrying the field's text at that moment. Emptying the field with the
 * button or clear() calls onClear, and focus() or a tap on the field calls onFocus. Each callback
 * is skipped while listener is null.
 */
package im.grouvi.app.ui.extensions

import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

class TextBox(val editText: EditText, val closeButton: View) {

    /**
     * Built with no Looper argument, this Handler uses the looper of the thread that constructs
     * the TextBox, so delayed runs on that thread.
     */
    private val handler = Handler()

    interface Listener {
        fun onFocus(sender: TextBox)
        fun onTextEnter(sender: TextBox, keyword: String)
        fun onClear(sender: TextBox)
    }

    /**
     * Reads the field when it runs, not when it was scheduled, so only the text present after the
     * pause is reported.
     */
    private val delayed = object : Runnable {
        override fun run() {
            listener?.onTextEnter(this@TextBox, editText.text.toString())
        }
    }

    fun getText(): String = editText.text.toString()

    var listener: Listener? = null

    // Debounces text input before notifying the listener
    private fun textChanged() {
        // Dropping the pending run before reposting restarts the wait: keystrokes at 0, 100 and
        // 250 ms produce a single onTextEnter at 450 ms.
        handler.removeCallbacks(delayed)
        handler.postDelayed(delayed, 200)
    }

    fun focus() {
        editText.requestFocus()
        listener?.onFocus(this)
    }

    fun clear() {
        editText.setText("")
        // setText("") already reaches textChanged through the watcher, so this only restarts the
        // same wait. onClear fires at once, and onTextEnter with "" follows 200 ms later.
        textChanged()
        listener?.onClear(this)
    }

    init {
        closeButton.visibility = View.GONE
        closeButton.setOnClickListener {
            // setText triggers the watcher below, which hides this button and schedules
            // onTextEnter with an empty string.
            editText.setText("")
            listener?.onClear(this)
        }
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // TextUtils.isEmpty treats both null and zero-length text as empty.
                if (TextUtils.isEmpty(s)) {
                    closeButton.visibility = View.GONE
                } else {
                    closeButton.visibility = View.VISIBLE
                }
                textChanged()
            }

        })
        editText.setOnClickListener {
            listener?.onFocus(this)
        }
    }

}
