/*
 * Categories for how far back a date lies, listed from most recent to oldest.
 */
package im.grouvi.app.helpers

enum class RelativeDateType {
    NOW,
    MINUTES_AGO,
    HOURS_AGO,
    TODAY,
    YESTERDAY,
    DATE_THIS_YEAR,
    DATE_PAST_YEAR
}
