package im.grouvi.app.entity

/**
 * Sorts active categories before inactive ones, and categories of equal activity by name, ignoring
 * case.
 */
class PostCategory : Model(), Comparable<PostCategory> {
    var count: Int = 0
    var name: String = ""
    var active: Boolean = true

    override fun compareTo(other: PostCategory): Int =
            when {
                this.active == other.active -> this.name.toLowerCase().compareTo(other.name.toLowerCase())
                this.active -> -1
                else -> 1
            }
}
