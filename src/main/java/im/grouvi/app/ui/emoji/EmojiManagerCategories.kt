package im.grouvi.app.ui.emoji

internal object EmojiManagerCategories : () -> ArrayList<List<Emoji>> {

    /**
     * Nine pages in fixed order with recent first; EmojiManagerTabIcons lists nine icons in the
     * same order.
     */
    override fun invoke(): ArrayList<List<Emoji>> {
        val categories = ArrayList<List<Emoji>>()
        categories.add(EmojiManager.recentEmojis)
        categories.add(EmojiManager.people)
        categories.add(EmojiManager.nature)
        categories.add(EmojiManager.food)
        categories.add(EmojiManager.sport)
        categories.add(EmojiManager.cars)
        categories.add(EmojiManager.electronics)
        categories.add(EmojiManager.symbols)
        categories.add(EmojiManager.flags)
        return categories
    }
}
