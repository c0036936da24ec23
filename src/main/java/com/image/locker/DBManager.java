/*
 * Keeps an SQLite database of path pairs, each row linking a source path to a destination path in
 * the map table. The folders and current_doc tables are created alongside, but only the map table
 * is read or written here. Every mapping method takes the static mLock, opens a writable database,
 * does its work and closes it, so those calls run one at a time. importBackupDb is different: it
 * copies rows from an older backup file into a database the caller passes in, and leaves that
 * database open.
 */
package com.image.locker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DBManager extends SQLiteOpenHelper {
    /**
     * onUpgrade is empty, so raising this number would leave the existing tables unchanged.
     */
    public static final int VERSION = 1;
    public static final String DB_NAME = "map2.db";
    public static final String DB_BACKUP_NAME = "map2-backup.db";
    public static final String TABLE_MAP = "map";
    public static final String TABLE_FOLDERS = "folders";
    public static final String TABLE_DELETED_DOC = "current_doc";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DEST = "dest";
    public static final String COLUMN_SRC = "src";

    public static final String COLUMN_MODIFIED = "modified";
    public static final String COLUMN_ADDED = "added";

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PARENT = "parent";

    public static final String COLUMN_TYPE = "type";

    public static final String COLUMN_DELETED = "deleted";

    public static final String COLUMN_FILES = "files";

    public DBManager(Context context) {
        super(context, DB_NAME, null, VERSION);
    }


    /**
     * Static, so every DBManager instance synchronizes on the same object.
     */
    public static String mLock = "lock";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Inserts never set _id, so SQLite assigns the INTEGER PRIMARY KEY of each map row; the
        // other two tables use text keys.
        db.execSQL("create table " + TABLE_MAP + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY,"
                + COLUMN_SRC + " TEXT,"
                + COLUMN_DEST + " TEXT" + ")");
        db.execSQL("create table " + TABLE_FOLDERS + "("
                + COLUMN_ID + " TEXT PRIMARY KEY,"
                + COLUMN_NAME + " TEXT,"
                + COLUMN_PARENT + " TEXT,"
                + COLUMN_FILES + " TEXT,"
                + COLUMN_MODIFIED + " LONG,"
                + COLUMN_ADDED + " LONG" + ")");
        db.execSQL("create table " + TABLE_DELETED_DOC + "("
                + COLUMN_ID + " TEXT PRIMARY KEY,"
                + COLUMN_TYPE + " INTEGER,"
                + COLUMN_DELETED + " LONG" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Does not take mLock or close db; the caller owns that connection. All backup rows are read
     * into memory and the backup is closed before any insert. If anything throws, the backup file
     * is deleted, and rows inserted before the failure stay in db. A missing file is only logged.
     */
    public void importBackupDb(SQLiteDatabase db) {
        File backupDb = new File(Utils.getConfigFolderOld(), DB_BACKUP_NAME);
        SQLiteDatabase oldDb = null;
        try {
            if (backupDb.exists()) {
                oldDb = SQLiteDatabase.openDatabase(backupDb.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                ArrayList<ImageMapping> mappings = new ArrayList<>();
                Cursor cursor = oldDb.query(TABLE_MAP, null, null, null, null, null, null);
                // These throw when the backup lacks either column, which leads to the catch block
                // and to the backup being deleted.
                int srcIndex = cursor.getColumnIndexOrThrow(COLUMN_SRC);
                int destIndex = cursor.getColumnIndexOrThrow(COLUMN_DEST);
                if (cursor.moveToFirst()) {
                    do {
                        mappings.add(new ImageMapping(cursor.getString(srcIndex), cursor.getString(destIndex)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                oldDb.close();
                int count = mappings.size();
                for (int i = 0; i < count; i++) {
                    ImageMapping mapping = mappings.get(i);
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_SRC, mapping.originalFile);
                    values.put(COLUMN_DEST, mapping.dest);
                    db.insert(TABLE_MAP, null, values);
                }
                Utils.log("IL", "imported backup db!!");
            } else {
                Utils.log("IL", "could not find backup");
            }
        } catch (Exception e) {
            if (oldDb != null) {
                oldDb.close();
            }
            backupDb.delete();
            e.printStackTrace();
        }
    }

    /**
     * No duplicate check is made, so adding the same pair twice stores two rows.
     */
    public void addMapping(String src, String dest) {
        synchronized (mLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_SRC, src);
            values.put(COLUMN_DEST, dest);
            db.insert(TABLE_MAP, null, values); // key/value -> keys = column names/ values = column values
            db.close(); // Closing database connection

        }

    }

    /**
     * One connection serves the whole list, but each insert runs on its own with no surrounding
     * transaction.
     */
    public void addMapping(ArrayList<ImageMapping> mappings) {
        synchronized (mLock) {
            int count = mappings.size();
            SQLiteDatabase db = this.getWritableDatabase();
            for (int i = 0; i < count; i++) {
                ImageMapping mapping = mappings.get(i);
                ContentValues values = new ContentValues();
                values.put(COLUMN_SRC, mapping.originalFile);
                values.put(COLUMN_DEST, mapping.dest);
                db.insert(TABLE_MAP, null, values); // key/value -> keys = column names/ values = column values
            }
            db.close(); // Closing database connection
        }
    }

    /**
     * Returns dest to src, keyed by destination. If two rows share a dest, the later one the
     * cursor reads wins. An empty table gives an empty map. The newDb argument does not affect the
     * query.
     */
    public HashMap<String, String> loadMappings(boolean newDb) {
        HashMap<String, String> mappings = new HashMap<>();
        synchronized (mLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.query(TABLE_MAP, null, null, null, null, null, null);
            int srcIndex = cursor.getColumnIndexOrThrow(COLUMN_SRC);
            int destIndex = cursor.getColumnIndexOrThrow(COLUMN_DEST);
            if (cursor.moveToFirst()) {
                do {
                    mappings.put(cursor.getString(destIndex), cursor.getString(srcIndex));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        return mappings;
    }

    /**
     * Renames a destination: every row whose dest equals from gets the new dest.
     */
    public void moveFile(String from, String dest) {
        synchronized (mLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            String args[] = {from};
            ContentValues values = new ContentValues();
            values.put(COLUMN_DEST, dest);
            db.update(TABLE_MAP, values, COLUMN_DEST + " = ?", args);
            db.close();
        }
    }

    /**
     * originalFile is matched against the dest column here, so it must hold the current
     * destination. For example, ("/a/x", "/b/x") changes rows with dest "/a/x" to "/b/x".
     */
    public void updateMapping(ArrayList<ImageMapping> mappings) {
        synchronized (mLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            for (ImageMapping mapping : mappings) {
                String args[] = {mapping.originalFile};
                ContentValues values = new ContentValues();
                values.put(COLUMN_DEST, mapping.dest);
                db.update(TABLE_MAP, values, COLUMN_DEST + " = ?", args);
            }
            db.close();
        }

    }

    /**
     * The map has the same dest-to-src shape that loadMappings returns, but rows are matched by
     * src. For example, {"/b/x": "/sd/p.jpg"} sets dest to "/b/x" wherever src is "/sd/p.jpg".
     */
    public void updateMapping(HashMap<String, String> mappings) {
        synchronized (mLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            for (String key : mappings.keySet()) {
                String args[] = {mappings.get(key)};
                ContentValues values = new ContentValues();
                values.put(COLUMN_DEST, key);
                db.update(TABLE_MAP, values, COLUMN_SRC + " = ?", args);
            }
            db.close();
        }

    }

    /**
     * Removes every row whose dest equals the given path; this method deletes nothing on disk.
     */
    public void deleteFile(String filePath) {
        synchronized (mLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            String args[] = {filePath};
            db.delete(TABLE_MAP, COLUMN_DEST + " = ?", args);
            db.close();
        }
    }


}
