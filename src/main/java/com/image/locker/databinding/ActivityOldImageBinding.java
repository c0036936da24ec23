/*
 * Inflates activity_old_image and looks up its six views once, in the constructor, keeping them in
 * final public fields next to the root. Callers use inflate, then pass getRoot to setContentView;
 * a view id missing from the layout leaves its field null, since findViewById returns null.
 */
package com.image.locker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.image.locker.R;

/**
 * View binding of activity_old_image, written as Gradle would generate it.
 */
public final class ActivityOldImageBinding {
    private final View rootView;
    public final Button importImages;
    public final TextView noItemsMessage;
    public final TextView oldImageLocation;
    public final TextView oldImagesLabel;
    public final RecyclerView recyclerview;
    public final Button requestPermissions;

    private ActivityOldImageBinding(View rootView) {
        this.rootView = rootView;
        importImages = rootView.findViewById(R.id.import_images);
        noItemsMessage = rootView.findViewById(R.id.no_items_message);
        oldImageLocation = rootView.findViewById(R.id.old_image_location);
        oldImagesLabel = rootView.findViewById(R.id.old_images_label);
        recyclerview = rootView.findViewById(R.id.recyclerview);
        requestPermissions = rootView.findViewById(R.id.request_permissions);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityOldImageBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent view, so the root's layout attributes take effect only once it
        // is attached.
        return new ActivityOldImageBinding(inflater.inflate(R.layout.activity_old_image, null, false));
    }
}
