/*
 * Runs one Dropbox backup pass off the main thread: it builds a client from stored tokens, lists
 * the app's root folder, downloads the remote database copy and merges it into the local database,
 * then uploads the local database when anything differs. Attachments are then reconciled by name
 * against the merged local records. Encrypted copies go up, decrypted copies come down, and
 * leftovers on either side are deleted. searchForDB fills mOnlineFilesList, which addOnlineFiles,
 * syncAttachments and deleteUnwantedOnlineFiles all read, so it must run first. Progress and the
 * final result go out as local broadcasts.
 */
package com.image.locker.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.image.locker.LockedItem;
import com.image.locker.NewDBManager;
import com.image.locker.Utils;
import com.image.locker.model.DeletedRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * Synchronizes the local database and attachments with Dropbox.
 */
public class DropboxSyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Intent actions sent through LocalBroadcastManager: the downloading and uploading ones report
     * progress during doInBackground, and onPostExecute sends either the success or the failed
     * action.
     */
    public static final String DB_SYNC_SUCCESS = "db_sync_success";
    public static final String DB_SYNC_FAILED = "db_sync_failed";
    public static final String DB_SYNC_EXPIRED_TOKEN = "db_expired_token";
    public static final String DB_DOWNLOADING_DATA = "db_downloading_data";
    public static final String DB_UPLOADING_DATA = "db_uploading_data";
    public static final String DB_DOWNLOADING_ATTACHMENTS = "db_downloading_attachments";
    public static final String DB_UPLOADING_ATTACHMENTS = "db_uploading_attachments";
    /**
     * When false, only the database and time.json are synced; the attachment pass in
     * doInBackground is skipped.
     */
    public boolean mCompleteSyncSelected = true;
    /**
     * Must be set before execute, because doInBackground reads preferences and the files dir from
     * it on its first lines.
     */
    public Context mContext;
    /**
     * Replaced by validateAccessToken whenever a non-empty access token is stored; otherwise
     * whatever value the caller set is used.
     */
    public DbxClientV2 mDbxClient;
    /**
     * Metadata of the database entry found by searchForDB; null means no backup exists yet, which
     * forces a full upload.
     */
    public Metadata mRemoteDbFile;
    /**
     * Keyed by entry name as listed, so keys keep their display case; deleteUnwantedOnlineFiles
     * compares them exactly with local file names.
     */
    public HashMap<String, Metadata> mOnlineFilesList = new HashMap<>();
    SharedPreferences mSP;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Set only when a DbxException message contains expired_access_token, and reported as an extra
     * on the failed broadcast.
     */
    boolean mTokenExpired = false;

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = false;
        File tempBackupFolder = null;
        // mSP must be assigned before validateAccessToken, which reads the stored tokens from it.
        mSP = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.sendBroadcast(new Intent(DB_DOWNLOADING_DATA));
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss");
        SharedPreferences sp = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        try {
            validateAccessToken();
            // searchForDB must run before addOnlineFiles and syncAttachments because it alone
            // fills mOnlineFilesList. It returns null when no backup exists, which takes the
            // first-upload path; a failed listing throws and fails the sync.
            mRemoteDbFile = searchForDB();
            NewDBManager newDBManager = new NewDBManager(mContext);
            // Internal scratch folder that holds the downloaded database copy and the time.json
            // marker before upload.
            tempBackupFolder = new File(mContext.getFilesDir(), "temp");
            boolean localChanges = false;
            boolean changeDetected = false;
            if (!tempBackupFolder.exists()) {
                tempBackupFolder.mkdirs();
            }
            boolean dataValid = false;
            if (mRemoteDbFile != null) {
                Utils.log("downloading data file... ");
                Utils.log("temp storage folder " + tempBackupFolder.getAbsolutePath());
                File tempDb = new File(tempBackupFolder, NewDBManager.DATABASE_NAME);
                // Each run overwrites the previous temp copy, so the compare always uses the
                // latest remote database.
                FileOutputStream outputStream = new FileOutputStream(tempDb);
                mDbxClient.files().download(mRemoteDbFile.getPathLower()).download(outputStream);
                outputStream.close();
                // Opened read-only because the downloaded copy is only a source for comparison;
                // all merges are written through newDBManager into the local database.
                SQLiteDatabase database = SQLiteDatabase.openDatabase(tempDb.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                if (database != null) {
                    // A file lacking any of the three tables is treated like a missing backup: it
                    // is not merged and it gets overwritten by the upload below.
                    dataValid = verifyDb(database);
                    if (dataValid) {
                        // Folders are merged before files; changeDetected turns true if either
                        // pass reports any difference in either direction.
                        if (syncFolders(database, newDBManager)) {
                            changeDetected = true;
                        }
                        localChanges = syncFiles(database, newDBManager);
                        if (localChanges) {
                            changeDetected = true;
                        }
                        localBroadcastManager.sendBroadcast(new Intent(DB_UPLOADING_DATA));
                    }
                    database.close();
                }
            }

            // Without a usable backup no merge ran, so online attachments are registered as local
            // records here; otherwise syncAttachments would see them as unknown and delete them
            // from Dropbox.
            if (mRemoteDbFile == null||!dataValid) {
                addOnlineFiles();
            }

            Utils.log("Local changes detected : " + localChanges + "\nFirst Upload : " + (mRemoteDbFile == null));
            // Upload happens on a first backup, on an invalid remote copy, or after any
            // difference. Example: a valid backup whose records all match locally by id and time
            // leaves changeDetected false and skips the upload.
            if (mRemoteDbFile == null || !dataValid || changeDetected) {
                upload();
            } else {
                Utils.log("No change in data - not uploading data");
            }

            if (mCompleteSyncSelected) {
                syncAttachments(newDBManager);
            } else {
                Utils.log("Not syncing attachments");
            }
            // Gson writes BackupTime as {"time": millis}; the file is uploaded under its own name,
            // and searchForDB excludes that name from the attachment list.
            Gson gson = new GsonBuilder().create();
            File backupTime = new File(tempBackupFolder, "time.json");
            FileWriter fileWriter = new FileWriter(backupTime.getAbsolutePath());
            BackupTime bt = new BackupTime(System.currentTimeMillis());
            gson.toJson(bt, fileWriter);
            fileWriter.close();
            createOrUpdateOnlineFile(backupTime);
            // backup_date is recorded and dropbox_warn cleared only when every earlier step
            // succeeded; the DbxException branch sets dropbox_warn instead.
            sp.edit().putLong("backup_date", System.currentTimeMillis()).commit();
            sp.edit().putBoolean("dropbox_warn", false).commit();
            success = true;
        } catch (FileNotFoundException e) {
            Utils.log("File not found exception : " + e.getMessage());
            e.printStackTrace();
        } catch (DbxException e) {
            Utils.log("DbxException : " + e.getMessage());
            // Expiry is detected only by this text in the message, not by exception type.
            if (e.getMessage().contains("expired_access_token")) {
                mTokenExpired = true;
            }
            sp.edit().putBoolean("dropbox_warn", true).commit();
            e.printStackTrace();
        } catch (IOException e) {
            Utils.log("IOException : " + e.getMessage());
            e.printStackTrace();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread after doInBackground; localBroadcastManager was assigned there,
        // so this relies on doInBackground having reached that assignment.
        if (success) {
            Utils.log("Dropbox sync success");
        } else {
            Utils.log("Dropbox sync failed");
        }
        if (success) {
            localBroadcastManager.sendBroadcast(new Intent(DB_SYNC_SUCCESS));
        } else {
            Intent intent = new Intent(DB_SYNC_FAILED);
            // Receivers must read this extra by exactly this key string.
            intent.putExtra("expired_acccess_token", mTokenExpired);
            localBroadcastManager.sendBroadcast(intent);
        }
        super.onPostExecute(success);
    }

    /**
     * For each online attachment name missing from the local file list, adds a record with a
     * random UUID id, the online name, an empty string and the current time passed twice. Names
     * already present locally are left alone, so repeat runs add no duplicates.
     */
    void addOnlineFiles() {
        Set<String> fileNames = mOnlineFilesList.keySet();
        File imageFolder = Utils.getImageFolder(mContext);
        NewDBManager newDBManager = new NewDBManager(mContext);
        ArrayList<String> localFileNames = newDBManager.getFilesList();
        for (String fileName : fileNames) {
            Metadata metadata = mOnlineFilesList.get(fileName);
            File onFile = new File(imageFolder, metadata.getName());
            if (!localFileNames.contains(metadata.getName())) {
                Utils.log("adding online file : " + metadata.getName());
                newDBManager.addFile(UUID.randomUUID().toString(), metadata.getName(), "", System.currentTimeMillis(), System.currentTimeMillis());
            }
        }
    }

    /**
     * Check if the downloaded database contains the required tables
     */
    boolean verifyDb(SQLiteDatabase database) {
        // Each query asks sqlite_master for one table name; all three cursors must return at least
        // one row. Any exception, such as from a file that is not a SQLite database, turns into
        // false rather than failing the sync.
        boolean dataValid = false;
        try {
            Cursor folderCursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name =\"folders\"", null);
            Cursor fileCursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = \"files\"", null);
            Cursor deletedCursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = \"deleted_doc\"", null);
            if (folderCursor != null && folderCursor.getCount() > 0) {
                if (fileCursor != null && fileCursor.getCount() > 0) {
                    if (deletedCursor != null && deletedCursor.getCount() > 0) {
                        dataValid = true;
                        Utils.log("Valid db file..");
                    }
                }
            }
            folderCursor.close();
            fileCursor.close();
            deletedCursor.close();
        } catch (Exception e) {
            dataValid = false;
            Utils.log("Invalid/corrupt db file : " + e.getMessage());
        }
        return dataValid;
    }

    /**
     * Upload the local database to Dropbox
     *
     * @throws IOException
     * @throws com.dropbox.core.DbxException
     */
    void upload() throws IOException, DbxException {
        // Reads the live local database file through the path reported by getReadableDatabase and
        // writes it to the root under DATABASE_NAME, the same name searchForDB looks for.
        Utils.log("Uploading database to Dropbox...");
        NewDBManager newDBManager = new NewDBManager(mContext);
        FileInputStream inputStream = new FileInputStream(newDBManager.getReadableDatabase().getPath());
        try {
            // The remote copy is deleted first, and any DbxException is ignored, so a missing file
            // on a first upload does not stop the OVERWRITE upload that follows.
            mDbxClient.files().delete("/" + NewDBManager.DATABASE_NAME);
        } catch (DbxException e) {
        }
        mDbxClient.files().uploadBuilder("/" + NewDBManager.DATABASE_NAME)
                .withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
        inputStream.close();

    }

    /**
     * Uploads to the root under the local file's name and overwrites an existing entry;
     * attachments rely on this, because the encrypted temp file keeps the attachment's name, which
     * becomes its key in mOnlineFilesList.
     */
    void createOrUpdateOnlineFile(File localFile) throws IOException, DbxException {
        FileInputStream inputStream = new FileInputStream(localFile.getAbsolutePath());
        mDbxClient.files().uploadBuilder("/" + localFile.getName())
                .withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
        inputStream.close();
    }

    /**
     * Sync all file uploads, downloads & deletions
     *
     * @param dbManager
     * @throws IOException
     * @throws DbxException
     */
    void syncAttachments(NewDBManager dbManager) throws IOException, DbxException {
        // Attachment names come from the local file records after the merge, so this pass makes
        // both storage places match the database. Example: records {a, b}, local folder {a, x},
        // online {b, y} leads to downloading b, uploading a, deleting local x and deleting online
        // y.
        ArrayList<LockedItem> allFiles = dbManager.loadFilesFromCursor(null);
        File imageFolder = Utils.getImageFolder(mContext);
        if (!imageFolder.exists()) {
            imageFolder.mkdirs();
        }
        // Listed before any download, so files fetched below never appear in this array; they are
        // in androidFileNames anyway and would not be deleted.
        File[] androidImageFiles = imageFolder.listFiles();
        ArrayList<String> androidFileNames = new ArrayList<>();
        HashMap<String, String> downloadFiles = new HashMap<>();
        ArrayList<String> uploadFiles = new ArrayList<>();
        for (LockedItem file : allFiles) {
            androidFileNames.add(file.name);
        }
        Utils.log("totalAttachments - " + androidFileNames.size());
        for (String fileName : androidFileNames) {
            File attchFile = new File(imageFolder, fileName);
            if (!attchFile.exists()) {
                if (mOnlineFilesList.get(attchFile.getName()) != null) {
                    Metadata metadata = mOnlineFilesList.get(attchFile.getName());
                    // Maps the remote lower-case path used for download to the name the decrypted
                    // file gets locally.
                    downloadFiles.put(metadata.getPathLower(), metadata.getName());
                } else {
                    Utils.log("Attachment missing in both places : " + attchFile.getName());
                }
            }
        }

        //downloading files
        downloadAttachments(downloadFiles);

        //uploading files
        for (String fileName : androidFileNames) {
            // Anything named in the database but absent from the online listing is queued for
            // upload, whether or not a download was queued above.
            if (mOnlineFilesList.get(fileName) == null) {
                uploadFiles.add(fileName);
            }
        }
        uploadAttachments(uploadFiles);

        //deleting old android files...
        for (File file : androidImageFiles) {
            if (!androidFileNames.contains(file.getName())) {
                file.delete();
            }
        }
        //deleting old online files...
        deleteUnwantedOnlineFiles(androidFileNames);
    }

    /**
     * Reuses one Intent: total is fixed and current is overwritten before each broadcast, counting
     * from 1, so listeners see 1 of n before the first transfer.
     */
    void downloadAttachments(HashMap<String, String> files) throws IOException, DbxException {
        Utils.log("Attachments to download : " + files.size());
        File imageFolder = Utils.getImageFolder(mContext);
        Intent downloadingAttachementIntent = new Intent(DB_DOWNLOADING_ATTACHMENTS);
        downloadingAttachementIntent.putExtra("total", files.size());
        int i = 0;
        for (String remotePath : files.keySet()) {
            i += 1;

            downloadingAttachementIntent.putExtra("current", i);
            localBroadcastManager.sendBroadcast(downloadingAttachementIntent);

            String fileName = files.get(remotePath);
            Utils.log("Downloading file " + fileName + " " + i + " out of " + files.size());
            File attchFile = new File(imageFolder, fileName);
            // The encrypted download lands in the app's external cipher folder; decryptFile writes
            // the readable copy into the image folder, then the temp file is removed.
            File tempFolder = mContext.getExternalFilesDir("cipher");
            if (!tempFolder.exists()) {
                tempFolder.mkdirs();
            }
            File tempFile = new File(tempFolder,attchFile.getName());
            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            mDbxClient.files().download(remotePath).download(fileOutputStream);
            fileOutputStream.close();
            Utils.decryptFile(tempFile,attchFile);
            tempFile.delete();
            Utils.log("Downloading success");
        }
    }

    /**
     * Each file is encrypted into the cipher folder, uploaded under the same name, and the temp
     * copy is deleted. current starts at 1 and is broadcast before each upload.
     */
    void uploadAttachments(ArrayList<String> files) throws IOException, DbxException {
        Utils.log("Attachments to upload : " + files.size());
        File imageFolder = Utils.getImageFolder(mContext);
        Intent uploadingAttachementIntent = new Intent(DB_UPLOADING_ATTACHMENTS);
        uploadingAttachementIntent.putExtra("total", files.size());
        int i = 1;
        for (String fileName : files) {
            uploadingAttachementIntent.putExtra("current", i);
            Utils.log("Uploading file - " + fileName + " " + i + " out of " + files.size());
            localBroadcastManager.sendBroadcast(uploadingAttachementIntent);
            File attchFile = new File(imageFolder, fileName);
            File tempFolder = mContext.getExternalFilesDir("cipher");
            if (!tempFolder.exists()) {
                tempFolder.mkdirs();
            }
            File tempFile = new File(tempFolder,attchFile.getName());
            Utils.encryptFile(attchFile,tempFile);
            try {
                createOrUpdateOnlineFile(tempFile);
            } catch (FileNotFoundException e) {
                Utils.log("FileNotFoundException uploading file to Dropbox " + e.getMessage());
                e.printStackTrace();
            }
            tempFile.delete();
            Utils.log("Uploading success - " + fileName);
            i += 1;
        }
    }

    /**
     * Deletes every listed online attachment whose name has no local record; the database and
     * time.json were never put in mOnlineFilesList, so they are not touched.
     */
    void deleteUnwantedOnlineFiles(ArrayList<String> androidFileNames) throws DbxException {
        Set<String> fileNames = mOnlineFilesList.keySet();
        for (String onlineFileName : fileNames) {
            //finding online files that don't exist on android device...
            if (!androidFileNames.contains(onlineFileName)) {
                Utils.log("delete online attachment: " + onlineFileName);
                Metadata metadata = mOnlineFilesList.get(onlineFileName);
                mDbxClient.files().delete(metadata.getPathLower());
            }
        }
    }

    /**
     * Splits a "|"-separated attachments string.
     *
     * @param attachmentsString
     * @return Attachments
     */
    private ArrayList<String> loadAttachments(String attachmentsString) {
        // Splits on "|"; for example "a|b" gives [a, b] and null gives an empty list. The do-while
        // calls nextToken once even when there are no tokens, and the resulting exception is
        // swallowed, so an empty string also gives an empty list.
        ArrayList<String> attachments = new ArrayList<String>();
        StringTokenizer attachmentsToken = null;
        if (attachmentsString != null) {
            attachmentsToken = new StringTokenizer(attachmentsString, "|");
            do {
                try {
                    attachments.add(attachmentsToken.nextToken());
                } catch (Exception e) {
                    //some problem in splitting....
                }
            } while (attachmentsToken.hasMoreTokens());
        }
        return attachments;
    }

    /**
     * Lists the root folder once: the entry named DATABASE_NAME is returned, time.json is skipped,
     * and every other entry is stored by name as an attachment. A listing failure is printed and
     * rethrown so doInBackground reports failure.
     */
    Metadata searchForDB() throws DbxException {
        Metadata dbFile = null;
        try {
            Utils.log("searching for backup...");
            ListFolderResult result = mDbxClient.files().listFolder("");
            List<Metadata> files = result.getEntries();
            Utils.log("file count : " + files.size());
            for (Metadata entry : files) {
                if (NewDBManager.DATABASE_NAME.equals(entry.getName())) {
                    Utils.log("Found old backup...");
                    dbFile = entry;
                } else if (!"time.json".equals(entry.getName())) {
                    mOnlineFilesList.put(entry.getName(), entry);
                }

                Utils.log(String.format("Found file: %s\n", entry.getName()));
            }

        } catch (DbxException e) {
            e.printStackTrace();
            throw e;
        }
        return dbFile;
    }

    /**
     * Compares folder records by id in three passes and queues online changes for
     * newDBManager.syncDocs. The return value tells doInBackground whether the local database
     * should be uploaded.
     */
    boolean syncFolders(SQLiteDatabase onlineDb, NewDBManager newDBManager) {
        ArrayList<LockedItem> updatedItems = new ArrayList<>();
        ArrayList<LockedItem> deletedOnlineItems = new ArrayList<>();
        boolean uploadNeeded = false, downloadNeeded = false;
        if (onlineDb != null) {
            // Records are read from the downloaded copy when a database is passed; the null
            // argument used below for deleted items reads the local side instead.
            ArrayList<LockedItem> onlineDocs = newDBManager.loadFoldersFromCursor(onlineDb);
            Utils.log("no. of docs online : " + onlineDocs.size());
            ArrayList<DeletedRecord> onlineDeletedItems = newDBManager.loadDeletedItemsFromCursor(onlineDb, 0);
            Utils.log("no. of docs deleted online : " + onlineDeletedItems.size());
            ArrayList<LockedItem> localDocs = newDBManager.loadFolders();
            Utils.log("no. of local docs : " + localDocs.size());
            // null reads the local side; onlineDb reads the downloaded copy.
            ArrayList<DeletedRecord> localDeletedItems = newDBManager.loadDeletedItemsFromCursor(null, 0);
            Utils.log("no. of docs deleted locally : " + localDeletedItems.size());
            boolean processed = false;
            // checking for updates in local Items in comparison with online
            for (LockedItem localItem : localDocs) {
                processed = false;
                for (LockedItem onlineItem : onlineDocs) {
                    if (TextUtils.equals(onlineItem.id,
                            localItem.id)) {
                        //comparing item id
                        if (onlineItem.modified > localItem.modified) {
                            //if item updated recently on online storage
                            Utils.log("online doc updated recently : " + onlineItem.id + " - " + onlineItem.name);
                            updatedItems.add(onlineItem);
                            uploadNeeded = true;
                        }
                        if (localItem.modified > onlineItem.modified) {
                            //if item updated recently on local storage
                            downloadNeeded = true;
                        }
                        processed = true;
                    }
                }

                if (!processed) {
                    //since doc not found in online list checking if it was recently deleted
                    for (DeletedRecord deletedItem : onlineDeletedItems) {
                        if (TextUtils.equals(deletedItem.mRecordId,
                                localItem.id)) {
                            //comparing item id
                            if (deletedItem.mDeleted > localItem.modified) {
                                deletedOnlineItems.add(localItem);
                                Utils.log("online doc deleted recently : " + deletedItem.mRecordId);
                                uploadNeeded = true;
                                processed = true;
                            }
                        }
                    }
                }

                if (!processed) {
                    downloadNeeded = true;
                }
            }

            // Checking if any new item was added to the online storage
            for (LockedItem onlineItem : onlineDocs) {
                processed = false;
                for (LockedItem localItem : localDocs) {
                    if (TextUtils.equals(onlineItem.id,
                            localItem.id)) {
                        Utils.log("doc found in both places : " + onlineItem.id + " - " + onlineItem.name);
                        processed = true;
                    }
                }
                if (!processed) {
                    processed = false;
                    //since item with this id not found in local list checking if wasn't record deleted using it's id
                    for (DeletedRecord localDeletedItem : localDeletedItems) {
                        if (TextUtils.equals(localDeletedItem.mRecordId,
                                onlineItem.id)) {
                            if (localDeletedItem.mDeleted > onlineItem.modified) {
                                processed = true;
                                Utils.log("doc deleted locally  : " + onlineItem.id);
                                downloadNeeded = true;
                                break;
                            }
                        }
                    }
                    if (!processed) {
                        updatedItems.add(onlineItem);
                        Utils.log("new candidate doc : " + onlineItem.id);
                        uploadNeeded = true;
                    }
                }
            }

            //checking for doc deleted on local but not yet on online storage
            for (DeletedRecord localDeletedItem : localDeletedItems) {
                processed = false;
                for (DeletedRecord onlineDeletedItem : onlineDeletedItems) {
                    if (TextUtils.equals(localDeletedItem.mRecordId,
                            onlineDeletedItem.mRecordId)) {
                        if (localDeletedItem.mDeleted != onlineDeletedItem.mDeleted) {
                            processed = true;
                            downloadNeeded = true;
                        }
                        processed = true;
                    }
                }
                if (!processed) {
                    downloadNeeded = true;
                }
            }

            //synchronizing database....
            newDBManager.syncDocs(updatedItems, deletedOnlineItems);
        }

        return uploadNeeded || downloadNeeded;
    }

    /**
     * Same three-pass id comparison as syncFolders, applied to file records and the file variant
     * of the deleted-records query, with results applied through newDBManager.syncFiles.
     */
    boolean syncFiles(SQLiteDatabase onlineDb, NewDBManager newDBManager) {
        Utils.log("Syncing files....");
        ArrayList<LockedItem> updatedItems = new ArrayList<>();
        ArrayList<LockedItem> deletedOnlineItems = new ArrayList<>();
        boolean uploadNeeded = false, downloadNeeded = false;
        if (onlineDb != null) {
            ArrayList<LockedItem> onlineItems = newDBManager.loadFilesFromCursor(onlineDb);
            Utils.log("no. of files online : " + onlineItems.size());
            ArrayList<DeletedRecord> onlineDocDeletedItems = newDBManager.loadDeletedItemsFromCursor(onlineDb, 1);
            Utils.log("no. of files deleted online : " + onlineDocDeletedItems.size());
            ArrayList<LockedItem> localItems = newDBManager.loadFilesFromCursor(null);
            Utils.log("no. of local files : " + localItems.size());
            ArrayList<DeletedRecord> localDeletedItems = newDBManager.loadDeletedItemsFromCursor(null, 1);
            Utils.log("no. of files deleted locally : " + localDeletedItems.size());
            boolean processed = false;
            // checking for updates in local Items in comparison with online
            for (LockedItem localItem : localItems) {
                processed = false;
                for (LockedItem onlineItem : onlineItems) {
                    if (TextUtils.equals(onlineItem.id,
                            localItem.id)) {
                        //comparing item id
                        if (onlineItem.modified > localItem.modified) {
                            //if item updated recently on online storage
                            Utils.log("online file updated recently : " + onlineItem.id + " - " + onlineItem.name);
                            updatedItems.add(onlineItem);
                            uploadNeeded = true;
                        }
                        // A newer local record is not queued because the local copy already holds
                        // it; it only raises the flag that causes the local database to be
                        // uploaded.
                        if (localItem.modified > onlineItem.modified) {
                            //if item updated recently on local storage
                            Utils.log("locally modified record : " + localItem.id);
                            downloadNeeded = true;
                        }
                        processed = true;
                    }
                }
                // Without a matching online record, the local file is removed only when the online
                // deletion is later than its local modification; otherwise it is treated as new
                // locally.
                if (!processed) {
                    //since item with this id not found in online list checking if it was recently deleted using id..
                    for (DeletedRecord deletedItem : onlineDocDeletedItems) {
                        if (TextUtils.equals(deletedItem.mRecordId,
                                localItem.id)) {
                            //comparing item id
                            if (deletedItem.mDeleted > localItem.modified) {
                                deletedOnlineItems.add(localItem);
                                Utils.log("online files deleted recently : " + deletedItem.mRecordId);
                                uploadNeeded = true;
                                processed = true;
                            }
                        }
                    }
                }
                if (!processed) {
                    downloadNeeded = true;
                }
            }

            // Checking if any new item was added to the online storage
            for (LockedItem onlineItem : onlineItems) {
                processed = false;
                for (LockedItem localItem : localItems) {
                    if (TextUtils.equals(onlineItem.id,
                            localItem.id)) {
                        Utils.log("file found in both places : " + onlineItem.id + " - " + onlineItem.name);
                        processed = true;
                    }
                }
                if (!processed) {
                    processed = false;
                    //since item with this id not found in local list checking if wasn't record deleted using it's id
                    for (DeletedRecord localDeletedItem : localDeletedItems) {
                        if (TextUtils.equals(localDeletedItem.mRecordId,
                                onlineItem.id)) {
                            if (localDeletedItem.mDeleted > onlineItem.modified) {
                                Utils.log("files deleted locally  : " + onlineItem.id);
                                processed = true;
                                downloadNeeded = true;
                                break;
                            }
                        }
                    }
                    if (!processed) {
                        Utils.log("new candidate file online : " + onlineItem.id);
                        updatedItems.add(onlineItem);
                        uploadNeeded = true;
                    }
                }
            }

            //checking for files deleted on local but not yet on online storage
            for (DeletedRecord localDeletedItem : localDeletedItems) {
                processed = false;
                for (DeletedRecord onlineDeletedItem : onlineDocDeletedItems) {
                    if (TextUtils.equals(localDeletedItem.mRecordId,
                            onlineDeletedItem.mRecordId)) {
                        if (localDeletedItem.mDeleted != onlineDeletedItem.mDeleted) {
                            processed = true;
                            downloadNeeded = true;
                        }
                        processed = true;
                    }
                }
                if (!processed) {
                    downloadNeeded = true;
                }
            }

            newDBManager.syncFiles(updatedItems, deletedOnlineItems);
        }

        return uploadNeeded || downloadNeeded;
    }

    /**
     * Builds mDbxClient from the stored ACCESS_TOKEN, REFRESH_TOKEN and EXPIRES_AT. An empty
     * access token builds nothing, and mDbxClient keeps its earlier value.
     */
    void validateAccessToken() {
        String accessToken = mSP.getString("ACCESS_TOKEN", null);
        String refreshToken = mSP.getString("REFRESH_TOKEN", null);
        long expiresAt = mSP.getLong("EXPIRES_AT", -1);
        if (TextUtils.isEmpty(accessToken)) {
        } else {
            // Create Dropbox client
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            // With no expiry stored (-1) or no refresh token, the bare access-token client is used
            // and no refresh is attempted.
            if (expiresAt == -1 || TextUtils.isEmpty(refreshToken)) {
                Utils.log("Old access token");
                mDbxClient = new DbxClientV2(config, accessToken);
            } else {
                DbxCredential dbxCredential = new DbxCredential(accessToken, expiresAt,
                        refreshToken,
                        "YOUR_DROPBOX_APP_KEY");
                mDbxClient = new DbxClientV2(config,
                        dbxCredential);
                // EXPIRES_AT is compared with System.currentTimeMillis, so it is stored in epoch
                // milliseconds.
                if (System.currentTimeMillis() > expiresAt) {
                    Utils.log("Access token expired. Attempting to refresh...");
                    try {
                        // The refreshed token and expiry are saved with apply, which writes
                        // asynchronously, and the client is rebuilt around them. If the refresh
                        // fails, the error is logged and the client built from the stored
                        // credential stays in place.
                        DbxRefreshResult refreshResult = mDbxClient.refreshAccessToken();
                        SharedPreferences.Editor editor = mSP.edit();
                        editor.putLong("EXPIRES_AT", refreshResult.getExpiresAt())
                                .putString("ACCESS_TOKEN", refreshResult.getAccessToken());
                        editor.apply();
                        dbxCredential = new DbxCredential(refreshResult.getAccessToken(), refreshResult.getExpiresAt(),
                                refreshToken,
                                "YOUR_DROPBOX_APP_KEY");
                        mDbxClient = new DbxClientV2(config,
                                dbxCredential);
                    } catch (DbxException e) {
                        Utils.log("Exception refreshing access token... " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    Utils.log("Have valid refresh token");
                }
            }
        }
    }

    /**
     * Gson serializes the single public field, so time.json holds {"time": <epoch millis>}.
     */
    static class BackupTime {
        public long time;

        BackupTime(long timeInMillis) {
            time = timeInMillis;
        }
    }
}
