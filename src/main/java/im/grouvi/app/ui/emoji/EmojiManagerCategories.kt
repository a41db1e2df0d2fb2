/*
 * Builds the picker's page data: nine emoji lists, recent emojis at index 0 followed by the fixed
 * categories, each fetched from EmojiManager on every invocation; this order sets the page
 * positions.
 */
package im.grouvi.app.ui.emoji

internal object EmojiManagerCategories : () -> ArrayList<List<Emoji>> {

    override fun invoke(): ArrayList<List<Emoji>> {
        val categories = ArrayList<List<Emoji>>()
        categories.add(EmojiManager.recentEmojis)
        categories.add(EmojiManager.getPeople())
        categories.add(EmojiManager.getNature())
        categories.add(EmojiManager.getFood())
        categories.add(EmojiManager.getSport())
        categories.add(EmojiManager.getCars())
        categories.add(EmojiManager.getElectronics())
        categories.add(EmojiManager.getSymbols())
        categories.add(EmojiManager.getFlags())
        return categories
    }
}
