/*
 * Pairs a name with a phone number, deriving a formatted number and a pid stripped of spaces,
 * dashes, plus signs and parentheses.
 */
package im.grouvi.app.entity

import im.grouvi.app.helpers.ContactsHelper

data class Contact (
        val name: String,
        val originalNumber: String) {

    val formattedNumber = ContactsHelper.format(originalNumber)
    val pid: String = formattedNumber.replace("""[ \-+()]""".toRegex(), "")
}
