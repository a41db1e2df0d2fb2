/*
 * Holds the emoji picker's category lists, the user's recent emojis and chosen skin tones, and
 * turns emoji sequences inside a Spannable into drawable spans. The category lists are built once,
 * lazily, with the recents list as their first entry, so the picker and addRecentEmoji work on one
 * shared mutable list. Recents and skin tones are read from the preferences the first time they
 * are touched. They are written back as JSON each time the subscription made in the init block
 * delivers a value. replaceEmoji walks text one UTF-16 char at a time and collects each emoji
 * sequence. It names a drawable after the sequence's code points and attaches a span only when the
 * app has a drawable with that name.
 */
package im.grouvi.app.ui.emoji

import android.graphics.Paint
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.TextUtils
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.BackgroundManager
import im.grouvi.app.core.Preferences
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.core.toJsonString
import rx.functions.Action1

/**
 * A Kotlin object, so there is a single instance whose init block runs once, on first access, and
 * every caller shares the lists and maps below.
 */
object EmojiManager {

    /**
     * Upper bound on recentEmojis, enforced in addRecentEmoji. The 34 entries from
     * getDefaultRecent start below it, so a freshly seeded list only reaches 40 after six new,
     * distinct picks.
     */
    private const val MAX_RECENTS = 40

    /**
     * The subscription is made once, when the object is first initialized. The emitted value is
     * ignored, so every emission writes both stores, whatever state it reports.
     */
    init {
        // Persist recents and skin tones on background state changes
        BackgroundManager.subject.subscribeInBackground(Action1 {
            // Reading recentEmojis here runs its lazy initializer if nothing touched it yet, so
            // the stored list, or getDefaultRecent() without one, is what gets written in that case.
            saveRecentEmojisToPrefs()
            // The two saves write different preference properties, so their order does not matter.
            // Reading selectedSkinTones here also runs its lazy loader if nothing touched it yet.
            saveSelectedSkinTonesToPrefs()
        })
    }

    /**
     * Built on first read, and getPeople through getFlags run only then. Kotlin's default lazy
     * runs the initializer once even if two threads read it at the same time. Index 0 is the very
     * MutableList object behind recentEmojis, not a copy, so changes made by addRecentEmoji show
     * up through categories[0] without rebuilding this list.
     */
    val categories: ArrayList<List<Emoji>> by lazy {
        // Nine categories in a fixed order: recents, people, nature, food, activities, travel,
        // objects, symbols, flags. tabIcons below also has nine entries in the same order, so a
        // category that is added, removed or moved here needs the matching change there.
        arrayListOf<List<Emoji>>(
                recentEmojis,
                getPeople(),
                getNature(),
                getFood(),
                getSport(),
                getCars(),
                getElectronics(),
                getSymbols(),
                getFlags())
    }

    /**
     * Drawable resource ids, one per entry of categories and at the same index. The first icon
     * goes with the recents list.
     */
    val tabIcons: ArrayList<Int> by lazy {
        // Kept as an ArrayList of Int resource ids, built once on first read, like categories.
        arrayListOf(
                R.drawable.ic_access_time_white_24dp,
                R.drawable.ic_insert_emoticon_white_24dp,
                R.drawable.ic_like,
                R.drawable.ic_cake_white_24dp,
                R.drawable.ic_favorite_white_24dp,
                R.drawable.ic_directions_car_white_24dp,
                R.drawable.ic_computer_white_24dp,
                R.drawable.ic_lightbulb_outline_white_24dp,
                R.drawable.ic_flag_white_24dp)
    }

    /**
     * Loaded from the preferences on first access, or seeded from getDefaultRecent(). It must stay
     * mutable, because addRecentEmoji inserts at index 0 and removes from it.
     */
    internal val recentEmojis: MutableList<Emoji> by lazy { EmojiManagerRecentEmojis().toMutableList() }

    /**
     * Loaded from the preferences on first access, or empty. Keys are the strings passed to
     * addEmojiSkinTone, and each key holds one position.
     */
    val selectedSkinTones: MutableMap<String, Int> by lazy { EmojiManagerSelectedSkinTones().toMutableMap() }

    /**
     * Serializes the whole list in its current order, newest pick at index 0, and overwrites the
     * stored value. Nothing is merged with what was stored before.
     */
    internal fun saveRecentEmojisToPrefs() {
        Preferences.recentEmojiList = recentEmojis.toJsonString()
    }

    /**
     * Writes the full map each time. addEmojiSkinTone only adds or replaces keys, so the stored
     * JSON grows by at most one key per distinct string ever passed to it.
     */
    internal fun saveSelectedSkinTonesToPrefs() {
        Preferences.selectedEmojiSkinTones = selectedSkinTones.toJsonString()
    }

    /**
     * Moves emoji to the front of recentEmojis, keeping each entry once and the list at most
     * MAX_RECENTS long. The change stays in memory until the next save triggered from init.
     */
    fun addRecentEmoji(emoji: Emoji) {
        // Duplicates are found through Emoji's equals. Whether two Emoji objects built for the
        // same sequence count as one depends on that equality.
        if (recentEmojis.contains(emoji)) {
            // remove drops only the first equal entry. That is enough because this method never
            // inserts a second copy itself.
            recentEmojis.remove(emoji)
        }
        // Position 0 is the most recent pick. Because categories[0] is this same list, the recents
        // tab sees the new order at once.
        recentEmojis.add(0, emoji)

        // Only a new emoji can grow the list. With 40 entries, adding an unseen one makes 41, and
        // index 40, the oldest, is dropped. Re-adding an existing one keeps the size at 40 and
        // skips this step.
        if (recentEmojis.size > MAX_RECENTS) {
            // Removes a single element per call. A list loaded with more than 41 entries therefore
            // shrinks by one per call, not straight to the cap.
            recentEmojis.removeAt(MAX_RECENTS)
        }
    }

    /**
     * Records skinPosition under the given string, replacing any earlier value for the same key.
     * The value is stored as given and persisted only by the init subscription, not here.
     */
    fun addEmojiSkinTone(unicodeString: String, skinPosition: Int) {
        // MutableMap.set is the index-operator form, the same as selectedSkinTones[unicodeString]
        // = skinPosition.
        selectedSkinTones.set(unicodeString, skinPosition)
    }

    /**
     * Replaces emoji sequences in [cs] with drawable spans
     */
    fun replaceEmoji(cs: Spannable?, paint: Paint): CharSequence? {
        // isNullOrEmpty covers both cases. A null argument comes back as null, and an empty
        // Spannable comes back unchanged. After this check, cs is non-null for the rest of the
        // method.
        if (cs.isNullOrEmpty()) {
            // Returning cs itself keeps the same object for the caller, as every other exit of
            // this method does.
            return cs
        }

        // Any exception in the scan is caught below and the partly processed cs is returned. The
        // caller therefore always gets its text back, with whichever spans were set before the
        // error.
        try {
            // Collects the chars of the sequence being built. It is cleared after a span attempt,
            // or when a non-emoji char interrupts a sequence that had a start index. 16 is only
            // the initial capacity.
            val emojiBuilder = StringBuilder(16)
            // Read once. The loop never changes the text's length, because setSpan only adds
            // markup.
            val length = cs.length
            var lowSur = 0L
            // Index in cs of the first char of the current sequence, or -1 when none has started.
            // It becomes the span's start.
            var startIndex = -1
            // Number of UTF-16 chars the current sequence covers. Every append below has to add to
            // it, because startIndex + emojiCount is the span's end.
            var emojiCount = 0
            // Index of the last char the previous iteration consumed, including a skin-tone
            // modifier taken right after it. The keycap branch reads the char at this index as the
            // keycap's base.
            var prev = 0
            // Set once the sequence can be closed, for example after a low surrogate or a
            // single-char symbol. It also gates the skin-tone lookahead. A zero-width joiner
            // clears it, so the sequence carries over into the next iteration instead of being
            // closed.
            var includeNext = false
            // Counts spans actually placed. It is used only for the limit on older API levels near
            // the end of the loop.
            var spanCount = 0

            // c is advanced by hand at the bottom to next + 1, so chars eaten by the lookahead
            // steps are skipped, not scanned twice.
            var c = 0
            // One pass of this loop handles one char plus whatever the lookahead after the branch
            // chain attaches to it.
            while (c < length) {
                // Indexing a Spannable yields single UTF-16 chars, so each surrogate pair arrives
                // in two iterations.
                val ch = cs[c]

                if (ch >= '\uD83C' && ch <= '\uD83E' || lowSur != 0L && lowSur and 4294967295L.inv() == 0L && lowSur and 65535L == '\ud83c'.toLong() && ch >= '\udde6' && ch <= '\uddff') {
                    //high surrogate or second regional indicator
                    if (startIndex == -1) {
                        // Only the first char of a sequence sets the start. Later high surrogates,
                        // such as one after a zero-width joiner, extend the sequence without
                        // moving its start.
                        startIndex = c
                    }
                    // Appended and counted, but includeNext stays as it was, so a lone high
                    // surrogate is never drawn on its own.
                    emojiBuilder.append(ch)
                    emojiCount++
                    lowSur = lowSur shl 16 or ch.toLong()

                } else if (emojiBuilder.length > 0 && (ch.toInt() == 9792 || ch.toInt() == 9794 || ch.toInt() == 9877)) {
                    //gender or medical sign following an emoji
                    emojiBuilder.append(ch)
                    // This branch needs a non-empty builder, so the sign only joins a sequence
                    // already under way. 9792, 9794 and 9877 are 0x2640, 0x2642 and 0x2695, as in
                    // 0x1F647 0x200D 0x2640 0xFE0F from getPeople. On its own the same char falls
                    // into the single-char symbol branch. Clearing lowSur keeps a following 0xDxxx
                    // char from being taken as a low surrogate.
                    lowSur = 0
                    // After the sign the sequence may close, so includeNext is set and a trailing
                    // selector can still be picked up by the lookahead.
                    emojiCount++
                    includeNext = true
                } else if (lowSur > 0 && (ch.toInt() and 61440) == 53248) {
                    //low surrogate
                    emojiBuilder.append(ch)
                    emojiCount++
                    lowSur = 0
                    // Setting includeNext here, and not after the high surrogate, means the span
                    // check below only fires once the pair is complete.
                    includeNext = true
                } else if (ch.toInt() == 8419) {
                    // 8419 is 0x20E3, the mark that ends sequences such as 0x0031 0xFE0F 0x20E3 in
                    // getSymbols. It needs a previous char to use as its base, so a mark at index
                    // 0 is ignored.
                    if (c > 0) {
                        val base = cs[prev]
                        // Only digits, '#' and '*' are accepted as bases. For any other base the
                        // mark is ignored and the state is left as it was.
                        if ((base >= '0' && base <= '9') || base == '#' || base == '*') {
                            //valid keycap emoji
                            emojiCount = c - prev + 1
                            emojiBuilder.insert(0, base).append(ch)
                            // The span starts at the base, not at the mark, so the digit itself is
                            // covered.
                            startIndex = prev
                            // A keycap is complete once the mark is seen, so it may close right
                            // away, or after a selector that follows it.
                            includeNext = true
                        }
                    }
                } else if (ch.toInt() == 169 ||
                        ch.toInt() == 174 ||
                        ch.toInt() >= 8252 && ch.toInt() <= 12953) {
                    //single char symbols
                    if (startIndex == -1) {
                        // 169 and 174 are 0xA9 and 0xAE. The range 8252..12953 is 0x203C..0x3299,
                        // which holds BMP entries such as 0x2764 and 0x3299 from getSymbols. The
                        // start is set only if no sequence is open, so a symbol that follows a
                        // joiner continues the earlier sequence.
                        startIndex = c
                    }
                    emojiCount++
                    emojiBuilder.append(ch)
                    // includeNext lets the skin-tone and selector lookahead below attach to the
                    // symbol before the span is placed.
                    includeNext = true
                } else {
                    // Any other char ends a sequence that has a start index. A high surrogate with
                    // no low surrogate, or a joiner with nothing usable after it, is dropped and
                    // no span is set. Plain text with no open sequence passes through without
                    // changes.
                    if (startIndex != -1) {
                        //reset
                        emojiBuilder.setLength(0)
                        // The count goes back to zero together with the builder, so the next
                        // sequence's span length starts from scratch.
                        emojiCount = 0
                        // startIndex back at -1 lets the next emoji set its own start.
                        startIndex = -1
                        // With includeNext false, the skin-tone lookahead and the span step below
                        // stay inactive for this plain char.
                        includeNext = false
                    }
                }

                // check for fitzpatrick modifier right after the character
                prev = c
                if (includeNext && c + 2 < length && cs[c + 1] == '\ud83c' && cs[c + 2] >= '\udffb' && cs[c + 2] <= '\udfff') {
                    // subSequence(c + 1, c + 3) is exactly the two chars of the modifier.
                    emojiBuilder.append(cs.subSequence(c + 1, c + 3))
                    // Two UTF-16 chars, so the count grows by 2 to keep the span end aligned.
                    emojiCount += 2
                    // prev moves past the modifier, so the selector lookahead below starts after
                    // it, and the keycap branch in the next iteration sees this position.
                    prev = c + 2
                }

                // end walks forward over the selectors and joiner that are taken. It starts where
                // this iteration's consumption stopped.
                var end = prev
                for (pass in 0..2) {
                    // Each pass looks one char past the current end. A pass that finds nothing
                    // leaves end in place, and the next pass tests the same char again.
                    val nextIndex = end + 1
                    // Near the end of the text the remaining passes simply do nothing.
                    if (nextIndex < length) {
                        // Only this single char is examined per pass, so a second joiner or a
                        // third selector is left for the main loop.
                        val nextCh = cs[nextIndex]
                        // In pass 1 only the joiner is tested. A selector at that spot is left for
                        // pass 2.
                        if (pass == 1) {
                            //check for max 1 zero-width-joiner
                            if (nextCh.toInt() == 8205 && emojiBuilder.length > 0) {
                                // The joiner must follow something already collected, so a joiner
                                // after plain text is not taken here.
                                emojiBuilder.append(nextCh)
                                // The joiner is one char, counted so the span covers it.
                                emojiCount++
                                end = nextIndex
                                includeNext = false
                            }
                        } else if (nextCh >= '\ufe00' && nextCh <= '\ufe0f') {
                            //check for max 1 variation selector per pass
                            emojiBuilder.append(nextCh)
                            emojiCount++
                            end = nextIndex
                        }
                    }
                }

                // check for fitzpatrick modifier after the selectors
                var next = end
                // A tone can also come after the selectors, so this check uses end instead of c.
                // After a joiner includeNext is false, so no tone is attached right after a
                // joiner.
                if (includeNext && end + 2 < length && cs[end + 1] == '\ud83c' && cs[end + 2] >= '\udffb' && cs[end + 2] <= '\udfff') {
                    // Same two-char modifier slice as above, measured from end.
                    emojiBuilder.append(cs.subSequence(end + 1, end + 3))
                    // Again two chars, keeping startIndex + emojiCount on the last char taken.
                    emojiCount += 2
                    // next marks the last char this iteration consumed, and the loop resumes just
                    // after it.
                    next = end + 2
                }

                // A span is attempted only when includeNext says the sequence can close. Otherwise
                // the builder carries over to the next iteration.
                if (includeNext) {
                    // The whole builder as a String, so code points can be read from it.
                    val sequence = emojiBuilder.subSequence(0, emojiBuilder.length).toString()
                    // Both hold values for the current step of the loop below only.
                    var codePoint: Int
                    var charCount: Int
                    val builder = StringBuilder("emoji")
                    // i indexes chars in sequence, not code points.
                    var i = 0
                    // Runs once per code point, so a four-char flag yields two name parts.
                    while (i < sequence.length) {
                        // codePointAt joins a high surrogate and the low surrogate after it into
                        // one code point. A lone surrogate comes back as its own value.
                        codePoint = Character.codePointAt(sequence, i)
                        // charCount is 2 for code points above 0xFFFF and 1 otherwise.
                        charCount = Character.charCount(codePoint)
                        // Integer.toString with radix 16 writes lower-case digits, so resource
                        // names must use lower-case hex.
                        builder.append("_").append(Integer.toString(codePoint, 16))
                        // Steps over both chars of a pair, so each pair is read once.
                        i += charCount
                    }
                    val drawableResName = builder.toString()

                    if (!TextUtils.isEmpty(drawableResName)) {
                        // getIdentifier looks the name up among the app's drawable resources and
                        // returns 0 when there is none, so a sequence without artwork stays plain
                        // text. Supporting a new emoji in text means adding a drawable with
                        // exactly this name.
                        val r = App.context.resources.getIdentifier(
                                drawableResName,
                                "drawable", App.context.packageName)
                        // Zero is the "not found" result of getIdentifier, so only a real resource
                        // id gets past this test.
                        if (r != 0) {
                            // The drawable is loaded through the application context, not through
                            // any view's context.
                            val d = ContextCompat.getDrawable(App.context, r)
                            // A new span object is created for each match, carrying the drawable
                            // and the paint's integer font metrics.
                            val span = EmojiSpan(d, 1, paint.fontMetricsInt)
                            // Covers exactly the chars counted: 2 for a surrogate pair, 3 for a
                            // keycap with selector, 4 for a flag or a toned emoji.
                            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed later at either edge
                            // outside the span.
                            cs.setSpan(span, startIndex, startIndex + emojiCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            // Incremented only when a span is actually set. Unknown sequences do
                            // not count toward the limit below.
                            spanCount++
                        }
                    }
                    // reset
                    emojiBuilder.setLength(0)
                    // State is cleared whether or not a drawable was found. An unknown sequence is
                    // skipped as a whole, and scanning starts fresh at next + 1.
                    startIndex = -1
                    // With the count back at zero, the next span cannot inherit chars from this
                    // one.
                    emojiCount = 0
                    // Back to the state of plain text, so the next char decides afresh.
                    includeNext = false
                }

                // potentially too expensive to run on Android versions prior to Marshmallow... so limit

                if (Build.VERSION.SDK_INT < 23 && spanCount >= 50) {
                    // Below API level 23 the scan stops after 50 spans. The rest of the text gets
                    // no emoji spans, but cs is still returned normally.
                    break
                }
                c = next + 1
            }

            // The same object that was passed in. The spans were set on it directly, so a caller
            // can also keep using its own reference.
            return cs
        } catch (e: Exception) {
            // Spans set before the failure remain on cs, and the rest of the text is left as it
            // was. The exception is neither rethrown nor logged.
            return cs
        }
    }


    /**
     * Each call builds a new list of new Emoji objects in picker order. categories calls it once
     * and keeps the result at index 1.
     */
    internal fun getPeople(): List<Emoji> {
        // Entries hold either one code point or, through intArrayOf, a full sequence with its
        // 0x200D joiners and 0xFE0F selectors. For replaceEmoji to draw such a sequence found in
        // text, a drawable named from these code points has to exist, for example
        // emoji_1f469_200d_2695_fe0f.
        val people = listOf(
                Emoji(0x1F600),
                Emoji(0x1F603),
                Emoji(0x1F604),
                Emoji(0x1F601),
                Emoji(0x1F606),
                Emoji(0x1F605),
                Emoji(0x1F602),
                Emoji(0x1F923),
                Emoji(0x263A),
                Emoji(0x1F60A),
                Emoji(0x1F607),
                Emoji(0x1F642),
                Emoji(0x1F643),
                Emoji(0x1F609),
                Emoji(0x1F60C),
                Emoji(0x1F60D),
                Emoji(0x1F618),
                Emoji(0x1F617),
                Emoji(0x1F619),
                Emoji(0x1F61A),
                Emoji(0x1F60B),
                Emoji(0x1F61B),
                Emoji(0x1F61D),
                Emoji(0x1F61C),
                Emoji(0x1F92A),
                Emoji(0x1F928),
                Emoji(0x1F9D0),
                Emoji(0x1F913),
                Emoji(0x1F60E),
                Emoji(0x1F929),
                Emoji(0x1F60F),
                Emoji(0x1F612),
                Emoji(0x1F61E),
                Emoji(0x1F614),
                Emoji(0x1F61F),
                Emoji(0x1F615),
                Emoji(0x1F641),
                Emoji(0x2639),
                Emoji(0x1F623),
                Emoji(0x1F616),
                Emoji(0x1F62B),
                Emoji(0x1F629),
                Emoji(0x1F622),
                Emoji(0x1F62D),
                Emoji(0x1F624),
                Emoji(0x1F620),
                Emoji(0x1F621),
                Emoji(0x1F92C),
                Emoji(0x1F92F),
                Emoji(0x1F633),
                Emoji(0x1F631),
                Emoji(0x1F628),
                Emoji(0x1F630),
                Emoji(0x1F625),
                Emoji(0x1F613),
                Emoji(0x1F917),
                Emoji(0x1F914),
                Emoji(0x1F92D),
                Emoji(0x1F92B),
                Emoji(0x1F925),
                Emoji(0x1F636),
                Emoji(0x1F610),
                Emoji(0x1F611),
                Emoji(0x1F62C),
                Emoji(0x1F644),
                Emoji(0x1F62F),
                Emoji(0x1F626),
                Emoji(0x1F627),
                Emoji(0x1F62E),
                Emoji(0x1F632),
                Emoji(0x1F634),
                Emoji(0x1F924),
                Emoji(0x1F62A),
                Emoji(0x1F635),
                Emoji(0x1F910),
                Emoji(0x1F922),
                Emoji(0x1F92E),
                Emoji(0x1F927),
                Emoji(0x1F637),
                Emoji(0x1F912),
                Emoji(0x1F915),
                Emoji(0x1F911),
                Emoji(0x1F920),
                Emoji(0x1F608),
                Emoji(0x1F47F),
                Emoji(0x1F479),
                Emoji(0x1F47A),
                Emoji(0x1F921),
                Emoji(0x1F4A9),
                Emoji(0x1F47B),
                Emoji(0x1F480),
                Emoji(0x2620),
                Emoji(0x1F47D),
                Emoji(0x1F47E),
                Emoji(0x1F916),
                Emoji(0x1F383),
                Emoji(0x1F63A),
                Emoji(0x1F638),
                Emoji(0x1F639),
                Emoji(0x1F63B),
                Emoji(0x1F63C),
                Emoji(0x1F63D),
                Emoji(0x1F640),
                Emoji(0x1F63F),
                Emoji(0x1F63E),
                Emoji(0x1F932, true),
                Emoji(0x1F450, true),
                Emoji(0x1F64C, true),
                Emoji(0x1F44F, true),
                Emoji(0x1F91D),
                Emoji(0x1F44D, true),
                Emoji(0x1F44E, true),
                Emoji(0x1F44A, true),
                Emoji(0x270A, true),
                Emoji(0x1F91B, true),
                Emoji(0x1F91C, true),
                Emoji(0x1F91E, true),
                Emoji(0x270C, true),
                Emoji(0x1F91F, true),
                Emoji(0x1F918, true),
                Emoji(0x1F44C, true),
                Emoji(0x1F448, true),
                Emoji(0x1F449, true),
                Emoji(0x1F446, true),
                Emoji(0x1F447, true),
                Emoji(0x261D, true),
                Emoji(0x270B, true),
                Emoji(0x1F91A, true),
                Emoji(0x1F590, true),
                Emoji(0x1F596, true),
                Emoji(0x1F44B, true),
                Emoji(0x1F919, true),
                Emoji(0x1F4AA, true),
                Emoji(0x1F595, true),
                Emoji(0x270D, true),
                Emoji(0x1F64F, true),
                Emoji(0x1F48D),
                Emoji(0x1F484),
                Emoji(0x1F48B),
                Emoji(0x1F444),
                Emoji(0x1F445),
                Emoji(0x1F442, true),
                Emoji(0x1F443, true),
                Emoji(0x1F463),
                Emoji(0x1F441),
                Emoji(0x1F440),
                Emoji(0x1F9E0),
                Emoji(0x1F5E3),
                Emoji(0x1F464),
                Emoji(0x1F465),
                Emoji(0x1F476, true),
                Emoji(0x1F467, true),
                Emoji(0x1F9D2, true),
                Emoji(0x1F466, true),
                Emoji(0x1F469, true),
                Emoji(0x1F9D1, true),
                Emoji(0x1F468, true),
                Emoji(intArrayOf(0x1F471, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(0x1F471, true),
                Emoji(0x1F9D4, true),
                Emoji(0x1F475, true),
                Emoji(0x1F9D3, true),
                Emoji(0x1F474, true),
                Emoji(0x1F472, true),
                Emoji(intArrayOf(0x1F473, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(0x1F473, true),
                Emoji(0x1F9D5, true),
                Emoji(intArrayOf(0x1F46E, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(0x1F46E, true),
                Emoji(intArrayOf(0x1F477, 0x200D, 0x2640, 0xFE0F)),
                Emoji(0x1F477, true),
                Emoji(intArrayOf(0x1F482, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(0x1F482, true),
                Emoji(intArrayOf(0x1F575, 0xFE0F, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(0x1F575, true),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x2695, 0xFE0F), true),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x2695, 0xFE0F), true),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F33E), true),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F33E), true),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F373), true),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F373), true),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F393), true),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F393), true),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F3A4), true),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F3A4), true),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F3EB), true),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F3EB), true),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F3ED), true),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F3ED), true),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F4BB), true),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F4BB), true),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F4BC), true),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F4BC), true),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F527), true),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F527), true),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F52C), true),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F52C), true),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F3A8), true),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F3A8), true),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F692), true),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F692), true),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x2708, 0xFE0F), true),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x2708, 0xFE0F), true),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F680), true),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F680), true),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x2696, 0xFE0F), true),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x2696, 0xFE0F), true),
                Emoji(0x1F470, true),
                Emoji(0x1F935, true),
                Emoji(0x1F478, true),
                Emoji(0x1F934, true),
                Emoji(0x1F936, true),
                Emoji(0x1F385, true),
                Emoji(intArrayOf(0x1F9D9, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F9D9, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F9DD, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F9DD, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F9DB, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F9DB, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F9DF, 0x200D, 0x2640, 0xFE0F), false),
                Emoji(intArrayOf(0x1F9DF, 0x200D, 0x2642, 0xFE0F), false),
                Emoji(intArrayOf(0x1F9DE, 0x200D, 0x2640, 0xFE0F), false),
                Emoji(intArrayOf(0x1F9DE, 0x200D, 0x2642, 0xFE0F), false),
                Emoji(intArrayOf(0x1F9DC, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F9DC, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F9DA, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F9DA, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(0x1F47C, true),
                Emoji(0x1F930, true),
                Emoji(0x1F931, true),
                Emoji(intArrayOf(0x1F647, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F647, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F481, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F481, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F645, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F645, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F646, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F646, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F64B, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F64B, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F926, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F926, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F937, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F937, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F64E, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F64E, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F64D, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F64D, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F487, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F487, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F486, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F486, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F9D6, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F9D6, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(0x1F485, true),
                Emoji(0x1F933, true),
                Emoji(0x1F483, true),
                Emoji(0x1F57A, true),
                Emoji(intArrayOf(0x1F46F, 0x200D, 0x2640, 0xFE0F), false),
                Emoji(intArrayOf(0x1F46F, 0x200D, 0x2642, 0xFE0F), false),
                Emoji(0x1F574, true),
                Emoji(intArrayOf(0x1F6B6, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F6B6, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F3C3, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F3C3, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(0x1F46B),
                Emoji(0x1F46D),
                Emoji(0x1F46C),
                Emoji(0x1F491),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x2764, 0xFE0F, 0x200D, 0x1F469)),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x2764, 0xFE0F, 0x200D, 0x1F468)),
                Emoji(0x1F48F),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x2764, 0xFE0F, 0x200D, 0x1F48B, 0x200D, 0x1F469)),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x2764, 0xFE0F, 0x200D, 0x1F48B, 0x200D, 0x1F468)),
                Emoji(0x1F46A),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F469, 0x200D, 0x1F467)),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F469, 0x200D, 0x1F467, 0x200D, 0x1F466)),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F469, 0x200D, 0x1F466, 0x200D, 0x1F466)),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F469, 0x200D, 0x1F467, 0x200D, 0x1F467)),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F469, 0x200D, 0x1F466)),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F469, 0x200D, 0x1F467)),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F469, 0x200D, 0x1F467, 0x200D, 0x1F466)),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F469, 0x200D, 0x1F466, 0x200D, 0x1F466)),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F469, 0x200D, 0x1F467, 0x200D, 0x1F467)),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F468, 0x200D, 0x1F466)),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F468, 0x200D, 0x1F467)),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F468, 0x200D, 0x1F467, 0x200D, 0x1F466)),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F468, 0x200D, 0x1F466, 0x200D, 0x1F466)),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F468, 0x200D, 0x1F467, 0x200D, 0x1F467)),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F466)),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F467)),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F467, 0x200D, 0x1F466)),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F466, 0x200D, 0x1F466)),
                Emoji(intArrayOf(0x1F469, 0x200D, 0x1F467, 0x200D, 0x1F467)),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F466)),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F467)),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F467, 0x200D, 0x1F466)),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F466, 0x200D, 0x1F466)),
                Emoji(intArrayOf(0x1F468, 0x200D, 0x1F467, 0x200D, 0x1F467)),
                Emoji(0x1F9E5),
                Emoji(0x1F45A),
                Emoji(0x1F455),
                Emoji(0x1F456),
                Emoji(0x1F454),
                Emoji(0x1F457),
                Emoji(0x1F459),
                Emoji(0x1F458),
                Emoji(0x1F460),
                Emoji(0x1F461),
                Emoji(0x1F462),
                Emoji(0x1F45E),
                Emoji(0x1F45F),
                Emoji(0x1F9E6),
                Emoji(0x1F9E4),
                Emoji(0x1F9E3),
                Emoji(0x1F3A9),
                Emoji(0x1F9E2),
                Emoji(0x1F452),
                Emoji(0x1F393),
                Emoji(0x26D1),
                Emoji(0x1F451),
                Emoji(0x1F45D),
                Emoji(0x1F45B),
                Emoji(0x1F45C),
                Emoji(0x1F4BC),
                Emoji(0x1F392),
                Emoji(0x1F453),
                Emoji(0x1F576),
                Emoji(0x1F302)
        )

        // listOf yields a read-only List, so a caller that wants to change the set has to copy it
        // first.
        return people
    }

    /**
     * Each call builds a fresh list in picker order.
     */
    internal fun getNature(): List<Emoji> {
        // Single code points only. Those from 0x1F000 up appear in text as surrogate pairs. Ones
        // such as 0x2618 or 0x2B50 fall in replaceEmoji's single-char range 0x203C..0x3299.
        val nature = listOf(
                Emoji(0x1F436),
                Emoji(0x1F431),
                Emoji(0x1F42D),
                Emoji(0x1F439),
                Emoji(0x1F430),
                Emoji(0x1F98A),
                Emoji(0x1F43B),
                Emoji(0x1F43C),
                Emoji(0x1F428),
                Emoji(0x1F42F),
                Emoji(0x1F981),
                Emoji(0x1F42E),
                Emoji(0x1F437),
                Emoji(0x1F43D),
                Emoji(0x1F438),
                Emoji(0x1F435),
                Emoji(0x1F648),
                Emoji(0x1F649),
                Emoji(0x1F64A),
                Emoji(0x1F412),
                Emoji(0x1F414),
                Emoji(0x1F427),
                Emoji(0x1F426),
                Emoji(0x1F424),
                Emoji(0x1F423),
                Emoji(0x1F425),
                Emoji(0x1F986),
                Emoji(0x1F985),
                Emoji(0x1F989),
                Emoji(0x1F987),
                Emoji(0x1F43A),
                Emoji(0x1F417),
                Emoji(0x1F434),
                Emoji(0x1F984),
                Emoji(0x1F41D),
                Emoji(0x1F41B),
                Emoji(0x1F98B),
                Emoji(0x1F40C),
                Emoji(0x1F41A),
                Emoji(0x1F41E),
                Emoji(0x1F41C),
                Emoji(0x1F997),
                Emoji(0x1F577),
                Emoji(0x1F982),
                Emoji(0x1F578),
                Emoji(0x1F422),
                Emoji(0x1F40D),
                Emoji(0x1F98E),
                Emoji(0x1F996),
                Emoji(0x1F995),
                Emoji(0x1F419),
                Emoji(0x1F991),
                Emoji(0x1F990),
                Emoji(0x1F980),
                Emoji(0x1F421),
                Emoji(0x1F420),
                Emoji(0x1F41F),
                Emoji(0x1F42C),
                Emoji(0x1F988),
                Emoji(0x1F433),
                Emoji(0x1F40B),
                Emoji(0x1F40A),
                Emoji(0x1F405),
                Emoji(0x1F406),
                Emoji(0x1F993),
                Emoji(0x1F98D),
                Emoji(0x1F418),
                Emoji(0x1F98F),
                Emoji(0x1F42A),
                Emoji(0x1F42B),
                Emoji(0x1F992),
                Emoji(0x1F403),
                Emoji(0x1F402),
                Emoji(0x1F404),
                Emoji(0x1F40E),
                Emoji(0x1F416),
                Emoji(0x1F40F),
                Emoji(0x1F411),
                Emoji(0x1F410),
                Emoji(0x1F98C),
                Emoji(0x1F415),
                Emoji(0x1F429),
                Emoji(0x1F408),
                Emoji(0x1F413),
                Emoji(0x1F983),
                Emoji(0x1F54A),
                Emoji(0x1F407),
                Emoji(0x1F401),
                Emoji(0x1F400),
                Emoji(0x1F43F),
                Emoji(0x1F994),
                Emoji(0x1F43E),
                Emoji(0x1F409),
                Emoji(0x1F432),
                Emoji(0x1F335),
                Emoji(0x1F384),
                Emoji(0x1F332),
                Emoji(0x1F333),
                Emoji(0x1F334),
                Emoji(0x1F331),
                Emoji(0x1F33F),
                Emoji(0x2618),
                Emoji(0x1F340),
                Emoji(0x1F38D),
                Emoji(0x1F38B),
                Emoji(0x1F343),
                Emoji(0x1F342),
                Emoji(0x1F341),
                Emoji(0x1F344),
                Emoji(0x1F33E),
                Emoji(0x1F490),
                Emoji(0x1F337),
                Emoji(0x1F339),
                Emoji(0x1F940),
                Emoji(0x1F33A),
                Emoji(0x1F338),
                Emoji(0x1F33C),
                Emoji(0x1F33B),
                Emoji(0x1F31E),
                Emoji(0x1F31D),
                Emoji(0x1F31B),
                Emoji(0x1F31C),
                Emoji(0x1F31A),
                Emoji(0x1F315),
                Emoji(0x1F316),
                Emoji(0x1F317),
                Emoji(0x1F318),
                Emoji(0x1F311),
                Emoji(0x1F312),
                Emoji(0x1F313),
                Emoji(0x1F314),
                Emoji(0x1F319),
                Emoji(0x1F30E),
                Emoji(0x1F30D),
                Emoji(0x1F30F),
                Emoji(0x1F4AB),
                Emoji(0x2B50),
                Emoji(0x1F31F),
                Emoji(0x2728),
                Emoji(0x26A1),
                Emoji(0x2604),
                Emoji(0x1F4A5),
                Emoji(0x1F525),
                Emoji(0x1F32A),
                Emoji(0x1F308),
                Emoji(0x2600),
                Emoji(0x1F324),
                Emoji(0x26C5),
                Emoji(0x1F325),
                Emoji(0x2601),
                Emoji(0x1F326),
                Emoji(0x1F327),
                Emoji(0x26C8),
                Emoji(0x1F329),
                Emoji(0x1F328),
                Emoji(0x2744),
                Emoji(0x2603),
                Emoji(0x26C4),
                Emoji(0x1F32C),
                Emoji(0x1F4A8),
                Emoji(0x1F4A7),
                Emoji(0x1F4A6),
                Emoji(0x2614),
                Emoji(0x2602),
                Emoji(0x1F30A),
                Emoji(0x1F32B)
        )
        // Returned as a read-only List and stored at index 2 of categories.
        return nature
    }

    /**
     * Food and drink category, stored at index 3 of categories and built once through the lazy
     * categories list.
     */
    internal fun getFood(): List<Emoji> {
        // Food & Drink
        val food = listOf(
                Emoji(0x1F34F),
                Emoji(0x1F34E),
                Emoji(0x1F350),
                Emoji(0x1F34A),
                Emoji(0x1F34B),
                Emoji(0x1F34C),
                Emoji(0x1F349),
                Emoji(0x1F347),
                Emoji(0x1F353),
                Emoji(0x1F348),
                Emoji(0x1F352),
                Emoji(0x1F351),
                Emoji(0x1F34D),
                Emoji(0x1F965),
                Emoji(0x1F95D),
                Emoji(0x1F345),
                Emoji(0x1F346),
                Emoji(0x1F951),
                Emoji(0x1F966),
                Emoji(0x1F952),
                Emoji(0x1F336),
                Emoji(0x1F33D),
                Emoji(0x1F955),
                Emoji(0x1F954),
                Emoji(0x1F360),
                Emoji(0x1F950),
                Emoji(0x1F35E),
                Emoji(0x1F956),
                Emoji(0x1F968),
                Emoji(0x1F9C0),
                Emoji(0x1F95A),
                Emoji(0x1F373),
                Emoji(0x1F95E),
                Emoji(0x1F953),
                Emoji(0x1F969),
                Emoji(0x1F357),
                Emoji(0x1F356),
                Emoji(0x1F32D),
                Emoji(0x1F354),
                Emoji(0x1F35F),
                Emoji(0x1F355),
                Emoji(0x1F96A),
                Emoji(0x1F959),
                Emoji(0x1F32E),
                Emoji(0x1F32F),
                Emoji(0x1F957),
                Emoji(0x1F958),
                Emoji(0x1F96B),
                Emoji(0x1F35D),
                Emoji(0x1F35C),
                Emoji(0x1F372),
                Emoji(0x1F35B),
                Emoji(0x1F363),
                Emoji(0x1F371),
                Emoji(0x1F364),
                Emoji(0x1F359),
                Emoji(0x1F35A),
                Emoji(0x1F358),
                Emoji(0x1F365),
                Emoji(0x1F960),
                Emoji(0x1F362),
                Emoji(0x1F361),
                Emoji(0x1F367),
                Emoji(0x1F368),
                Emoji(0x1F366),
                Emoji(0x1F967),
                Emoji(0x1F370),
                Emoji(0x1F382),
                Emoji(0x1F36E),
                Emoji(0x1F36D),
                Emoji(0x1F36C),
                Emoji(0x1F36B),
                Emoji(0x1F37F),
                Emoji(0x1F369),
                Emoji(0x1F95F),
                Emoji(0x1F36A),
                Emoji(0x1F330),
                Emoji(0x1F95C),
                Emoji(0x1F36F),
                Emoji(0x1F95B),
                Emoji(0x1F37C),
                Emoji(0x2615),
                Emoji(0x1F375),
                Emoji(0x1F964),
                Emoji(0x1F376),
                Emoji(0x1F37A),
                Emoji(0x1F37B),
                Emoji(0x1F942),
                Emoji(0x1F377),
                Emoji(0x1F943),
                Emoji(0x1F378),
                Emoji(0x1F379),
                Emoji(0x1F37E),
                Emoji(0x1F944),
                Emoji(0x1F374),
                Emoji(0x1F37D),
                Emoji(0x1F963),
                Emoji(0x1F961),
                Emoji(0x1F962)
        )
        // Read-only List from listOf, and like the other getters a fresh one per call.
        return food
    }

    /**
     * Activities, index 4 of categories. In text, 0x26F9 0xFE0F 0x200D 0x2640 0xFE0F is read by
     * replaceEmoji as a single-char symbol, then the selector and joiner in the lookahead, then
     * the sign through the gender branch and the last selector. That gives one 5-char span named
     * emoji_26f9_fe0f_200d_2640_fe0f.
     */
    internal fun getSport(): List<Emoji> {
        // Activities
        val activities = listOf(
                Emoji(0x26BD),
                Emoji(0x1F3C0),
                Emoji(0x1F3C8),
                Emoji(0x26BE),
                Emoji(0x1F3BE),
                Emoji(0x1F3D0),
                Emoji(0x1F3C9),
                Emoji(0x1F3B1),
                Emoji(0x1F3D3),
                Emoji(0x1F3F8),
                Emoji(0x1F945),
                Emoji(0x1F3D2),
                Emoji(0x1F3D1),
                Emoji(0x1F3CF),
                Emoji(0x26F3),
                Emoji(0x1F3F9),
                Emoji(0x1F3A3),
                Emoji(0x1F94A),
                Emoji(0x1F94B),
                Emoji(0x1F3BD),
                Emoji(0x26F8),
                Emoji(0x1F94C),
                Emoji(0x1F6F7),
                Emoji(0x1F3BF),
                Emoji(0x26F7),
                Emoji(0x1F3C2, true),
                Emoji(intArrayOf(0x1F3CB, 0xFE0F, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F3CB, 0xFE0F, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F93C, 0x200D, 0x2640, 0xFE0F), false),
                Emoji(intArrayOf(0x1F93C, 0x200D, 0x2642, 0xFE0F), false),
                Emoji(intArrayOf(0x1F938, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F938, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x26F9, 0xFE0F, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x26F9, 0xFE0F, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(0x1F93A),
                Emoji(intArrayOf(0x1F93E, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F93E, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F3CC, 0xFE0F, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F3CC, 0xFE0F, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(0x1F3C7, true),
                Emoji(intArrayOf(0x1F9D8, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F9D8, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F3C4, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F3C4, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F3CA, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F3CA, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F93D, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F93D, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F6A3, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F6A3, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F9D7, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F9D7, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F6B5, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F6B5, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(intArrayOf(0x1F6B4, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F6B4, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(0x1F3C6),
                Emoji(0x1F947),
                Emoji(0x1F948),
                Emoji(0x1F949),
                Emoji(0x1F3C5),
                Emoji(0x1F396),
                Emoji(0x1F3F5),
                Emoji(0x1F397),
                Emoji(0x1F3AB),
                Emoji(0x1F39F),
                Emoji(0x1F3AA),
                Emoji(intArrayOf(0x1F939, 0x200D, 0x2640, 0xFE0F), true),
                Emoji(intArrayOf(0x1F939, 0x200D, 0x2642, 0xFE0F), true),
                Emoji(0x1F3AD),
                Emoji(0x1F3A8),
                Emoji(0x1F3AC),
                Emoji(0x1F3A4),
                Emoji(0x1F3A7),
                Emoji(0x1F3BC),
                Emoji(0x1F3B9),
                Emoji(0x1F941),
                Emoji(0x1F3B7),
                Emoji(0x1F3BA),
                Emoji(0x1F3B8),
                Emoji(0x1F3BB),
                Emoji(0x1F3B2),
                Emoji(0x1F3AF),
                Emoji(0x1F3B3),
                Emoji(0x1F3AE),
                Emoji(0x1F3B0)
        )
        // Returned without copying. categories keeps this same list object.
        return activities
    }

    /**
     * Travel and places, index 5 of categories. The code points 0x1F5FA, 0x26F1 and 0x1F5FF also
     * appear in getElectronics, so these emojis show in two tabs.
     */
    internal fun getCars(): List<Emoji> {
        // Travel & Places
        val travel = listOf(
                Emoji(0x1F697),
                Emoji(0x1F695),
                Emoji(0x1F699),
                Emoji(0x1F68C),
                Emoji(0x1F68E),
                Emoji(0x1F3CE),
                Emoji(0x1F693),
                Emoji(0x1F691),
                Emoji(0x1F692),
                Emoji(0x1F690),
                Emoji(0x1F69A),
                Emoji(0x1F69B),
                Emoji(0x1F69C),
                Emoji(0x1F6F4),
                Emoji(0x1F6B2),
                Emoji(0x1F6F5),
                Emoji(0x1F3CD),
                Emoji(0x1F6A8),
                Emoji(0x1F694),
                Emoji(0x1F68D),
                Emoji(0x1F698),
                Emoji(0x1F696),
                Emoji(0x1F6A1),
                Emoji(0x1F6A0),
                Emoji(0x1F69F),
                Emoji(0x1F683),
                Emoji(0x1F68B),
                Emoji(0x1F69E),
                Emoji(0x1F69D),
                Emoji(0x1F684),
                Emoji(0x1F685),
                Emoji(0x1F688),
                Emoji(0x1F682),
                Emoji(0x1F686),
                Emoji(0x1F687),
                Emoji(0x1F68A),
                Emoji(0x1F689),
                Emoji(0x1F681),
                Emoji(0x1F6E9),
                Emoji(0x2708),
                Emoji(0x1F6EB),
                Emoji(0x1F6EC),
                Emoji(0x1F680),
                Emoji(0x1F6F0),
                Emoji(0x1F4BA),
                Emoji(0x1F6F6),
                Emoji(0x26F5),
                Emoji(0x1F6E5),
                Emoji(0x1F6A4),
                Emoji(0x1F6F3),
                Emoji(0x26F4),
                Emoji(0x1F6A2),
                Emoji(0x2693),
                Emoji(0x1F6A7),
                Emoji(0x26FD),
                Emoji(0x1F68F),
                Emoji(0x1F6A6),
                Emoji(0x1F6A5),
                Emoji(0x1F5FA),
                Emoji(0x1F5FF),
                Emoji(0x1F5FD),
                Emoji(0x26F2),
                Emoji(0x1F5FC),
                Emoji(0x1F3F0),
                Emoji(0x1F3EF),
                Emoji(0x1F3DF),
                Emoji(0x1F3A1),
                Emoji(0x1F3A2),
                Emoji(0x1F3A0),
                Emoji(0x26F1),
                Emoji(0x1F3D6),
                Emoji(0x1F3DD),
                Emoji(0x26F0),
                Emoji(0x1F3D4),
                Emoji(0x1F5FB),
                Emoji(0x1F30B),
                Emoji(0x1F3DC),
                Emoji(0x1F3D5),
                Emoji(0x26FA),
                Emoji(0x1F6E4),
                Emoji(0x1F6E3),
                Emoji(0x1F3D7),
                Emoji(0x1F3ED),
                Emoji(0x1F3E0),
                Emoji(0x1F3E1),
                Emoji(0x1F3D8),
                Emoji(0x1F3DA),
                Emoji(0x1F3E2),
                Emoji(0x1F3EC),
                Emoji(0x1F3E3),
                Emoji(0x1F3E4),
                Emoji(0x1F3E5),
                Emoji(0x1F3E6),
                Emoji(0x1F3E8),
                Emoji(0x1F3EA),
                Emoji(0x1F3EB),
                Emoji(0x1F3E9),
                Emoji(0x1F492),
                Emoji(0x1F3DB),
                Emoji(0x26EA),
                Emoji(0x1F54C),
                Emoji(0x1F54D),
                Emoji(0x1F54B),
                Emoji(0x26E9),
                Emoji(0x1F5FE),
                Emoji(0x1F391),
                Emoji(0x1F3DE),
                Emoji(0x1F305),
                Emoji(0x1F304),
                Emoji(0x1F320),
                Emoji(0x1F387),
                Emoji(0x1F386),
                Emoji(0x1F307),
                Emoji(0x1F306),
                Emoji(0x1F3D9),
                Emoji(0x1F303),
                Emoji(0x1F30C),
                Emoji(0x1F309),
                Emoji(0x1F301)
        )
        // Read-only List from listOf, returned as is.
        return travel
    }

    /**
     * Objects category, index 6 of categories. Its BMP entries such as 0x231A or 0x2328 fall in
     * replaceEmoji's single-char range, and the rest are surrogate pairs in text.
     */
    internal fun getElectronics(): List<Emoji> {
        // Objects
        val eletronics = listOf(
                Emoji(0x231A),
                Emoji(0x1F4F1),
                Emoji(0x1F4F2),
                Emoji(0x1F4BB),
                Emoji(0x2328),
                Emoji(0x1F5A5),
                Emoji(0x1F5A8),
                Emoji(0x1F5B1),
                Emoji(0x1F5B2),
                Emoji(0x1F579),
                Emoji(0x1F5DC),
                Emoji(0x1F4BD),
                Emoji(0x1F4BE),
                Emoji(0x1F4BF),
                Emoji(0x1F4C0),
                Emoji(0x1F4FC),
                Emoji(0x1F4F7),
                Emoji(0x1F4F8),
                Emoji(0x1F4F9),
                Emoji(0x1F3A5),
                Emoji(0x1F4FD),
                Emoji(0x1F39E),
                Emoji(0x1F4DE),
                Emoji(0x260E),
                Emoji(0x1F4DF),
                Emoji(0x1F4E0),
                Emoji(0x1F4FA),
                Emoji(0x1F4FB),
                Emoji(0x1F399),
                Emoji(0x1F39A),
                Emoji(0x1F39B),
                Emoji(0x23F1),
                Emoji(0x23F2),
                Emoji(0x23F0),
                Emoji(0x1F570),
                Emoji(0x23F3),
                Emoji(0x231B),
                Emoji(0x1F4E1),
                Emoji(0x1F50B),
                Emoji(0x1F50C),
                Emoji(0x1F4A1),
                Emoji(0x1F526),
                Emoji(0x1F56F),
                Emoji(0x1F5D1),
                Emoji(0x1F6E2),
                Emoji(0x1F4B8),
                Emoji(0x1F4B5),
                Emoji(0x1F4B4),
                Emoji(0x1F4B7),
                Emoji(0x1F4B6),
                Emoji(0x1F4B0),
                Emoji(0x1F4B3),
                Emoji(0x1F48E),
                Emoji(0x2696),
                Emoji(0x1F527),
                Emoji(0x1F528),
                Emoji(0x2692),
                Emoji(0x1F6E0),
                Emoji(0x26CF),
                Emoji(0x1F529),
                Emoji(0x2699),
                Emoji(0x26D3),
                Emoji(0x1F52B),
                Emoji(0x1F4A3),
                Emoji(0x1F52A),
                Emoji(0x1F5E1),
                Emoji(0x2694),
                Emoji(0x1F6E1),
                Emoji(0x1F6AC),
                Emoji(0x26B0),
                Emoji(0x26B1),
                Emoji(0x1F3FA),
                Emoji(0x1F52E),
                Emoji(0x1F4FF),
                Emoji(0x1F488),
                Emoji(0x2697),
                Emoji(0x1F52C),
                Emoji(0x1F52D),
                Emoji(0x1F573),
                Emoji(0x1F48A),
                Emoji(0x1F489),
                Emoji(0x1F321),
                Emoji(0x1F3F7),
                Emoji(0x1F516),
                Emoji(0x1F6BD),
                Emoji(0x1F6BF),
                Emoji(0x1F6C1),
                Emoji(0x1F511),
                Emoji(0x1F5DD),
                Emoji(0x1F6CB),
                Emoji(0x1F6CC),
                Emoji(0x1F6CF),
                Emoji(0x1F6AA),
                Emoji(0x1F6CE),
                Emoji(0x1F5BC),
                Emoji(0x1F5FA),
                Emoji(0x26F1),
                Emoji(0x1F5FF),
                Emoji(0x1F6CD),
                Emoji(0x1F388),
                Emoji(0x1F38F),
                Emoji(0x1F380),
                Emoji(0x1F381),
                Emoji(0x1F38A),
                Emoji(0x1F389),
                Emoji(0x1F38E),
                Emoji(0x1F390),
                Emoji(0x1F38C),
                Emoji(0x1F3EE),
                Emoji(0x2709),
                Emoji(0x1F4E9),
                Emoji(0x1F4E8),
                Emoji(0x1F4E7),
                Emoji(0x1F48C),
                Emoji(0x1F4EE),
                Emoji(0x1F4EA),
                Emoji(0x1F4EB),
                Emoji(0x1F4EC),
                Emoji(0x1F4ED),
                Emoji(0x1F4E6),
                Emoji(0x1F4EF),
                Emoji(0x1F4E5),
                Emoji(0x1F4E4),
                Emoji(0x1F4DC),
                Emoji(0x1F4C3),
                Emoji(0x1F4D1),
                Emoji(0x1F4CA),
                Emoji(0x1F4C8),
                Emoji(0x1F4C9),
                Emoji(0x1F4C4),
                Emoji(0x1F4C5),
                Emoji(0x1F4C6),
                Emoji(0x1F5D3),
                Emoji(0x1F4C7),
                Emoji(0x1F5C3),
                Emoji(0x1F5F3),
                Emoji(0x1F5C4),
                Emoji(0x1F4CB),
                Emoji(0x1F5D2),
                Emoji(0x1F4C1),
                Emoji(0x1F4C2),
                Emoji(0x1F5C2),
                Emoji(0x1F5DE),
                Emoji(0x1F4F0),
                Emoji(0x1F4D3),
                Emoji(0x1F4D5),
                Emoji(0x1F4D7),
                Emoji(0x1F4D8),
                Emoji(0x1F4D9),
                Emoji(0x1F4D4),
                Emoji(0x1F4D2),
                Emoji(0x1F4DA),
                Emoji(0x1F4D6),
                Emoji(0x1F517),
                Emoji(0x1F4CE),
                Emoji(0x1F587),
                Emoji(0x2702),
                Emoji(0x1F4D0),
                Emoji(0x1F4CF),
                Emoji(0x1F4CC),
                Emoji(0x1F4CD),
                Emoji(0x1F6A9),
                Emoji(0x1F3F3),
                Emoji(0x1F3F4),
                Emoji(0x1F510),
                Emoji(0x1F512),
                Emoji(0x1F513),
                Emoji(0x1F50F),
                Emoji(0x1F58A),
                Emoji(0x1F58B),
                Emoji(0x2712),
                Emoji(0x1F4DD),
                Emoji(0x270F),
                Emoji(0x1F58D),
                Emoji(0x1F58C),
                Emoji(0x1F50D),
                Emoji(0x1F50E)
        )
        // Returned as built. categories stores it at index 6.
        return eletronics
    }

    /**
     * Symbols, index 7 of categories. The keycaps here are written with the selector, as base
     * 0xFE0F 0x20E3, which in text maps to names such as emoji_30_fe0f_20e3 through the keycap
     * branch of replaceEmoji.
     */
    internal fun getSymbols(): List<Emoji> {

        // Symbols
        val signs = listOf(
                Emoji(0x2764),
                Emoji(0x1F49B),
                Emoji(0x1F49A),
                Emoji(0x1F499),
                Emoji(0x1F49C),
                Emoji(0x1F494),
                Emoji(0x2763),
                Emoji(0x1F495),
                Emoji(0x1F49E),
                Emoji(0x1F493),
                Emoji(0x1F497),
                Emoji(0x1F496),
                Emoji(0x1F498),
                Emoji(0x1F49D),
                Emoji(0x1F49F),
                Emoji(0x262E),
                Emoji(0x271D),
                Emoji(0x262A),
                Emoji(0x1F549),
                Emoji(0x2638),
                Emoji(0x2721),
                Emoji(0x1F52F),
                Emoji(0x1F54E),
                Emoji(0x262F),
                Emoji(0x2626),
                Emoji(0x1F6D0),
                Emoji(0x26CE),
                Emoji(0x2648),
                Emoji(0x2649),
                Emoji(0x264A),
                Emoji(0x264B),
                Emoji(0x264C),
                Emoji(0x264D),
                Emoji(0x264E),
                Emoji(0x264F),
                Emoji(0x2650),
                Emoji(0x2651),
                Emoji(0x2652),
                Emoji(0x2653),
                Emoji(0x1F194),
                Emoji(0x269B),
                Emoji(0x1F233),
                Emoji(0x1F239),
                Emoji(0x2622),
                Emoji(0x2623),
                Emoji(0x1F4F4),
                Emoji(0x1F4F3),
                Emoji(0x1F236),
                Emoji(0x1F21A),
                Emoji(0x1F238),
                Emoji(0x1F23A),
                Emoji(0x1F237),
                Emoji(0x2734),
                Emoji(0x1F19A),
                Emoji(0x1F251),
                Emoji(0x1F4AE),
                Emoji(0x1F250),
                Emoji(0x3299),
                Emoji(0x3297),
                Emoji(0x1F234),
                Emoji(0x1F235),
                Emoji(0x1F232),
                Emoji(0x1F170),
                Emoji(0x1F171),
                Emoji(0x1F18E),
                Emoji(0x1F191),
                Emoji(0x1F17E),
                Emoji(0x1F198),
                Emoji(0x26D4),
                Emoji(0x1F4DB),
                Emoji(0x1F6AB),
                Emoji(0x274C),
                Emoji(0x2B55),
                Emoji(0x1F4A2),
                Emoji(0x2668),
                Emoji(0x1F6B7),
                Emoji(0x1F6AF),
                Emoji(0x1F6B3),
                Emoji(0x1F6B1),
                Emoji(0x1F51E),
                Emoji(0x1F4F5),
                Emoji(0x2757),
                Emoji(0x2755),
                Emoji(0x2753),
                Emoji(0x2754),
                Emoji(0x203C),
                Emoji(0x2049),
                Emoji(0x1F4AF),
                Emoji(0x1F505),
                Emoji(0x1F506),
                Emoji(0x1F531),
                Emoji(0x269C),
                Emoji(0x303D),
                Emoji(0x26A0),
                Emoji(0x1F6B8),
                Emoji(0x1F530),
                Emoji(0x267B),
                Emoji(0x1F22F),
                Emoji(0x1F4B9),
                Emoji(0x2747),
                Emoji(0x2733),
                Emoji(0x274E),
                Emoji(0x2705),
                Emoji(0x1F4A0),
                Emoji(0x1F300),
                Emoji(0x27BF),
                Emoji(0x1F310),
                Emoji(0x24C2),
                Emoji(0x1F3E7),
                Emoji(0x1F202),
                Emoji(0x1F6C2),
                Emoji(0x1F6C3),
                Emoji(0x1F6C4),
                Emoji(0x1F6C5),
                Emoji(0x267F),
                Emoji(0x1F6AD),
                Emoji(0x1F6BE),
                Emoji(0x1F17F),
                Emoji(0x1F6B0),
                Emoji(0x1F6B9),
                Emoji(0x1F6BA),
                Emoji(0x1F6BC),
                Emoji(0x1F6BB),
                Emoji(0x1F6AE),
                Emoji(0x1F3A6),
                Emoji(0x1F4F6),
                Emoji(0x1F201),
                Emoji(0x1F196),
                Emoji(0x1F197),
                Emoji(0x1F199),
                Emoji(0x1F192),
                Emoji(0x1F195),
                Emoji(0x1F193),
                Emoji(intArrayOf(0x0030, 0xFE0F, 0x20E3)),
                Emoji(intArrayOf(0x0031, 0xFE0F, 0x20E3)),
                Emoji(intArrayOf(0x0032, 0xFE0F, 0x20E3)),
                Emoji(intArrayOf(0x0033, 0xFE0F, 0x20E3)),
                Emoji(intArrayOf(0x0034, 0xFE0F, 0x20E3)),
                Emoji(intArrayOf(0x0035, 0xFE0F, 0x20E3)),
                Emoji(intArrayOf(0x0036, 0xFE0F, 0x20E3)),
                Emoji(intArrayOf(0x0037, 0xFE0F, 0x20E3)),
                Emoji(intArrayOf(0x0038, 0xFE0F, 0x20E3)),
                Emoji(intArrayOf(0x0039, 0xFE0F, 0x20E3)),
                Emoji(0x1F51F),
                Emoji(0x1F522),
                Emoji(0x25B6),
                Emoji(0x23F8),
                Emoji(0x23EF),
                Emoji(0x23F9),
                Emoji(0x23FA),
                Emoji(0x23ED),
                Emoji(0x23EE),
                Emoji(0x23E9),
                Emoji(0x23EA),
                Emoji(0x1F500),
                Emoji(0x1F501),
                Emoji(0x1F502),
                Emoji(0x25C0),
                Emoji(0x1F53C),
                Emoji(0x1F53D),
                Emoji(0x23EB),
                Emoji(0x23EC),
                Emoji(0x27A1),
                Emoji(0x2B05),
                Emoji(0x2B06),
                Emoji(0x2B07),
                Emoji(0x2197),
                Emoji(0x2198),
                Emoji(0x2199),
                Emoji(0x2196),
                Emoji(0x2195),
                Emoji(0x2194),
                Emoji(0x1F504),
                Emoji(0x21AA),
                Emoji(0x21A9),
                Emoji(0x2934),
                Emoji(0x2935),
                Emoji(intArrayOf(0x0023, 0xFE0F, 0x20E3)),
                Emoji(intArrayOf(0x002A, 0xFE0F, 0x20E3)),
                Emoji(0x2139),
                Emoji(0x1F524),
                Emoji(0x1F521),
                Emoji(0x1F520),
                Emoji(0x1F523),
                Emoji(0x1F3B5),
                Emoji(0x1F3B6),
                Emoji(0x3030),
                Emoji(0x27B0),
                Emoji(0x2714),
                Emoji(0x1F503),
                Emoji(0x2795),
                Emoji(0x2796),
                Emoji(0x2797),
                Emoji(0x2716),
                Emoji(0x1F4B2),
                Emoji(0x1F4B1),
                Emoji(0x00A9),
                Emoji(0x00AE),
                Emoji(0x2122),
                Emoji(0x1F51A),
                Emoji(0x1F519),
                Emoji(0x1F51B),
                Emoji(0x1F51D),
                Emoji(0x1F51C),
                Emoji(0x2611),
                Emoji(0x1F518),
                Emoji(0x26AA),
                Emoji(0x26AB),
                Emoji(0x1F534),
                Emoji(0x1F535),
                Emoji(0x1F538),
                Emoji(0x1F539),
                Emoji(0x1F536),
                Emoji(0x1F537),
                Emoji(0x1F53A),
                Emoji(0x25AA),
                Emoji(0x25AB),
                Emoji(0x2B1B),
                Emoji(0x2B1C),
                Emoji(0x1F53B),
                Emoji(0x25FC),
                Emoji(0x25FB),
                Emoji(0x25FE),
                Emoji(0x25FD),
                Emoji(0x1F532),
                Emoji(0x1F533),
                Emoji(0x1F508),
                Emoji(0x1F509),
                Emoji(0x1F50A),
                Emoji(0x1F507),
                Emoji(0x1F4E2),
                Emoji(0x1F4E3),
                Emoji(0x1F514),
                Emoji(0x1F515),
                Emoji(0x1F0CF),
                Emoji(0x1F004),
                Emoji(0x2660),
                Emoji(0x2663),
                Emoji(0x2665),
                Emoji(0x2666),
                Emoji(0x1F3B4),
                Emoji(intArrayOf(0x1F441, 0xFE0F, 0x200D, 0x1F5E8, 0xFE0F)),
                Emoji(0x1F4AD),
                Emoji(0x1F5EF),
                Emoji(0x1F4AC),
                Emoji(0x1F550),
                Emoji(0x1F551),
                Emoji(0x1F552),
                Emoji(0x1F553),
                Emoji(0x1F554),
                Emoji(0x1F555),
                Emoji(0x1F556),
                Emoji(0x1F557),
                Emoji(0x1F558),
                Emoji(0x1F559),
                Emoji(0x1F55A),
                Emoji(0x1F55B),
                Emoji(0x1F55C),
                Emoji(0x1F55D),
                Emoji(0x1F55E),
                Emoji(0x1F55F),
                Emoji(0x1F560),
                Emoji(0x1F561),
                Emoji(0x1F562),
                Emoji(0x1F563),
                Emoji(0x1F564),
                Emoji(0x1F565),
                Emoji(0x1F566),
                Emoji(0x1F567)
        )
        // Read-only List, built anew on each call.
        return signs
    }

    internal fun getFlags(): List<Emoji> {
        // The 0x1F3F3 0xFE0F 0x200D 0x1F308 entry runs through replaceEmoji as a surrogate pair, a
        // selector in pass 0, a joiner in pass 1, then a second pair. That gives one 6-char span
        // named emoji_1f3f3_fe0f_200d_1f308.
        val flags = listOf(
                Emoji(0x1F3F3),
                Emoji(0x1F3F4),
                Emoji(0x1F3C1),
                Emoji(0x1F6A9),
                // enhanced
                Emoji(intArrayOf(0x1F3F3, 0xFE0F, 0x200D, 0x1F308)),


                //country flags
                Emoji(intArrayOf(0x1F1E6, 0x1F1EB)),
                Emoji(intArrayOf(0x1F1E6, 0x1F1FD)),
                Emoji(intArrayOf(0x1F1E6, 0x1F1F1)),
                Emoji(intArrayOf(0x1F1E9, 0x1F1FF)),
                Emoji(intArrayOf(0x1F1E6, 0x1F1F8)),
                Emoji(intArrayOf(0x1F1E6, 0x1F1E9)),
                Emoji(intArrayOf(0x1F1E6, 0x1F1F4)),
                Emoji(intArrayOf(0x1F1E6, 0x1F1EE)),
                Emoji(intArrayOf(0x1F1E6, 0x1F1F6)),
                Emoji(intArrayOf(0x1F1E6, 0x1F1EC)),
                Emoji(intArrayOf(0x1F1E6, 0x1F1F7)),
                Emoji(intArrayOf(0x1F1E6, 0x1F1F2)),
                Emoji(intArrayOf(0x1F1E6, 0x1F1FC)),
                Emoji(intArrayOf(0x1F1E6, 0x1F1FA)),
                Emoji(intArrayOf(0x1F1E6, 0x1F1F9)),
                Emoji(intArrayOf(0x1F1E6, 0x1F1FF)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1F8)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1ED)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1E9)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1E7)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1FE)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1EA)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1FF)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1EF)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1F2)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1F9)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1F4)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1F6)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1E6)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1FC)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1F7)),
                Emoji(intArrayOf(0x1F1E9, 0x1F1EC)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1F8)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1F3)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1EC)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1EB)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1EE)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1FB)),
                Emoji(intArrayOf(0x1F1F0, 0x1F1ED)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1F2)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1E6)),
                Emoji(intArrayOf(0x1F1EE, 0x1F1E8)),
                Emoji(intArrayOf(0x1F1F0, 0x1F1FE)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1EB)),
                Emoji(intArrayOf(0x1F1F7, 0x1F1F4)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1F1)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1F3)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1FD)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1E8)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1F4)),
                Emoji(intArrayOf(0x1F1F0, 0x1F1F2)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1EC)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1E9)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1F0)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1F7)),
                Emoji(intArrayOf(0x1F1ED, 0x1F1F7)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1FA)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1FC)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1FE)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1FF)),
                Emoji(intArrayOf(0x1F1E9, 0x1F1F0)),
                Emoji(intArrayOf(0x1F1E9, 0x1F1EF)),
                Emoji(intArrayOf(0x1F1E9, 0x1F1F2)),
                Emoji(intArrayOf(0x1F1E9, 0x1F1F4)),
                Emoji(intArrayOf(0x1F1EA, 0x1F1E8)),
                Emoji(intArrayOf(0x1F1EA, 0x1F1EC)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1FB)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1F6)),
                Emoji(intArrayOf(0x1F1EA, 0x1F1F7)),
                Emoji(intArrayOf(0x1F1EA, 0x1F1EA)),
                Emoji(intArrayOf(0x1F1EA, 0x1F1F9)),
                Emoji(intArrayOf(0x1F1EA, 0x1F1FA)),
                Emoji(intArrayOf(0x1F1EB, 0x1F1F0)),
                Emoji(intArrayOf(0x1F1EB, 0x1F1F4)),
                Emoji(intArrayOf(0x1F1EB, 0x1F1EF)),
                Emoji(intArrayOf(0x1F1EB, 0x1F1EE)),
                Emoji(intArrayOf(0x1F1EB, 0x1F1F7)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1EB)),
                Emoji(intArrayOf(0x1F1F5, 0x1F1EB)),
                Emoji(intArrayOf(0x1F1F9, 0x1F1EB)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1E6)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1F2)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1EA)),
                Emoji(intArrayOf(0x1F1E9, 0x1F1EA)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1ED)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1EE)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1F7)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1F1)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1E9)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1F5)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1FA)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1F9)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1EC)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1F3)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1FC)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1FE)),
                Emoji(intArrayOf(0x1F1ED, 0x1F1F9)),
                Emoji(intArrayOf(0x1F1ED, 0x1F1F3)),
                Emoji(intArrayOf(0x1F1ED, 0x1F1F0)),
                Emoji(intArrayOf(0x1F1ED, 0x1F1FA)),
                Emoji(intArrayOf(0x1F1EE, 0x1F1F8)),
                Emoji(intArrayOf(0x1F1EE, 0x1F1F3)),
                Emoji(intArrayOf(0x1F1EE, 0x1F1E9)),
                Emoji(intArrayOf(0x1F1EE, 0x1F1F7)),
                Emoji(intArrayOf(0x1F1EE, 0x1F1F6)),
                Emoji(intArrayOf(0x1F1EE, 0x1F1EA)),
                Emoji(intArrayOf(0x1F1EE, 0x1F1F2)),
                Emoji(intArrayOf(0x1F1EE, 0x1F1F1)),
                Emoji(intArrayOf(0x1F1EE, 0x1F1F9)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1EE)),
                Emoji(intArrayOf(0x1F1EF, 0x1F1F2)),
                Emoji(intArrayOf(0x1F1EF, 0x1F1F5)),
                Emoji(intArrayOf(0x1F1EF, 0x1F1EA)),
                Emoji(intArrayOf(0x1F1EF, 0x1F1F4)),
                Emoji(intArrayOf(0x1F1F0, 0x1F1FF)),
                Emoji(intArrayOf(0x1F1F0, 0x1F1EA)),
                Emoji(intArrayOf(0x1F1F0, 0x1F1EE)),
                Emoji(intArrayOf(0x1F1FD, 0x1F1F0)),
                Emoji(intArrayOf(0x1F1F0, 0x1F1FC)),
                Emoji(intArrayOf(0x1F1F0, 0x1F1EC)),
                Emoji(intArrayOf(0x1F1F1, 0x1F1E6)),
                Emoji(intArrayOf(0x1F1F1, 0x1F1FB)),
                Emoji(intArrayOf(0x1F1F1, 0x1F1E7)),
                Emoji(intArrayOf(0x1F1F1, 0x1F1F8)),
                Emoji(intArrayOf(0x1F1F1, 0x1F1F7)),
                Emoji(intArrayOf(0x1F1F1, 0x1F1FE)),
                Emoji(intArrayOf(0x1F1F1, 0x1F1EE)),
                Emoji(intArrayOf(0x1F1F1, 0x1F1F9)),
                Emoji(intArrayOf(0x1F1F1, 0x1F1FA)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1F4)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1F0)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1EC)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1FC)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1FE)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1FB)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1F1)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1F9)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1ED)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1F6)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1F7)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1FA)),
                Emoji(intArrayOf(0x1F1FE, 0x1F1F9)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1FD)),
                Emoji(intArrayOf(0x1F1EB, 0x1F1F2)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1E9)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1E8)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1F3)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1EA)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1F8)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1E6)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1FF)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1F2)),
                Emoji(intArrayOf(0x1F1F3, 0x1F1E6)),
                Emoji(intArrayOf(0x1F1F3, 0x1F1F7)),
                Emoji(intArrayOf(0x1F1F3, 0x1F1F5)),
                Emoji(intArrayOf(0x1F1F3, 0x1F1F1)),
                Emoji(intArrayOf(0x1F1F3, 0x1F1E8)),
                Emoji(intArrayOf(0x1F1F3, 0x1F1FF)),
                Emoji(intArrayOf(0x1F1F3, 0x1F1EE)),
                Emoji(intArrayOf(0x1F1F3, 0x1F1EA)),
                Emoji(intArrayOf(0x1F1F3, 0x1F1EC)),
                Emoji(intArrayOf(0x1F1F3, 0x1F1FA)),
                Emoji(intArrayOf(0x1F1F3, 0x1F1EB)),
                Emoji(intArrayOf(0x1F1F2, 0x1F1F5)),
                Emoji(intArrayOf(0x1F1F0, 0x1F1F5)),
                Emoji(intArrayOf(0x1F1F3, 0x1F1F4)),
                Emoji(intArrayOf(0x1F1F4, 0x1F1F2)),
                Emoji(intArrayOf(0x1F1F5, 0x1F1F0)),
                Emoji(intArrayOf(0x1F1F5, 0x1F1FC)),
                Emoji(intArrayOf(0x1F1F5, 0x1F1F8)),
                Emoji(intArrayOf(0x1F1F5, 0x1F1E6)),
                Emoji(intArrayOf(0x1F1F5, 0x1F1EC)),
                Emoji(intArrayOf(0x1F1F5, 0x1F1FE)),
                Emoji(intArrayOf(0x1F1F5, 0x1F1EA)),
                Emoji(intArrayOf(0x1F1F5, 0x1F1ED)),
                Emoji(intArrayOf(0x1F1F5, 0x1F1F3)),
                Emoji(intArrayOf(0x1F1F5, 0x1F1F1)),
                Emoji(intArrayOf(0x1F1F5, 0x1F1F9)),
                Emoji(intArrayOf(0x1F1F5, 0x1F1F7)),
                Emoji(intArrayOf(0x1F1F6, 0x1F1E6)),
                Emoji(intArrayOf(0x1F1F7, 0x1F1EA)),
                Emoji(intArrayOf(0x1F1F7, 0x1F1F4)),
                Emoji(intArrayOf(0x1F1F7, 0x1F1FA)),
                Emoji(intArrayOf(0x1F1F7, 0x1F1FC)),
                Emoji(intArrayOf(0x1F1E7, 0x1F1F1)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1ED)),
                Emoji(intArrayOf(0x1F1F0, 0x1F1F3)),
                Emoji(intArrayOf(0x1F1F1, 0x1F1E8)),
                Emoji(intArrayOf(0x1F1F5, 0x1F1F2)),
                Emoji(intArrayOf(0x1F1FB, 0x1F1E8)),
                Emoji(intArrayOf(0x1F1FC, 0x1F1F8)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1F2)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1F9)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1E6)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1F3)),
                Emoji(intArrayOf(0x1F1F7, 0x1F1F8)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1E8)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1F1)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1EC)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1FD)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1F0)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1EE)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1E7)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1F4)),
                Emoji(intArrayOf(0x1F1FF, 0x1F1E6)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1F8)),
                Emoji(intArrayOf(0x1F1F0, 0x1F1F7)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1F8)),
                Emoji(intArrayOf(0x1F1EA, 0x1F1F8)),
                Emoji(intArrayOf(0x1F1F1, 0x1F1F0)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1E9)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1F7)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1FF)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1EA)),
                Emoji(intArrayOf(0x1F1E8, 0x1F1ED)),
                Emoji(intArrayOf(0x1F1F8, 0x1F1FE)),
                Emoji(intArrayOf(0x1F1F9, 0x1F1FC)),
                Emoji(intArrayOf(0x1F1F9, 0x1F1EF)),
                Emoji(intArrayOf(0x1F1F9, 0x1F1FF)),
                Emoji(intArrayOf(0x1F1F9, 0x1F1ED)),
                Emoji(intArrayOf(0x1F1F9, 0x1F1F1)),
                Emoji(intArrayOf(0x1F1F9, 0x1F1EC)),
                Emoji(intArrayOf(0x1F1F9, 0x1F1F0)),
                Emoji(intArrayOf(0x1F1F9, 0x1F1F4)),
                Emoji(intArrayOf(0x1F1F9, 0x1F1F9)),
                Emoji(intArrayOf(0x1F1F9, 0x1F1F3)),
                Emoji(intArrayOf(0x1F1F9, 0x1F1F7)),
                Emoji(intArrayOf(0x1F1F9, 0x1F1F2)),
                Emoji(intArrayOf(0x1F1F9, 0x1F1E8)),
                Emoji(intArrayOf(0x1F1F9, 0x1F1FB)),
                Emoji(intArrayOf(0x1F1FA, 0x1F1EC)),
                Emoji(intArrayOf(0x1F1FA, 0x1F1E6)),
                Emoji(intArrayOf(0x1F1E6, 0x1F1EA)),
                Emoji(intArrayOf(0x1F1EC, 0x1F1E7)),
                Emoji(intArrayOf(0x1F1FA, 0x1F1F8)),
                Emoji(intArrayOf(0x1F1FB, 0x1F1EE)),
                Emoji(intArrayOf(0x1F1FA, 0x1F1FE)),
                Emoji(intArrayOf(0x1F1FA, 0x1F1FF)),
                Emoji(intArrayOf(0x1F1FB, 0x1F1FA)),
                Emoji(intArrayOf(0x1F1FB, 0x1F1E6)),
                Emoji(intArrayOf(0x1F1FB, 0x1F1EA)),
                Emoji(intArrayOf(0x1F1FB, 0x1F1F3)),
                Emoji(intArrayOf(0x1F1FC, 0x1F1EB)),
                Emoji(intArrayOf(0x1F1EA, 0x1F1ED)),
                Emoji(intArrayOf(0x1F1FE, 0x1F1EA)),
                Emoji(intArrayOf(0x1F1FF, 0x1F1F2)),
                Emoji(intArrayOf(0x1F1FF, 0x1F1FC)),
                Emoji(intArrayOf(0x1F1FD, 0x1F1EA))
        )
        // Returned as a read-only List, like every other category getter here.
        return flags
    }

    /**
     * Seed for recentEmojis when nothing is stored, written in decimal. 128514 is 0x1F602 and
     * 10084 is 0x2764, the same code points used in hex in the category lists.
     */
    internal fun getDefaultRecent(): MutableList<Emoji> {
        // Copies 34 entries into a new ArrayList on each call, so the caller gets a mutable list
        // below MAX_RECENTS that it may change freely.
        return ArrayList(listOf(
              Emoji(128514),
              Emoji(128536),
              Emoji(10084),
              Emoji(128525),
              Emoji(128522),
              Emoji(128513),
              Emoji(128077, true),
              Emoji(9786),
              Emoji(128532),
              Emoji(128516),
              Emoji(128557),
              Emoji(128139),
              Emoji(128530),
              Emoji(128563),
              Emoji(128540),
              Emoji(128584),
              Emoji(128521),
              Emoji(128515),
              Emoji(128546),
              Emoji(128541),
              Emoji(128561),
              Emoji(128545),
              Emoji(128527),
              Emoji(128542),
              Emoji(128517),
              Emoji(128538),
              Emoji(128586),
              Emoji(128524),
              Emoji(128512),
              Emoji(128523),
              Emoji(128518),
              Emoji(128076, true),
              Emoji(128528),
              Emoji(128533)
        ))
    }
}
