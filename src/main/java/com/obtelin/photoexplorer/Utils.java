package com.obtelin.photoexplorer;

import java.text.DecimalFormat;
import java.util.ArrayList;

import android.os.Build;

import com.obtelin.photoexplorer.DownloadImageFragment.FileObject;
import com.obtelin.photoexplorer.TabbedContentFragment.AlbumSelection;
import com.obtelin.photoexplorer.TabbedContentFragment.DataObject;
import com.obtelin.photoexplorer.TabbedContentFragment.RequestHolder;

/**
 * Shared static state of the screens (the lists loaded from the Graph API and the downloaded
 * files) and small helpers.
 */
public class Utils {

    /** Premium users see no ads. Nothing sets it. */
    public static boolean isPremium = false;

    /** Photos of the album shown in the grid and the viewer, with the album they belong to. */
    public static ArrayList<DataObject> photoList;
    public static RequestHolder photoList_reqhold;
    public static String photoList_albumId;

    /** Albums of the object (me, a friend or a page) named by AlbumList_ObjectId. */
    public static ArrayList<DataObject> AlbumList;
    public static RequestHolder AlbumList_reqhold;
    public static String AlbumList_ObjectId;

    /** Friends or pages of the current list screen; movies and music are the Pages tabs. */
    public static ArrayList<DataObject> objectList;
    public static ArrayList<DataObject> objectList_movie;
    public static ArrayList<DataObject> objectList_music;

    /** Albums chosen for a whole-album download, and how many of them are fetched. */
    public static ArrayList<AlbumSelection> AlbumSelectionList;
    public static int albumCount;
    public static int albumDone;

    /** Downloaded folders or files of the Downloads screen. */
    public static ArrayList<FileObject> fileList;

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** For example 1536 gives "1.5 KB". */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** The height that keeps width:height when the width becomes newWidth. */
    public static float getRatioHeight(int width, int height, int newWidth) {
        return (float) height * newWidth / width;
    }
}
