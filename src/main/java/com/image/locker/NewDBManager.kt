/*
 * Stores locked folders and files in a local SQLite database, and records a deletion entry in
 * deleted_doc whenever a row is removed. Single-item adds, updates and deletes write one table at
 * a time. syncDocs and syncFiles apply a whole batch of changes to folders or files. The load
 * methods turn table rows back into LockedItem or DeletedRecord lists. Type 0 marks deleted
 * folders and type 1 marks deleted files; loadDeletedItemsFromCursor filters on these numbers.
 */
package com.image.locker

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.image.locker.model.DeletedRecord

/**
 * The helper is built with DATABASE_NAME as it stands at construction and schema version 2;
 * changing DATABASE_NAME later affects only helpers created afterwards.
 */
class NewDBManager(context: Context) :
    SQLiteOpenHelper(context,
        DATABASE_NAME, null,
        2) {
    /**
     * Creates all four tables when the database file is first made. Only folders, files and
     * deleted_doc are read or written by the methods here.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase?) {
        val tableMap =
            "create table $TABLE_MAP($COLUMN_ID INTEGER PRIMARY KEY,src TEXT,dest TEXT)"

        sqLiteDatabase?.execSQL(tableMap)

        // The folders table stores files as text, and modified and added as LONG, which SQLite
        // gives NUMERIC affinity.
        val tableFolders =
            "create table $TABLE_FOLDERS($COLUMN_ID TEXT PRIMARY KEY,$COLUMN_NAME TEXT,$COLUMN_PARENT TEXT,$COLUMN_FILES TEXT,$COLUMN_MODIFIED LONG,$COLUMN_ADDED LONG)"

        sqLiteDatabase?.execSQL(tableFolders)

        val tableFiles =
            "create table $TABLE_FILES($COLUMN_ID TEXT PRIMARY KEY,$COLUMN_NAME TEXT,$COLUMN_PARENT TEXT,$COLUMN_MODIFIED LONG,$COLUMN_ADDED LONG)"

        sqLiteDatabase?.execSQL(tableFiles)

        val tableDeletedDoc =
            "create table $TABLE_DELETED_DOC($COLUMN_ID TEXT PRIMARY KEY,$COLUMN_TYPE INTEGER,$COLUMN_DELETED LONG)"

        sqLiteDatabase?.execSQL(tableDeletedDoc)
    }

    /**
     * Left empty, so opening a file from an older version changes no tables.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    /**
     * Inserts a folder with an empty parent and no added time. SQLiteDatabase.insert returns the
     * new row ID, or -1 if the insert fails, for example on a duplicate _id.
     */
    fun addFolder(item: LockedItem): Long? {
        val values = ContentValues()
        values.put(COLUMN_ID, item.id)
        values.put(COLUMN_NAME, item.name)
        values.put(COLUMN_PARENT, "")
        values.put(COLUMN_MODIFIED, item.modified)
        values.put(COLUMN_FILES, item.files)
        val db = this.readableDatabase ?: return null
        return db.insert(TABLE_FOLDERS, null, values)
    }

    /**
     * Inserts a file row from a LockedItem, including its parent id and added time. A duplicate
     * _id makes insert return -1.
     */
    fun addFile(item: LockedItem): Long? {
        val values = ContentValues()
        values.put(COLUMN_ID, item.id)
        values.put(COLUMN_NAME, item.name)
        values.put(COLUMN_MODIFIED, item.modified)
        values.put(COLUMN_PARENT, item.parentId)
        values.put(COLUMN_ADDED, item.added)
        val db = this.readableDatabase ?: return null
        return db.insert(TABLE_FILES, null, values)
    }

    /**
     * Same insert as the LockedItem overload, but it takes the column values directly.
     */
    fun addFile(
        id: String,
        name: String,
        parent: String,
        modified: Long,
        added: Long,
    ): Long? {
        val values = ContentValues()
        values.put(COLUMN_ID, id)
        values.put(COLUMN_NAME, name)
        values.put(COLUMN_MODIFIED, modified)
        values.put(COLUMN_PARENT, parent)
        values.put(COLUMN_ADDED, added)
        val db = this.readableDatabase ?: return null
        return db.insert(TABLE_FILES, null, values)
    }

    /**
     * Writes a deletion entry; a second entry with the same id fails the primary key, and the
     * result is ignored.
     */
    fun addDeleted(id: String, type: Int, deletedTime: Long) {
        val values = ContentValues()
        values.put(COLUMN_ID, id)
        values.put(COLUMN_TYPE, type)
        values.put(COLUMN_DELETED, deletedTime)
        val db = this.readableDatabase
        db?.insert(TABLE_DELETED_DOC, null, values)
    }

    /**
     * Removes the folder row, then records it as deleted with type 0 and the current time. The
     * entry is written even if no row matched.
     */
    fun deleteFolder(id: String) {
        val db = this.readableDatabase
        db?.delete(TABLE_FOLDERS, "$COLUMN_ID = ?", arrayOf(id))

        addDeleted(id, 0, System.currentTimeMillis())
    }

    /**
     * Same as deleteFolder but for the files table, recording type 1.
     */
    fun deleteFile(id: String) {
        val db = this.readableDatabase
        db?.delete(TABLE_FILES, "$COLUMN_ID = ?", arrayOf(id))

        addDeleted(id, 1, System.currentTimeMillis())
    }

    /**
     * Update-or-insert keyed on _id. The result is the updated row count, not the insert result.
     * For example, an id not yet stored gives 0 and a new row, an existing id gives 1, and a null
     * database gives null.
     */
    fun updateFolder(item: LockedItem): Int? {
        val values = ContentValues()
        values.put(COLUMN_NAME, item.name)
        values.put(COLUMN_PARENT, "")
        values.put(COLUMN_MODIFIED, item.modified)
        val db = this.readableDatabase
        val updatedRow = db?.update(TABLE_FOLDERS, values, "$COLUMN_ID = ?", arrayOf(item.id))
        // _id goes into the values only for the insert, so the update never rewrites the key.
        if (updatedRow == 0) {
            values.put(COLUMN_ID, item.id)
            db?.insert(TABLE_FOLDERS, null, values)
        }
        return updatedRow
    }

    /**
     * Same update-or-insert as updateFolder, but it keeps the item's parentId instead of clearing
     * it.
     */
    fun updateFile(item: LockedItem): Int? {
        val values = ContentValues()
        values.put(COLUMN_NAME, item.name)
        values.put(COLUMN_PARENT, item.parentId)
        values.put(COLUMN_MODIFIED, item.modified)
        val db = this.readableDatabase
        val updatedRow = db?.update(TABLE_FILES, values, "$COLUMN_ID = ?", arrayOf(item.id))
        if (updatedRow == 0) {
            values.put(COLUMN_ID, item.id)
            db?.insert(TABLE_FILES, null, values)
        }
        return updatedRow
    }

    companion object {
        @JvmField
        var DATABASE_NAME = "folders"

        const val TABLE_MAP = "map"
        const val TABLE_FOLDERS = "folders"
        const val TABLE_FILES = "files"
        const val TABLE_DELETED_DOC = "deleted_doc"

        const val COLUMN_ID = "_id"
        const val COLUMN_NAME = "name"
        const val COLUMN_PARENT = "parent"
        const val COLUMN_PATH = "path"
        const val COLUMN_ADDED = "added"
        const val COLUMN_MODIFIED = "modified"
        const val COLUMN_DELETED = "deleted"
        const val COLUMN_POS = "position"
        const val COLUMN_SIZE = "size"
        const val COLUMN_TYPE = "type"
        const val COLUMN_FILES = "files"
    }

    /**
     * Returns every file name, sorted ascending, reading only the name column.
     */
    fun getFilesList(): ArrayList<String> {
        val db = this.readableDatabase
        val sortOrder = "$COLUMN_NAME ASC"
        val cursor = db?.query(TABLE_FILES, null, null,
            null, null, null, sortOrder)

        val colName = cursor?.getColumnIndexOrThrow(COLUMN_NAME)

        val entries = ArrayList<String>()
        if (cursor?.moveToFirst() == true) {
            do {
                // colName is non-null here because the cursor was non-null when moveToFirst
                // succeeded.
                entries.add(cursor.getString(colName!!))
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return entries
    }

    /**
     * Matches the name exactly, and returns false when the query yields no cursor.
     */
    fun isFolderPresent(name: String): Boolean {
        val db = this.readableDatabase
        val cursor = db?.query(TABLE_FOLDERS, null, "$COLUMN_NAME = ?",
            arrayOf(name), null, null, null)
        val count = cursor?.count ?: 0
        cursor?.close()
        return count > 0
    }

    /**
     * Applies a folder batch on one writable handle. Updates run first, then deletions, so an item
     * in both lists ends up deleted. The handle is closed at the end.
     */
    fun syncDocs(
        toBeUpdated: ArrayList<LockedItem>,
        toBeDeleted: ArrayList<LockedItem>,
    ) {
        val db = this.writableDatabase

        for (item in toBeUpdated) {
            val id: String = item.id
            val values = ContentValues()
            values.put(COLUMN_ID, item.id)
            values.put(COLUMN_NAME, item.name)
            values.put(COLUMN_PARENT, "")
            values.put(COLUMN_MODIFIED, item.modified)
            values.put(COLUMN_FILES, item.files)

            val whereClause = "$COLUMN_ID = ?"
            val whereArgs = arrayOf(id)
            val count = db.update(TABLE_FOLDERS, values, whereClause, whereArgs)
            // A new folder is inserted. Any deletion entry with that id is removed so the folder
            // no longer reads as deleted; for example, re-adding id "a" removes the deleted_doc
            // row for "a".
            if (count <= 0) {
                db.insert(TABLE_FOLDERS, null, values)
                db.delete(TABLE_DELETED_DOC, whereClause, whereArgs)
            }
        }

        // Each removal writes a deletion entry using the item's own itemType rather than a fixed
        // 0.
        for (item in toBeDeleted) {
            val id = item.id
            val whereClause = "$COLUMN_ID = ?"
            db.delete(TABLE_FOLDERS, whereClause, arrayOf("$id"))

            val values = ContentValues()
            values.put(COLUMN_ID, id)
            values.put(COLUMN_TYPE, item.itemType)
            values.put(COLUMN_DELETED, System.currentTimeMillis())
            db.insert(TABLE_DELETED_DOC, null, values)
        }

        db.close()
    }


    /**
     * Returns all folders sorted by name from the readable database.
     */
    fun loadFolders(): ArrayList<LockedItem> {
        val db = this.readableDatabase
        return loadFoldersFromCursor(db)
    }

    /**
     * Uses the given database, or the helper's readable one when null. getColumnIndexOrThrow
     * throws IllegalArgumentException if a column is missing.
     */
    fun loadFoldersFromCursor(
        db: SQLiteDatabase?,
    ): ArrayList<LockedItem> {
        val sortOrder = "$COLUMN_NAME ASC"
        val cursor = if (db == null) {
            val readableDb = this.readableDatabase
            readableDb?.query(TABLE_FOLDERS, null, null,
                null, null, null, sortOrder)
        } else {
            db.query(TABLE_FOLDERS, null, null, null,
                null, null, sortOrder)
        }


        val colId = cursor?.getColumnIndexOrThrow(COLUMN_ID)
        val colName = cursor?.getColumnIndexOrThrow(COLUMN_NAME)
        val colModified = cursor?.getColumnIndexOrThrow(COLUMN_MODIFIED)
        // Only verifies that the column exists
        cursor?.getColumnIndexOrThrow(COLUMN_PARENT)
        val colFiles = cursor?.getColumnIndexOrThrow(COLUMN_FILES)

        val entries = ArrayList<LockedItem>()
        if (cursor?.moveToFirst() == true) {
            do {
                val item = LockedItem()
                item.id = cursor.getString(colId!!)
                // A NULL _id becomes an empty string, so callers never see a null id.
                if (item.id == null) {
                    item.id = ""
                }
                item.name = cursor.getString(colName!!)
                // Parent and added are not copied into the item.
                item.itemType = LockedItem.TYPE_FOLDER
                item.modified = cursor.getLong(colModified!!)
                item.files = cursor.getString(colFiles!!)
                entries.add(item)
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return entries
    }

    /**
     * Mirrors loadFoldersFromCursor for the files table, also reading parent, sorted by name.
     */
    fun loadFilesFromCursor(
        db: SQLiteDatabase?,
    ): java.util.ArrayList<LockedItem> {
        val sortOrder = "$COLUMN_NAME ASC"
        val cursor = if (db == null) {
            val readableDb = this.readableDatabase
            readableDb?.query(TABLE_FILES, null, null,
                null, null, null, sortOrder)
        } else {
            db.query(TABLE_FILES, null, null, null,
                null, null, sortOrder)
        }


        val idIndex = cursor?.getColumnIndexOrThrow(COLUMN_ID)
        val nameIndex = cursor?.getColumnIndexOrThrow(COLUMN_NAME)
        val modifiedIndex = cursor?.getColumnIndexOrThrow(COLUMN_MODIFIED)
        // Only verifies that the column exists
        cursor?.getColumnIndexOrThrow(COLUMN_ADDED)
        val parentIndex = cursor?.getColumnIndexOrThrow(COLUMN_PARENT)

        val entries = ArrayList<LockedItem>()
        if (cursor?.moveToFirst() == true) {
            do {
                val item = LockedItem()
                item.id = cursor.getString(idIndex!!)
                if (item.id == null) {
                    item.id = ""
                }
                item.name = cursor.getString(nameIndex!!)
                item.parentId = cursor.getString(parentIndex!!)
                // 1 matches the type that deleteFile records for deleted files.
                item.itemType = 1
                item.modified = cursor.getLong(modifiedIndex!!)
                entries.add(item)
            } while (cursor.moveToNext())
        }
        cursor?.close()

        return entries
    }

    /**
     * Returns the deletion entries of one type, in no stated order.
     */
    fun loadDeletedItemsFromCursor(
        db: SQLiteDatabase?,
        type: Int,
    ): java.util.ArrayList<DeletedRecord> {
        val selection = "$COLUMN_TYPE = ?"
        // The type is bound as text, and SQLite applies the column's INTEGER affinity to the
        // comparison. So "1" matches a stored 1.
        val selectionArgs = arrayOf(type.toString())
        val cursor =
            if (db == null) {
                val readableDb = this.readableDatabase
                readableDb?.query(TABLE_DELETED_DOC, null, selection,
                    selectionArgs, null, null, null)
            } else {
                db.query(TABLE_DELETED_DOC, null, selection,
                    selectionArgs, null, null, null)
            }

        val colId = cursor?.getColumnIndexOrThrow(COLUMN_ID)
        val colType = cursor?.getColumnIndexOrThrow(COLUMN_TYPE)
        val colDeleted = cursor?.getColumnIndexOrThrow(COLUMN_DELETED)

        val entries = java.util.ArrayList<DeletedRecord>()
        if (cursor?.moveToFirst() == true) {
            do {
                val deletedDoc = DeletedRecord()
                // A NULL id becomes an empty string.
                deletedDoc.mRecordId = cursor.getString(colId!!) ?: ""
                deletedDoc.mDeleted = cursor.getLong(colDeleted!!)
                deletedDoc.mType = cursor.getInt(colType!!)

                entries.add(deletedDoc)
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return entries
    }

    /**
     * Same batch logic as syncDocs, applied to the files table with parentId kept. A re-added file
     * also clears its deletion entry.
     */
    fun syncFiles(
        toBeUpdated: ArrayList<LockedItem>,
        toBeDeleted: ArrayList<LockedItem>,
    ) {
        val db = this.writableDatabase

        for (item in toBeUpdated) {
            val id: String = item.id
            val values = ContentValues()
            values.put(COLUMN_ID, item.id)
            values.put(COLUMN_NAME, item.name)
            values.put(COLUMN_PARENT, item.parentId)
            values.put(COLUMN_MODIFIED, item.modified)

            val whereClause = "$COLUMN_ID = ?"
            val whereArgs = arrayOf(id)
            val count = db.update(TABLE_FILES, values, whereClause, whereArgs)
            if (count <= 0) {
                db.insert(TABLE_FILES, null, values)
                db.delete(TABLE_DELETED_DOC, whereClause, whereArgs)
            }
        }

        // The current time is taken once per item, so entries from one batch can differ by
        // milliseconds.
        for (item in toBeDeleted) {
            val whereClause = "$COLUMN_ID = ?"
            db.delete(TABLE_FILES, whereClause, arrayOf("${item.id}"))

            val values = ContentValues()
            values.put(COLUMN_ID, item.id)
            values.put(COLUMN_TYPE, item.itemType)
            values.put(COLUMN_DELETED, System.currentTimeMillis())
            db.insert(TABLE_DELETED_DOC, null, values)
        }

        // Closing here means later calls on this helper must open the database again.
        db.close()
    }
}
