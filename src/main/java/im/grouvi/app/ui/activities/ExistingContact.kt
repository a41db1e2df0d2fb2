/*
 * Holds a user together with a contact as one value.
 */
package im.grouvi.app.ui.activities

import im.grouvi.app.entity.Contact
import im.grouvi.app.entity.User

data class ExistingContact(val user: User, val contact: Contact)
