/*
 * Static helpers that share only the two public flags. Locked files sit in files/lock and user
 * data is JSON in config.lck under getFilesDir; copy moves the bytes for file copies, for loading
 * and for the cipher helpers. encryptFile writes a 16-byte IV followed by AES/CBC data, the layout
 * decryptFile reads back.
 */
package com.image.locker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers: logging, the locker's folders and user data, files, network state, grid sizes,
 * media-store rows and the cipher of the Dropbox attachments.
 */
public class Utils {

    /**
     * log and log(tag, msg) print only while this is true; clog always prints.
     */
    public static boolean LOG_ENABLED = false;
    public static boolean LOW_ON_MEMORY = false;

    private static final String TAG = "IL";
    private static final String USER_DATA_FILE = "config.lck";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (LOG_ENABLED) {
            Log.d(tag, msg);
        }
    }

    public static void clog(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * The folder of the locked files, lock inside the app's files folder.
     */
    public static File getImageFolder(Context context) {
        File folder = new File(context.getFilesDir(), "lock");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * "a.jpg" gives "a.gpj"; a name without an extension stays as it is.
     */
    public static String reverseFileExtension(String name) {
        int dot = name.lastIndexOf('.');
        // With no dot, lastIndexOf gives -1, which is never above lastIndexOf('/'), so the name is
        // kept. The same happens for a dot only in a folder, as in "x.d/a", or at the end, as in
        // "a."; ".hidden" gives ".neddih".
        if (dot <= name.lastIndexOf('/') || dot == name.length() - 1) {
            return name;
        }
        return name.substring(0, dot + 1) + new StringBuilder(name.substring(dot + 1)).reverse();
    }

    /**
     * The file of that name in the folder or, where that is taken, the first free one of
     * "a_1.gpj", "a_2.gpj" ….
     */
    public static File freeFile(File folder, String name) {
        File file = new File(folder, name);
        for (int i = 1; file.exists(); i++) {
            // "_i" goes before the last extension, or at the end if there is none: "a.gpj" gives
            // "a_1.gpj" and "a.b.c" gives "a.b_1.c". Each try starts from name, so the second is
            // "a_2.gpj", not "a_1_2.gpj".
            file = new File(folder, name.replaceFirst("(\\.[^.]*)?$", "_" + i + "$1"));
        }
        return file;
    }

    public static String getMimeType(String path) {
        // "X.JPG" looks up "jpg"; an extension MimeTypeMap does not know also gives null.
        if (path == null || path.lastIndexOf('.') < 0) {
            return null;
        }
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static boolean copyFile(File from, File to) {
        // If the source cannot be opened, the target is never opened, so it is not created or
        // truncated; any IOException gives false.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            log("copy failed : " + e.getMessage());
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        // Neither stream is closed here; the caller owns both.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }

    /**
     * The config folder of the old locker folder on external storage.
     */
    public static File getConfigFolderOld() {
        return new File(new File(Environment.getExternalStorageDirectory(), "Photo_Locker"), "config");
    }

    public static UserData loadData(Context context) {
        File file = new File(context.getFilesDir(), USER_DATA_FILE);
        // A missing file, as on a first run, or unreadable JSON gives empty user data; the file
        // itself is not touched.
        if (!file.exists()) {
            return new UserData();
        }
        try (InputStream in = new FileInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copy(in, out);
            return UserData.fromJSON(new JSONObject(out.toString("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return new UserData();
        }
    }

    public static void saveData(Context context, UserData data) {
        // A failed write is only printed, so the caller is not told.
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), USER_DATA_FILE))) {
            out.write(data.toJSON().toString().getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the old config.lck to where loadData reads it.
     */
    public static void moveUserData(Context context) {
        File old = new File(getConfigFolderOld(), USER_DATA_FILE);
        // The old file is deleted only after a full copy; a missing old file makes copyFile return
        // false, so nothing changes.
        if (copyFile(old, new File(context.getFilesDir(), USER_DATA_FILE))) {
            old.delete();
        }
    }

    public static boolean hasWritePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Null unless a network is active and connected.
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static int calculateColumnCount(Context context, int columnWidthPx) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Counts the whole columns that fit, at least one: 1080 px wide with 300 px columns gives
        // 3, and 2000 px columns give 0, raised to 1.
        return Math.max(1, metrics.widthPixels / columnWidthPx);
    }

    public static float calculateItemsWidth(Context context, int columnWidthPx) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 1080 / 3 = 360.0 px per column, more than the 300 asked for.
        return (float) metrics.widthPixels / calculateColumnCount(context, columnWidthPx);
    }

    public static List<MediaObject> extractMediaList(Cursor cursor, MediaType type) {
        List<MediaObject> list = new ArrayList<>();
        int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
        // Rows keep cursor order, and an empty cursor gives an empty list. The cursor is not
        // closed here.
        if (cursor.moveToFirst()) {
            do {
                list.add(new MediaObject(cursor.getString(dataColumn), cursor.getLong(dateColumn), type));
            } while (cursor.moveToNext());
        }
        return list;
    }

    public static void encryptFile(File plain, File cipher) throws IOException {
        byte[] iv = new byte[16];
        // A fresh random IV per file, written unencrypted as the first 16 bytes.
        new SecureRandom().nextBytes(iv);
        try (InputStream in = new CipherInputStream(new FileInputStream(plain), cipher(Cipher.ENCRYPT_MODE, iv));
             OutputStream out = new FileOutputStream(cipher)) {
            out.write(iv);
            // Data is encrypted as it is read; with PKCS5 padding, 3001 bytes become 16 + 3008 =
            // 3024.
            copy(in, out);
        }
    }

    public static void decryptFile(File cipher, File plain) throws IOException {
        try (InputStream raw = new FileInputStream(cipher); OutputStream out = new FileOutputStream(plain)) {
            byte[] iv = new byte[16];
            // plain is already open, so it exists even when this throws.
            if (raw.read(iv) != iv.length) {
                throw new IOException("Not an encrypted file : " + cipher.getName());
            }
            copy(new CipherInputStream(raw, cipher(Cipher.DECRYPT_MODE, iv)), out);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws IOException {
        try {
            // The key is the SHA-256 of the application ID, 32 bytes for AES-256, and the same for
            // every file and every install of that ID.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(BuildConfig.APPLICATION_ID.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            // Callers then handle only IOException.
            throw new IOException(e);
        }
    }
}
