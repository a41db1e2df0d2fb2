package im.grouvi.app.core.database

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import im.grouvi.app.App
import im.grouvi.app.core.Preferences

import java.util.concurrent.atomic.AtomicInteger

/**
 * Any change to 218, up or down, drops every table and clears Preferences.user.
 */
object DatabaseHelper : SQLiteOpenHelper(
    App.context,
    "Grouvi.db",
    null,
    218
) {

    private var database: SQLiteDatabase? = null

    // Reference count of open callers; the database is closed when it drops to zero.
    private val openCounter = AtomicInteger()

    /**
     * Every call needs a matching closeDatabase. When opens overlap, only the first one fetches
     * the connection and the rest share it.
     */
    @Synchronized
    fun openDatabase(): SQLiteDatabase? {
        if (openCounter.incrementAndGet() == 1) {
            database = writableDatabase
        }

        return database
    }

    @Synchronized
    fun closeDatabase() {
        // Closes only when the last holder releases the connection. The method is synchronized
        // with openDatabase, so a close cannot race an open.
        if (openCounter.decrementAndGet() == 0) {
            database?.close()
        }
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // SQLite keeps foreign keys off on each new connection. Without this line, Attachment's ON
        // DELETE CASCADE and its reference check do nothing.
        db.execSQL("PRAGMA foreign_keys=ON")
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DB.Settings.createSql)
        db.execSQL(DB.Membership.createSql)
        db.execSQL(DB.Channel.createSql)
        // execSQL runs one statement: the table and its two indexes go one by one.
        DB.Message.createSql.split(";").filter { it.isNotBlank() }.forEach { db.execSQL(it) }
        db.execSQL(DB.Attachment.createSql)
        db.execSQL(DB.Article.createSql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        recreateDatabase(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        recreateDatabase(db)
    }

    private fun recreateDatabase(db: SQLiteDatabase) {
        db.execSQL(DB.Settings.deleteSql)
        db.execSQL(DB.Membership.deleteSql)
        db.execSQL(DB.Channel.deleteSql)
        db.execSQL(DB.Message.deleteSql)
        db.execSQL(DB.Attachment.deleteSql)
        db.execSQL(DB.Article.deleteSql)

        Preferences.user = null

        onCreate(db)
    }
}
