/*
 * Exposes the current user's session data from MasterServiceBroker through a read-only content
 * provider. Each query builds one fresh row, and insert, update and delete change nothing. Android
 * creates providers before Application.onCreate, so the broker is initialised here as well.
 */
package com.sylatia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.sylatia.app.model.MasterServiceBroker;

public class UserProvider extends ContentProvider {
    /**
     * Column order must match the order of values passed to addRow in query.
     */
    private static final String[] columns = {"authtoken", "access", "time", "userid", "familyid"};

    @Override
    public boolean onCreate() {
        MasterServiceBroker.getInstance().init(getContext().getApplicationContext());
        return true;
    }

    // Returns a single row with the current user's token, access state, time, user id and family id
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri, projection, selection and sort arguments are ignored: every caller gets all
        // five columns in this order, with "time" being the wall-clock millis at the moment of the
        // query.
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(new Object[]{
                MasterServiceBroker.getInstance().getShazingSecret(),
                MasterServiceBroker.getInstance().hasAccess(),
                System.currentTimeMillis(),
                MasterServiceBroker.getInstance().getUserId(),
                MasterServiceBroker.getInstance().getFamilyId()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned whatever uri is passed.
        return "vnd.android.cursor.dir/multiscription";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Writes are not supported: delete and update report 0 rows and insert returns null.
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
