/*
 * Declares an app-compat activity with no members of its own.
 */
package com.image.locker;

import androidx.appcompat.app.AppCompatActivity;

public class LockAlbumListActivity extends AppCompatActivity {
}
