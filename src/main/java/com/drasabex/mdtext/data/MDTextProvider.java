/*
 * Serves one SQLite table of practices through the content provider interface. Every operation
 * ignores the Uri it is given and works on that single table. The database is created at version 1
 * with a three-column table.
 */
package com.drasabex.mdtext.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.drasabex.mdtext.data.MDTextContract.PracticaEntry;

/**
 * Keeps the practice list in SQLite, so the login screen can offer it without a connection.
 */
public class MDTextProvider extends ContentProvider {
    /**
     * Created in onCreate. The database file is only opened on the first query or write.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Version 1 with an empty onUpgrade, so raising the version would leave the existing table
        // as it is.
        helper = new SQLiteOpenHelper(getContext(), "mdtext.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // There is no key or constraint, so inserting the same practice twice stores two
                // rows.
                db.execSQL("CREATE TABLE " + PracticaEntry.TABLE_NAME
                        + " (id_item INTEGER, titulo TEXT, dominio TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return helper.getReadableDatabase().query(PracticaEntry.TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLite's insert returns -1 on failure, which then yields a Uri ending in /-1 rather than
        // an exception.
        return ContentUris.withAppendedId(uri,
                helper.getWritableDatabase().insert(PracticaEntry.TABLE_NAME, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row. The number of rows removed is returned.
        return helper.getWritableDatabase().delete(PracticaEntry.TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(PracticaEntry.TABLE_NAME, values, selection,
                selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
