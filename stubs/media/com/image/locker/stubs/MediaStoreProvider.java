/*
 * Stand-in for the device's media store (the "media" content provider, MediaStore.Images / Video),
 * as a device has it: Robolectric's opt-in FakeMediaProvider holds only the rows inserted through it
 * and indexes no files. Register it in a test with
 *     Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
 * The files under Environment.getExternalStorageDirectory() are the truth: every query re-indexes
 * the images (jpg jpeg png gif bmp webp heic) and videos (mp4 3gp mkv webm avi) found there,
 * recursively, skipping hidden folders and folders holding a .nomedia file, into an in-memory SQLite
 * table per kind. Serves content://media/<volume>/images/media and .../video/media (volume
 * "external", "external_primary", ...) and their /<id> items: query, insert into a collection
 * (creates the empty file <external>/<relative_path>/<display name>), update, delete (deletes the
 * files too) and openFile; getType answers nothing. Like older devices, the selection is put in
 * brackets by SQLiteQueryBuilder (the app's "1) GROUP BY 1,(2" relies on it). Rows with
 * is_pending = 1 are left out of collection queries.
 */
package com.image.locker.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic");
    static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi");
    static final String COLUMNS = "_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT, bucket_id INTEGER,"
            + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER, mime_type TEXT, _display_name TEXT,"
            + " _size INTEGER, relative_path TEXT, is_pending INTEGER";
    /** Columns always taken from the file itself, never from values given to insert or update. */
    static final List<String> DERIVED = Arrays.asList("_display_name", "_size", "relative_path", "date_added",
            "date_modified");

    private SQLiteDatabase mDb;
    private final Map<String, Long> mIds = new HashMap<>();              // file path -> stable _id
    private final Map<String, ContentValues> mValues = new HashMap<>();  // file path -> values set by insert/update
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE images (" + COLUMNS + ")");
        mDb.execSQL("CREATE TABLE video (" + COLUMNS + ")");
        return true;
    }

    /** "images" or "video" for content://media/<volume>/(images|video)/media[/<id>]. */
    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() >= 3 && s.size() <= 4 && (s.get(1).equals("images") || s.get(1).equals("video"))
                && s.get(2).equals("media")) {
            return s.get(1);
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() == 4;
    }

    private static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static String mimeType(String ext) {
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "3gp":
                return "video/3gpp";
            case "mkv":
                return "video/x-matroska";
            case "avi":
                return "video/avi";
            default:
                return (IMAGES.contains(ext) ? "image/" : "video/") + ext;
        }
    }

    /** Rebuilds the table from the files on disk, keeping ids and the values set through insert/update. */
    private void reindex(String table) {
        mDb.delete(table, null, null);
        File root = Environment.getExternalStorageDirectory();
        List<File> files = new ArrayList<>();
        collect(root, table.equals("images") ? IMAGES : VIDEOS, files);
        String rootPath = root.getAbsolutePath();
        for (File f : files) {
            String path = f.getAbsolutePath();
            Long id = mIds.get(path);
            if (id == null) {
                id = mNextId++;
                mIds.put(path, id);
            }
            File parent = f.getParentFile();
            String rel = parent.getAbsolutePath().length() > rootPath.length()
                    ? parent.getAbsolutePath().substring(rootPath.length() + 1) + "/" : "";
            String name = f.getName();
            ContentValues v = new ContentValues();
            v.put("_id", id);
            v.put("_data", path);
            v.put("bucket_display_name", parent.getName());
            v.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
            v.put("datetaken", f.lastModified());
            v.put("date_added", f.lastModified() / 1000);
            v.put("date_modified", f.lastModified() / 1000);
            v.put("mime_type", mimeType(extension(name)));
            v.put("_display_name", name);
            v.put("_size", f.length());
            v.put("relative_path", rel);
            v.put("is_pending", 0);
            ContentValues given = mValues.get(path);
            if (given != null) {
                for (String key : given.keySet()) {
                    if (!DERIVED.contains(key)) {
                        v.putObject(key, given.get(key));
                    }
                }
            }
            mDb.insert(table, null, v);
        }
    }

    private static void collect(File dir, List<String> extensions, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory() && !f.getName().startsWith(".")) {
                collect(f, extensions, out);
            } else if (f.isFile() && extensions.contains(extension(f.getName()))) {
                out.add(f);
            }
        }
    }

    private Cursor select(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            boolean withPending) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table(uri));
        qb.setStrict(false);
        if (isItem(uri)) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        } else if (!withPending) {
            qb.appendWhere("is_pending = 0");
        }
        // SQLiteQueryBuilder writes "WHERE (<appended>) AND (<selection>)".
        return qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** The files of the rows an update, delete or openFile addresses (pending rows included). */
    private List<String> paths(Uri uri, String selection, String[] selectionArgs) {
        reindex(table(uri));
        List<String> paths = new ArrayList<>();
        try (Cursor c = select(uri, new String[]{"_data"}, selection, selectionArgs, null, true)) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        return paths;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        reindex(table(uri));
        Cursor c = select(uri, projection, selection, selectionArgs, sortOrder, false);
        c.getCount(); // fill the window now, before a later re-index changes the table
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        String name = values.getAsString("_display_name");
        // A collection insert without relative_path throws NullPointerException here, because File
        // is given a null child; the platform media store instead files the item under a default
        // folder for its kind.
        File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString("relative_path"));
        dir.mkdirs();
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        mValues.put(file.getAbsolutePath(), new ContentValues(values));
        reindex(table);
        return ContentUris.withAppendedId(uri, mIds.get(file.getAbsolutePath()));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> paths = paths(uri, selection, selectionArgs);
        for (String path : paths) {
            ContentValues given = mValues.get(path);
            if (given == null) {
                given = new ContentValues();
                mValues.put(path, given);
            }
            given.putAll(values);
        }
        return paths.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> paths = paths(uri, selection, selectionArgs);
        for (String path : paths) {
            new File(path).delete();
            mValues.remove(path);
            mIds.remove(path);
        }
        return paths.size();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> paths;
        synchronized (this) {
            paths = isItem(uri) ? paths(uri, null, null) : new ArrayList<>();
        }
        if (paths.isEmpty()) {
            throw new FileNotFoundException("No media item at " + uri);
        }
        return ParcelFileDescriptor.open(new File(paths.get(0)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
