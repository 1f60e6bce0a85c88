// Stand-in for the system's TV provider (authority android.media.tv), which Robolectric lacks:
// a ContentProvider over SQLite holding the channel columns that EpgChannelManager uses. Tests and
// the start register it with Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY).
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.tv.TvContract.Channels;
import android.net.Uri;

public class TvProvider extends ContentProvider {
    private static final String TABLE = "channels";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory, so stored channels vanish with the provider,
        // unlike the system's on-disk TV database.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + Channels._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Channels.COLUMN_INPUT_ID + " TEXT, " + Channels.COLUMN_DISPLAY_NAME + " TEXT, "
                        + Channels.COLUMN_INTERNAL_PROVIDER_DATA + " BLOB)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Rows that a channel URI names: one row by id, or all rows of the input in its query. */
    private SQLiteQueryBuilder rowsOf(Uri uri) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        if (uri.getPathSegments().size() > 1) {
            builder.appendWhere(Channels._ID + " = " + ContentUris.parseId(uri));
        } else if (uri.getQueryParameter("input") != null) {
            builder.appendWhere(Channels.COLUMN_INPUT_ID + " = ");
            builder.appendWhereEscapeString(uri.getQueryParameter("input"));
        }
        return builder;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return rowsOf(uri).query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The uri is ignored and every row goes into the one channels table, while the system
        // provider picks its table, such as programs, from the uri.
        return ContentUris.withAppendedId(Channels.CONTENT_URI, helper.getWritableDatabase().insert(TABLE, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return rowsOf(uri).update(helper.getWritableDatabase(), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return rowsOf(uri).delete(helper.getWritableDatabase(), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
