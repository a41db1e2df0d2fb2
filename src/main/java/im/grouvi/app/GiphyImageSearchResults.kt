/*
 * Holds Giphy search results as a read-only list of GiphyImage that starts empty.
 */
package im.grouvi.app

import im.grouvi.app.entity.GiphyImage

class GiphyImageSearchResults {
    val data = listOf<GiphyImage>()
}
