/*
 * Holds the paging state for post loading: the cursor serial, the last page number, a fixed page
 * size of 20, and flags that stop duplicate or further requests.
 */
package im.grouvi.app.modules.settings.managePosts

class PostLoaderHelper {
    var lastCountedSerial: Long? = null
    var page = 0
    val limit = 20
    var allLoaded = false
    var alreadyLoading = false

    fun itemsLoaded(numberOfItems: Int) {
        allLoaded = numberOfItems < limit
    }

    fun reset() {
        alreadyLoading = false
        allLoaded = false
        lastCountedSerial = null
        page = 0
    }
}
