/*
 * Exposes one SQLite table of shop records through an Android content provider. Each of query,
 * update, insert and delete first resolves the table name from the URI with getTableName. Each
 * then opens the database through the inner DatabaseHelper and passes the caller's projection,
 * selection and values to SQLiteDatabase unchanged. The helper creates the table on first open and
 * rebuilds it empty when the schema version rises.
 */
package com.sytalix.android.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class DataProvider extends ContentProvider{

    public static final String DB_NAME = "db_sytalix";
    private static final int DB_VERSION = 1;
    private DatabaseHelper dh = null;
    public static final String URI_CONTENT = "content://com.sytalix.android.ta00030.db.dataprovider";

    //テーブル設定
    public static final String TABLE_M_SHOP = "t_shop";
    /**
     * Each column constant must match the name written in DatabaseHelper.onCreate's CREATE TABLE,
     * since callers use these in projections and ContentValues.
     */
    public static final String TABLE_COLUMN_M_SHOP_ID = "id";
    public static final String TABLE_COLUMN_M_SHOP_NAME = "name";
    public static final String TABLE_COLUMN_M_SHOP_DESCRIPTION = "description";
    public static final String TABLE_COLUMN_M_SHOP_ADDRESS1 = "address1";
    public static final String TABLE_COLUMN_M_SHOP_ADDRESS2 = "address2";
    public static final String TABLE_COLUMN_M_SHOP_LAT = "lat";
    public static final String TABLE_COLUMN_M_SHOP_LNG = "lng";
    public static final String TABLE_COLUMN_M_SHOP_APP_VERSION = "app_version";
    public static final String TABLE_COLUMN_M_SHOP_DOWNLOAD_URL = "download_url";
    public static final String TABLE_COLUMN_M_SHOP_RESERVE_URL = "reserve_url";
    public static final String TABLE_COLUMN_M_SHOP_TRACKING_ID = "tracking_id";
    public static final Uri URI_M_SHOP = Uri.parse(URI_CONTENT + "/" +TABLE_M_SHOP);

    @Override
    public boolean onCreate() {
        // Only builds the helper; no database is opened until the first query, insert, update or
        // delete asks for one.
        dh = new DatabaseHelper(getContext());
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Only the last path segment is checked, and it must equal "t_shop" exactly; a row URI such as
     * .../t_shop/3 has last segment "3" and is rejected, so rows are picked through selection
     * instead.
     */
    private String getTableName(Uri uri) {
        String table = uri.getLastPathSegment();
        if (!TABLE_M_SHOP.equals(table)) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dh.getReadableDatabase();
        return db.query(getTableName(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = dh.getWritableDatabase();
        return db.update(getTableName(uri), values, selection,
                selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dh.getWritableDatabase();
        // SQLiteDatabase.insert returns the new rowid, or -1 if the row cannot be inserted, for
        // example when an id already present as the TEXT primary key is inserted again.
        long id = db.insert(getTableName(uri), null, values);

        // Gives for example .../t_shop/7; since getTableName rejects that form, the returned URI
        // cannot be passed back to query, update or delete.
        return Uri.parse(uri + "/" + id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dh.getWritableDatabase();
        return db.delete(getTableName(uri), selection,
                selectionArgs);
    }

    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // The file on disk is DB_NAME plus ".db", i.e. "db_sytalix.db".
            super(context, DB_NAME + ".db", null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql;
            //t_shop
            sql = "CREATE TABLE IF NOT EXISTS t_shop("
                    +"id TEXT PRIMARY KEY,"
                    +"name TEXT,"
                    +"description TEXT,"
                    +"address1 TEXT,"
                    +"address2 TEXT,"
                    +"lat TEXT,"
                    +"lng TEXT,"
                    +"app_version TEXT,"
                    +"download_url TEXT,"
                    +"reserve_url TEXT,"
                    +"tracking_id TEXT"
                    +");";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping the table discards every stored shop row before onCreate rebuilds the empty
            // schema; this runs whenever DB_VERSION is raised above the version on disk.
            db.execSQL("DROP TABLE IF EXISTS t_shop");
            onCreate(db);
        }
    }
}
