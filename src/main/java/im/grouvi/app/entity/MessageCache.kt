/*
 * Wraps a message for list display and computes its day stamp through DateHelper only once, on
 * first request; subclasses supply the view type and item id.
 */
package im.grouvi.app.entity

import im.grouvi.app.helpers.DateHelper

abstract class MessageCache(val message: Message?) {

    private val TAG =  "MessageCache"

    var _dateStamp: Int? = null


    open fun setCachedFields() {
         getDateStamp()
    }

    fun getDateStamp(): Int {
        if (_dateStamp == null){
            // Throws if message is null.
            _dateStamp = DateHelper.getDateStamp(message?.createdAt!!)
        }

        return _dateStamp!!
    }

    abstract fun getViewType(): Int
    abstract fun getItemId(): Long

}
