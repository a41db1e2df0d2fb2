/*
 * Holds optional counts for the explore view's categories.
 */
package im.grouvi.app.entity

class ExploreCounters {

    var popular: Int? = null
    var new: Int? = null
    var defined: Int? = null
    var all: Int? = null

}
