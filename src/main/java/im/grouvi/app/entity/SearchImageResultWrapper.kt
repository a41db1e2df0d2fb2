package im.grouvi.app.entity

/**
 * Wrapper for the json response holding the image search results
 */
class SearchImageResultWrapper {
	/**
	 * This holds the search results read from the response field named value.
	 */
	var value: List<SearchImageResult> = listOf()
}
