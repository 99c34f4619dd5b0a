/*
 * Serves files packed in the app's assets through content URIs, so other apps can read a shared
 * photo. The URI path without its leading slash is used as the asset path. query opens the asset
 * only to read its length, then returns a one-row cursor with the name, an optional size, a fixed
 * JPEG type and the last path segment. openAssetFile and openTypedAssetFile return the asset's
 * descriptor directly. The AssetManager is fetched once in onCreate and shared by every call, and
 * inserts, deletes and updates change nothing.
 */
package com.mivorio.dev205396.app218525;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Set in onCreate, before any query or open call reaches this provider.
     */
    private AssetManager assets;

    @Override
    public boolean onCreate() {

        assets = getContext().getAssets();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Open asset file and get size
        String filePath = uri.getPath().substring(1);
        long assetLength = 0;
        if (filePath != null) {
            try {
                AssetFileDescriptor d = assets.openFd(filePath);
                if (d != null) {
                    assetLength = d.getLength();
                    // The descriptor is only needed for its length here, so it is closed at once.
                    d.close();
                }
            } catch (IOException e) {
            }
        }

        // Return cursor with the size column only when the size is known
        String[] cols = null;
        // A length of 0 means either the open failed or the asset is empty; both cases drop the
        // SIZE column instead of reporting a size of zero.
        if (assetLength == 0)
            cols = new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        else
            cols = new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};

        // Each row's values follow the same order as cols, so the two branches must be kept in
        // step.
        MatrixCursor outCursor = new MatrixCursor(cols);
        if (assetLength == 0)
            outCursor.addRow(new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()});
        else
            outCursor.addRow(new Object[]{uri.getLastPathSegment(), assetLength, "image/jpeg", uri.getLastPathSegment()});
        return outCursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {

        // Open asset file
        String filePath = uri.getPath().substring(1);
        if (filePath != null) {
            try {
                // The descriptor is passed back still open, unlike in query.
                return assets.openFd(filePath);
            } catch (IOException e) {
            }
        }

        // Every failed open ends here, so a missing asset reaches the client as
        // FileNotFoundException.
        throw new FileNotFoundException("Unable to open file: " + uri);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {

        // Open asset file
        String filePath = uri.getPath().substring(1);
        if (filePath != null) {
            try {
                // The mime filter and options are ignored, and every request gets the raw asset.
                return assets.openFd(filePath);
            } catch (IOException e) {
            }
        }

        throw new FileNotFoundException("Unable to open file: " + uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        // Use openAssetFile()
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the JPEG type, matching the type column in query and the type of the
        // share intent.
        return "image/jpeg";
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
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
