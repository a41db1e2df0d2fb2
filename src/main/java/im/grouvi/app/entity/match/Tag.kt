/*
 * Describes one formatted range of text by its value, kind, start offset, length and a flag, and
 * each subclass here only fixes type in its init block.
 */
package im.grouvi.app.entity.match

import im.grouvi.app.entity.TagType

open class Tag {
    var value = ""
    /**
     * TagApplier chooses the span by subclass and not by this field.
     */
    var type: TagType = TagType.LINK
    var location: Int = 0
    var length: Int = 0
    var internal = false

    /**
     * Builds a new map on every read, with type stored as its raw value.
     */
    val fieldsMap: HashMap<String, Any> get() {
        val result: HashMap<String, Any> = HashMap()
        result.put("value", value)
        result.put("type", type.rawValue)
        result.put("location", location)
        result.put("length", length)
        result.put("internal", internal)

        return result
    }
}
