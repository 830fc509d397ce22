/*
 * Gives the public Pictures folder used for saved wallpapers; the getter builds a new File on
 * every read and does not create the folder.
 */
package com.eltevel

import android.os.Environment
import java.io.File

object Constants {
    /**
     * Pictures/WallpapersOneClick, where downloads go below API 29 (MediaStore's folder from 29).
     */
    val SAVE_WALLPAPERS_DIRECTORY: File
        get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WallpapersOneClick")
}
