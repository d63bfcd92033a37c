/*
 * Exposes the local bill table read-only through a content provider: only the "bill" path under
 * the "com.quavatra.bill" authority is matched, and queries on it go straight to the BillModel
 * table of the shared database. Insert, update, delete and type lookups are accepted but change
 * nothing.
 */
package com.quavatra.bill.db.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.quavatra.base.db.DatabaseManager;

public class DBContentProvider    extends ContentProvider {
    /**
     * -1 is the code match() returns for any unregistered URI, so such URIs fall through the
     * switch in query and get a null cursor.
     */
    private static UriMatcher uriMatcher = new UriMatcher(-1);

    static {
        uriMatcher.addURI("com.quavatra.bill", "bill", 1);
    }

    ContentResolver resolver;

    @Override
    public boolean onCreate() {
        resolver = getContext().getContentResolver();

        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri,String[] projection,String selection,String[] selectionArgs,String sortOrder) {
        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case 1:
                cursor = DatabaseManager.getInstance(getContext()).getReadableDatabase().query("BillModel", projection, selection, selectionArgs, null, null, sortOrder);
                // Registers the cursor for change notifications on the requested URI, so observers
                // re-query when that URI is notified.
                cursor.setNotificationUri(resolver, uri);
                break;
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri,ContentValues values) {

        return null;
    }

    @Override
    public int delete(Uri uri,String selection,String[] selectionArgs) {

        return 0;
    }

    @Override
    public int update(Uri uri,ContentValues values,String selection,String[] selectionArgs) {

        return 0;
    }
}
