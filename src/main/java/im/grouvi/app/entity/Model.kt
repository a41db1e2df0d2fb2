/*
 * Base for entities stored as ContentValues: getInsertValues runs bindInsert and then bindUpdate,
 * so an insert gets both sets of columns, while getUpdateValues runs only bindUpdate.
 */
package im.grouvi.app.entity

import android.content.ContentValues

abstract class Model {

    open fun bindUpdate(values: ContentValues){}

    open fun bindInsert(values: ContentValues){}

    fun getInsertValues(): ContentValues {
        val contentValues = ContentValues()
        bindInsert(contentValues)
        bindUpdate(contentValues)
        return contentValues
    }

    fun getUpdateValues(): ContentValues {
        val contentValues = ContentValues()
        bindUpdate(contentValues)
        return contentValues
    }

}
