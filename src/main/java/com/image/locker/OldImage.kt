/*
 * Lists the files left in a ".lock" folder under "Photo_Locker" on external storage, shows them in
 * a grid, and on request copies them into the app's image folder and records them in the database
 * under a folder named "Old". init sets up the toolbar, grid and buttons, and calls loader only
 * once read permission is held, either at start or in onRequestPermissionsResult. loader fills
 * oldItems, which both the adapter and importOldImages read. Importer runs importOldImages off the
 * main thread, then reports the returned count together with alreadyImported, which
 * importOldImages sets as it runs.
 */
package com.image.locker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.image.locker.databinding.ActivityOldImageBinding
import java.io.File
import java.util.Locale
import java.util.UUID

class OldImage : BaseActivity() {
    lateinit var mBinding: ActivityOldImageBinding
    /**
     * Both sizes get the same value in setUpGridView, so cells are square; the adapter reads only
     * mItemHeight.
     */
    var mItemWidth = 0f
    var mItemHeight = 0f
    lateinit var mAdapter: SimpleRecyclerAdapter
    /**
     * Highest adapter position animated so far; setAnimation fades in only positions beyond it, so
     * scrolling back up does not replay the animation.
     */
    var lastPosition = 0
    /**
     * Count of items in the last import whose target file existed and whose name was already
     * recorded; reset at the start of importOldImages and read in Importer.onPostExecute.
     */
    var alreadyImported = 0

    /**
     * Files found by loader; the grid shows a copy of this list and importOldImages walks it.
     */
    var oldItems = ArrayList<LockedItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = ActivityOldImageBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        init()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun init() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        mBinding.requestPermissions.setOnClickListener{
            requestPermissionNew()
        }

        // Runs before loader so that mItemHeight is set before the adapter inflates any cell.
        setUpGridView()

        // The same check and branches appear in onRequestPermissionsResult: hide the request
        // button and load, or show the no_read_permission message.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            mBinding.requestPermissions.visibility= View.GONE
            loader()
        }
        else {
            Utils.log("No permission Yet")
            mBinding.noItemsMessage.setText(R.string.no_read_permission)
        }


        // Built the same way as in loader, so the path shown to the user is the folder that loader
        // scans.
        val root = Environment.getExternalStorageDirectory()
        val lockerDir = File(root, "Photo_Locker")
        val lockDir = File(lockerDir, ".lock")
        mBinding.oldImageLocation.text = String.format(getString(R.string.old_location),lockDir.absolutePath)


        mBinding.importImages.setOnClickListener{
             Importer().execute()
        }
    }

    fun setUpGridView() {
        val context: Context = this
        val columnWidth = resources.getDimension(R.dimen.small_grid_width).toInt()
        // The column count and cell size both come from Utils using the small_grid_width
        // dimension.
        val columnCount = Utils.calculateColumnCount(context, columnWidth)
        mItemHeight = Utils.calculateItemsWidth(context, columnWidth).also { mItemWidth = it }
        mBinding.recyclerview.layoutManager = GridLayoutManager(context, columnCount)
        // Removes at most one decoration, the first; this method adds none.
        if (mBinding.recyclerview.itemDecorationCount > 0) {
            mBinding.recyclerview.removeItemDecorationAt(0)
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Only READ permission is checked, whatever the request code or grant results, so any
        // permission result reloads the list whenever read access is held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            mBinding.requestPermissions.visibility= View.GONE
            loader()
        }
        else {
            Utils.log("No permission Yet")
            mBinding.noItemsMessage.setText(R.string.no_read_permission)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private val PERMISSION_ALL = 5



    /**
     * Returns false without asking when both read and write are already held, and true when the
     * system dialog was requested; the button's listener ignores the value.
     */
    fun requestPermissionNew():Boolean{
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false
        }

        // The answer comes back through onRequestPermissionsResult with request code
        // PERMISSION_ALL.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_ALL)
        return true
    }

    /**
     * Appends to oldItems without clearing it, so each call adds the found files again.
     */
    fun loader(){
        val root = Environment.getExternalStorageDirectory()
        val lockerDir = File(root, "Photo_Locker")
        val lockDir = File(lockerDir, ".lock")

        // Both Photo_Locker and its .lock subfolder must exist; if not, nothing is added and the
        // empty message appears unless oldItems already held items.
        if (lockerDir.exists() && lockDir.exists()) {
            val files = getInnerFiles(lockDir)
            Utils.log("Total old files " + files.size)
            for(file in files){
                Utils.log("Old File : " + file.name)
                val item = LockedItem()
                item.path = file.absolutePath

                item.name = file.name
                item.itemType = 1

                oldItems.add(item)
            }
        }


        // A new adapter is built on each call and is given every entry of oldItems.
        if (oldItems.size>0) {
            mAdapter = SimpleRecyclerAdapter()
            mAdapter.mLockedItems.addAll(oldItems)
            mBinding.recyclerview.adapter = mAdapter
            mBinding.noItemsMessage.text=""
            mBinding.oldImagesLabel.visibility= View.VISIBLE

            Utils.log("setting text "+ mBinding.oldImageLocation.text)

        }
        else{
            mBinding.noItemsMessage.setText(R.string.no_old_images)
        }
    }

    fun importOldImages():Int{
        var newFiles = 0

        val context: Context = this

        val folderManager = NewDBManager(context)

        //create old folder
        var  folder: LockedItem? = null
        // Takes the first folder whose name is "old" ignoring case, so a folder created by an
        // earlier run is reused instead of adding another.
        for (fold in folderManager.loadFolders()){

            if ("old".equals(fold.name, ignoreCase = true)){
                folder= fold
                break
            }
        }

        // When no such folder exists, one named "Old" is created with a random UUID id; from here
        // folder is non-null, which lets folder.id be used below.
        if (folder==null) {
            folder = LockedItem()
            folder.itemType = LockedItem.TYPE_FOLDER
            folder.name = "Old"
            folder.modified = System.currentTimeMillis()
            folder.id = UUID.randomUUID().toString()

            folderManager.addFolder(folder)
        }


        val folderPath = Utils.getImageFolder(context)

        val fileManager = NewDBManager(context)
        // Names are lowercased with Locale.ROOT so matching ignores case and does not depend on
        // the device language.
        val existingFiles = fileManager.loadFilesFromCursor(null)

        val existingNameList = ArrayList<String>()
        for (item in existingFiles){
            existingNameList.add(item.name.lowercase(Locale.ROOT))
        }



        alreadyImported = 0

        for(item in oldItems){
            val toCopyFilePath = item.path
            val toCopyFile = File(toCopyFilePath)

            // The target name comes from Utils.reverseFileExtension applied to the old file's
            // name, placed in the app's image folder.
            val targetFile = File(folderPath, Utils.reverseFileExtension(item.name))

            // Three cases: target missing, so copy and record it only if the copy succeeds; target
            // present but its name unrecorded, so record it without copying; target present and
            // recorded, so count it as already imported. With three old files, one in each case,
            // this returns 2 and alreadyImported ends at 1.
            if (!targetFile.exists()){

                val copied = Utils.copyFile(toCopyFile, targetFile)
                Utils.log("Copy "+toCopyFilePath +" to "+targetFile.absolutePath)
                // A failed copy records nothing and is counted in neither total.
                if (copied){
                    fileManager.addFile(UUID.randomUUID().toString(), targetFile.name, folder.id, System.currentTimeMillis(), System.currentTimeMillis())
                    // Adding the name here means a later old file that maps to the same target
                    // name is counted as already imported rather than recorded twice.
                    existingNameList.add(targetFile.name.lowercase(Locale.ROOT))
                    newFiles++
                }
            }
            else{

                val fileName = targetFile.name

                // check if already imported
                if (!existingNameList.contains(fileName.lowercase(Locale.ROOT))){
                    fileManager.addFile(UUID.randomUUID().toString(), targetFile.name, folder.id, System.currentTimeMillis(), System.currentTimeMillis())
                    existingNameList.add(fileName.lowercase(Locale.ROOT))
                    newFiles++
                }
                else{
                    if (File(folderPath, fileName).exists()){
                        alreadyImported++
                    }
                }
            }
        }

        return newFiles
    }

    /**
     * Walks the tree depth first and returns only regular files from every level, skipping any
     * entry named ".nomedia"; listFiles gives null when the folder cannot be read or is not a
     * directory, which yields an empty list.
     */
    fun getInnerFiles(folder:File):ArrayList<File> {
        val list = ArrayList<File>()
        val children = folder.listFiles()
        if (children != null) {
            for (file in children){
                if (".nomedia" == file.name) {
                    continue
                } else if (file.isDirectory) {
                    list.addAll(getInnerFiles(file))
                } else {
                    list.add(file)
                }
            }
        }

        return list
    }

    /**
     * Holds the views of one grid cell, looked up once when the cell is created.
     */
    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mRoot = itemView
        var mImage: ImageView = itemView.findViewById(R.id.image)
        var mRipple: ImageView = itemView.findViewById(R.id.ripple)
        var mTitle: TextView = itemView.findViewById(R.id.title)
        var mBody: TextView = itemView.findViewById(R.id.body)
        var mSelCount: View = itemView.findViewById(R.id.sel_count)
    }

    inner class SimpleRecyclerAdapter : RecyclerView.Adapter<ItemHolder>() {
        var mLockedItems = ArrayList<LockedItem>()

        /**
         * Forces the cell, image and ripple heights to mItemHeight so cells match the grid sizing;
         * a click on a cell only invalidates the options menu.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            // create a new view
            val root = LayoutInflater.from(parent.context)
                .inflate(R.layout.note, parent, false)
            val lp = root.layoutParams
            lp.height = mItemHeight.toInt()
            root.layoutParams = lp
            val holder = ItemHolder(root)
            var tempLp = holder.mImage.layoutParams
            tempLp.height = mItemHeight.toInt()
            holder.mImage.layoutParams = tempLp
            tempLp = holder.mRipple.layoutParams
            tempLp.height = mItemHeight.toInt()
            holder.mRipple.layoutParams = tempLp
            tempLp = holder.mTitle.layoutParams
            holder.mTitle.layoutParams = tempLp
            holder.mRoot.setOnClickListener {
                invalidateOptionsMenu()
            }
            return holder
        }

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            val item = mLockedItems[position]
            // A folder shows its name and its first child's picture as cover, or the empty
            // drawable when it has no children.
            if (item.itemType == LockedItem.TYPE_FOLDER) {
                val size = item.mLockedItems.size
                holder.mTitle.text = item.name
                holder.mTitle.visibility = View.VISIBLE
                if (size > 0) {
                    val path = item.mLockedItems[0].path
                    loadPic(holder.mRoot, holder.mImage, path)
                } else {
                    Glide
                        .with(this@OldImage)
                        .load(R.drawable.empty)
                        .thumbnail(0.1f)
                        .into(holder.mImage)
                }
            } else {
                holder.mTitle.visibility = View.GONE
                val path = item.path
                // For files the image view is passed as root as well; loadPic does not use root.
                loadPic(holder.mImage, holder.mImage, path)
            }
            holder.mRoot.tag = position
            setAnimation(holder.itemView, position)
        }


        override fun getItemCount(): Int {
            return mLockedItems.size
        }

        /**
         * Example: with lastPosition 0, binding position 0 does not animate since 0 > 0 is false;
         * binding position 1 fades in over one second and sets lastPosition to 1.
         */
        private fun setAnimation(viewToAnimate: View, position: Int) {
            if (position > lastPosition) {
                val animation = AnimationUtils.loadAnimation(
                    this@OldImage,
                    android.R.anim.fade_in
                )
                animation.duration = 1000
                viewToAnimate.startAnimation(animation)
                lastPosition = position
            }
        }

        private fun loadPic(root: View, img: ImageView, path: String) {
            Utils.log("IL", "path : $path")
            val mime = Utils.getMimeType(path)
            Utils.log("IL", "mime : $mime")
            if (mime != null && mime.contains("video")) {
                ProcessGalleryFile(img, null, path, MediaType.VIDEO).execute()
            } else {
                Glide
                    .with(this@OldImage)
                    .load("file://$path")
                    .thumbnail(0.1f)
                    .into(img)
            }
        }
    }
    /**
     * doInBackground runs the whole import, database writes and file copies included, off the main
     * thread; onPostExecute then runs on the main thread and can show dialogs.
     */
    inner class Importer : AsyncTask<Void?, Void?, Int?>() {
        override fun doInBackground(vararg params: Void?): Int? {
            return importOldImages()
        }


        override fun onPostExecute(result: Int?) {
            super.onPostExecute(result)

            if (result!=null) {
                // The dialog button sets RESULT_OK and closes the screen, so the caller can tell
                // an import ran.
                showError("Already Imported Files : " + alreadyImported + "\nNewly Imported Files : " + result + "\n\nPlease quit and relaunch the app to refresh!", { dialogInterface, i ->
                    setResult(Activity.RESULT_OK)
                    finish()
                })

            }
            else
                showError("No files imported!", null)
        }

    }
}
