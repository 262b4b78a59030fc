/*
 * Serves files from this app's private files directory to other apps as read-only streams.
 * openFile resolves the last path segment of the requested URI against getFilesDir, and getType
 * reports every URI as PNG. Query, insert, delete and update change nothing and return null or
 * zero, so reading a file is all the provider offers.
 */
package com.tordetor.globalcast;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets other apps read a file of this app's files directory, such as the shared GlobalCast.png,
 * through CONTENT_URI followed by the file name.
 */
public class DataProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.tordetor.globalcast.provider/");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The last path segment is taken as the file name, so CONTENT_URI plus GlobalCast.png
        // opens GlobalCast.png in the files directory; if the name has no file there, open throws
        // FileNotFoundException.
        File file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
        // Opened read-only whatever mode the caller passes.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
