/*
 * Tracks paging state for lists loaded in pages of 20; any short page marks everything loaded.
 */
package im.grouvi.app.modules.settings.manageAppAdmins

class LoaderHelper {
    var alreadyLoading = false
    var allLoaded = false
    var page = 0
    val limit = 20

    fun itemsLoaded(numberOfItems: Int) {
        allLoaded = numberOfItems < limit
    }

    fun reset() {
        alreadyLoading = false
        allLoaded = false
        page = 0
    }
}
