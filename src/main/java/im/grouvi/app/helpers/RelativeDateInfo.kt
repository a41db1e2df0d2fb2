/*
 * Pairs a relative-date category with the string shown for that date.
 */
package im.grouvi.app.helpers

data class RelativeDateInfo(
        val type: RelativeDateType,
        val dateString: String
)
