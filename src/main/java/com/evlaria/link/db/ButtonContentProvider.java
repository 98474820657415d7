package com.evlaria.link.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The buttons table through a content URI: CONTENT_URI takes the caller's selection, CONTENT_URI/id
 * one row. Its observers are told of each change.
 */
public class ButtonContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.evlaria.link.buttons";
    /**
     * The path is TABLE_NAME, the same as the BUTTONS matcher entry, so CONTENT_URI always matches
     * it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ButtonsDataSource.TABLE_NAME);

    private static final int BUTTONS = 1;
    private static final int BUTTON_ID = 2;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, ButtonsDataSource.TABLE_NAME, BUTTONS);
        // "#" matches only a numeric segment, so buttons/abc gets NO_MATCH and is rejected as an
        // unknown URI.
        URI_MATCHER.addURI(AUTHORITY, ButtonsDataSource.TABLE_NAME + "/#", BUTTON_ID);
    }

    @Override
    public boolean onCreate() {
        // No work is done here; each call opens the database through the shared helper.
        return true;
    }

    private SQLiteDatabase database() {
        return ButtonSqliteHelper.getInstance(getContext()).getWritableDatabase();
    }

    /**
     * The selection for the URI: the caller's for CONTENT_URI, "_id=?" added for a row URI.
     */
    private static String selection(Uri uri, String selection) {
        switch (URI_MATCHER.match(uri)) {
            case BUTTONS:
                return selection;
            case BUTTON_ID:
                String byId = ButtonsDataSource.COLUMN_ID + "=?";
                // The caller's selection is put in brackets so an OR inside it cannot bypass the
                // id: "a=1 OR b=2" becomes "_id=? AND (a=1 OR b=2)".
                return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The arguments for the selection: the row URI's id first, then the caller's.
     */
    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != BUTTON_ID) {
            return selectionArgs;
        }
        String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        // The id comes first to fill the leading "_id=?": buttons/7 with caller args {"x"} gives
        // {"7", "x"}.
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // An unknown URI throws from selection() before the database is touched.
        Cursor cursor = database().query(ButtonsDataSource.TABLE_NAME, projection, selection(uri, selection),
                selectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Registers the cursor on this URI, so the notifyChange calls in insert, delete and update
        // reach its observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // getType does not reject unknown URIs; anything other than a row URI gets the dir type.
        return URI_MATCHER.match(uri) == BUTTON_ID
                ? "vnd.android.cursor.item/vnd." + AUTHORITY + ".button"
                : "vnd.android.cursor.dir/vnd." + AUTHORITY + ".button";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URI_MATCHER.match(uri) != BUTTONS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = database().insert(ButtonsDataSource.TABLE_NAME, null, values);
        // insert gives -1 on failure; then null is returned and observers are not notified.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database().delete(ButtonsDataSource.TABLE_NAME, selection(uri, selection), selectionArgs(uri, selectionArgs));
        // Observers are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database().update(ButtonsDataSource.TABLE_NAME, values, selection(uri, selection), selectionArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
