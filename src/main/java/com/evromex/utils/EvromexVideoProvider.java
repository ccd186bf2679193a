/*
 * Content provider that serves only read access to the app's assets, so video players can open
 * them through a content URI. Every insert, update, delete and query method is a stub returning 0
 * or null. openAssetFile maps the URI's last path segment to an asset through Main's AssetManager.
 */
package com.evromex.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import com.evromex.badlandbrawl.Main;

import java.io.FileNotFoundException;
import java.io.IOException;

public class EvromexVideoProvider extends ContentProvider
{
    public EvromexVideoProvider()
    {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Cursor query(Uri uri,String[] projection,String selection,String[] selectionArgs,String sortOrder,CancellationSignal cancellationSignal) {
        // The base implementation forwards to the five-argument query, so this also ends up
        // returning null.
        return super.query(uri,projection,selection,selectionArgs,sortOrder,cancellationSignal);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * The URI's last path segment is the asset name, so only assets in the top-level assets
     * directory can be reached. Main must already have an instance. An asset that openFd cannot
     * open is not found.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
    {
        Main main = Main.getInstance();
        AssetManager assetManager = main.getAssets();
        String filename = uri.getLastPathSegment();
        if (filename == null) {
            throw new FileNotFoundException();
        }

        AssetFileDescriptor afd = null;

        try {
            // openFd only works for assets stored uncompressed in the package.
            afd = assetManager.openFd(filename);

        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown as FileNotFoundException, the only checked exception this override may
            // throw.
            throw new FileNotFoundException(filename);
        }
        return afd;
    }
}
