/*
 * Declares what search pages provide: a handler for query changes and an emptiness check.
 */
package im.grouvi.app.ui.fragments

abstract class BaseSearchFragment : AppFragment() {
    abstract fun onQueryChanged(query: String)
    abstract fun isEmpty(): Boolean
}
