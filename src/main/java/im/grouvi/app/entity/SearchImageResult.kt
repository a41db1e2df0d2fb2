/*
 * Gson maps contentUrl and thumbnailUrl here, and equality and hashing use thumbUrl alone.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

/**
 * Image search result
 */
class SearchImageResult {
	@SerializedName("contentUrl")
	var imageUrl: String? = null
	@SerializedName("thumbnailUrl")
	var thumbUrl: String? = null

	/**
	 * Two results are equal only when both thumbUrls are non-null and match, so a result with a
	 * null thumbUrl equals nothing, not even itself.
	 */
	override fun equals(other: Any?): Boolean {
		if (thumbUrl == null) {
			return false
		}
		val searchImageResult = other as SearchImageResult
		return if (searchImageResult.thumbUrl == null) {
			false
		} else thumbUrl == searchImageResult.thumbUrl
	}

	override fun hashCode(): Int {
		return thumbUrl?.hashCode() ?: 0
	}
}
