/*
 * Accepts at most three whitespace-separated words, each made only of word characters, dots,
 * hyphens or apostrophes.
 */
package im.grouvi.app.helpers

object ValidationHelper {

    fun isValidUserName(name: String): Boolean {
        // Leading whitespace gives an empty first part that fails the regex, while trailing
        // whitespace is dropped; an empty name has no parts and passes.
        val paramParts = name.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (paramParts.size > 3) {
            return false
        }

        for (s in paramParts) {
            if (!s.matches("^[\\w.\\-']+$".toRegex())) {
                return false
            }
        }
        return true
    }
}
