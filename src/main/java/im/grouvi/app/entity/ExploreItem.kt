/*
 * Describes each entry of an explore or search list as a sealed set of data classes that carry
 * only a count. Each kind maps to a string resource for its title, a list of filter keys, and an
 * emoji passed through EmojiManager. Because the class is sealed, the `when` blocks in `title` and
 * `getEmoji` must cover every subtype.
 */
package im.grouvi.app.entity

import android.text.SpannableString
import android.text.TextPaint

import im.grouvi.app.R
import im.grouvi.app.ui.emoji.EmojiManager

sealed class ExploreItem {

    /**
     * Each subtype gets this value only from its constructor, and nothing in this class reads it.
     */
    abstract val counter: Int

    /**
     * Both recommended kinds share one title string, and both new kinds share another, so the user
     * and group variants differ only in emoji.
     */
    val title: Int
        get() {
            return when (this) {
                is RecommendedUsers, is RecommendedGroups -> {
                    R.string.main_groups_search_recommended
                }
                is NewUsers, is NewGroups -> {
                    R.string.main_groups_search_new
                }
                is PopularGroups -> {
                    R.string.main_groups_search_popular
                }
                is MostLikedFilter -> R.string.chat_search_filters_most_liked
                is ContactFilter -> R.string.chat_search_filters_contacts
                is GroupFilter -> R.string.chat_search_filters_groups
                is LinkFilter -> R.string.chat_search_filters_links
                is ImageFilter -> R.string.chat_search_filters_images
                is VideoFilter -> R.string.chat_search_filters_videos
                is PostsFilter -> R.string.chat_search_filters_posts
                is AllFilter -> R.string.chat_search_header_all
            }
        }

    /**
     * Only six kinds return a key, for example PostsFilter gives "article". MostLikedFilter,
     * AllFilter and the five listing kinds fall to `else` and get an empty list. Unlike `title`, a
     * new subtype compiles here without a branch and quietly gets no keys.
     */
    val filters: List<String>
        get()  {
            return when (this) {
                is ContactFilter -> listOf("contact")
                is GroupFilter -> listOf("group")
                is LinkFilter -> listOf("link")
                is ImageFilter -> listOf("image")
                is VideoFilter -> listOf("video")
                is PostsFilter -> listOf("article")
                else -> emptyList()
            }
        }

    /**
     * Every subtype has a fixed emoji string, and the result can be null because
     * `getEmojiSpannable` is declared nullable.
     */
    fun getEmoji(textPaint: TextPaint): CharSequence? {
        return when (this) {
            is RecommendedGroups -> getEmojiSpannable("\uD83C\uDFC6", textPaint)
            is RecommendedUsers -> getEmojiSpannable("\uD83D\uDE0E", textPaint)
            is NewGroups -> getEmojiSpannable("✨", textPaint)
            is NewUsers -> getEmojiSpannable("\uD83D\uDC76\uD83C\uDFFB", textPaint)
            is PopularGroups -> {
                getEmojiSpannable("⭐", textPaint)
            }

            is MostLikedFilter -> getEmojiSpannable("\uD83D\uDC4D", textPaint)
            is ContactFilter -> getEmojiSpannable("\uD83D\uDC64", textPaint)
            is GroupFilter -> getEmojiSpannable("\uD83D\uDC65", textPaint)
            is LinkFilter -> getEmojiSpannable("\uD83D\uDD17", textPaint)
            is ImageFilter -> getEmojiSpannable("\uD83D\uDCF7", textPaint)
            is VideoFilter -> getEmojiSpannable("\uD83C\uDFA5", textPaint)
            is PostsFilter -> getEmojiSpannable("\uD83D\uDCF0", textPaint)
            is AllFilter -> getEmojiSpannable("\uD83D\uDCAC", textPaint)
        }
    }

    /**
     * Wraps the raw string in a SpannableString before handing it, with the paint, to
     * EmojiManager. Whatever EmojiManager returns is passed back unchanged.
     */
    private fun getEmojiSpannable(emoji: String, textPaint: TextPaint): CharSequence? {
        val spannable = SpannableString(emoji)
        return EmojiManager.replaceEmoji(spannable, textPaint)
    }

    /**
     * Data class equality uses the subtype and counter, so two RecommendedGroups(3) are equal but
     * RecommendedGroups(3) and NewGroups(3) are not.
     */
    data class RecommendedGroups(override val counter: Int) : ExploreItem()
    data class RecommendedUsers(override val counter: Int) : ExploreItem()
    data class NewGroups(override val counter: Int) : ExploreItem()
    data class NewUsers(override val counter: Int) : ExploreItem()
    data class PopularGroups(override val counter: Int) : ExploreItem()

    data class MostLikedFilter(override val counter: Int) : ExploreItem()
    data class ContactFilter(override val counter: Int) : ExploreItem()
    data class GroupFilter(override val counter: Int) : ExploreItem()
    data class LinkFilter(override val counter: Int) : ExploreItem()
    data class ImageFilter(override val counter: Int) : ExploreItem()
    data class VideoFilter(override val counter: Int) : ExploreItem()
    data class PostsFilter(override val counter: Int) : ExploreItem()
    data class AllFilter(override val counter: Int) : ExploreItem()
}
