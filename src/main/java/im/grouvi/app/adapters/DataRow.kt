package im.grouvi.app.adapters

/**
 * One row of a sectioned list: its view type plus either a header text or an index into the
 * adapter's source list for that type.
 */
class DataRow(val type: Int, val text: String = "", val position: Int = 0) {

    constructor(type: Int, position: Int) : this(type, "", position)
}
