package com.image.locker;

import java.util.ArrayList;

public class LockedItem {
    public static final int TYPE_FOLDER = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_ROOT = 3;
    public int itemType = TYPE_FOLDER;
    public String id;
    public String name;
    public String path;
    public long modified = 0l;
    public long added = 0l;
    public String parentId = "";
    public String files;
    public String displayPic;
    ArrayList<LockedItem> mLockedItems;

    public LockedItem() {
        mLockedItems = new ArrayList<LockedItem>();
    }

    public String getFileNames() {
        String result = "";
        for (LockedItem item : mLockedItems) {
            result += item.name + "|";
        }
        return result;
    }
}
