/*
 * Stores the app's own call log in one SQLite table, call_logs, inside Dialer.db at schema version
 * 1. Any version change, upward or downward, drops the table and recreates it empty, so stored
 * rows are lost.
 */
package com.app.call_for_user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallLogDatabase extends SQLiteOpenHelper {

    /**
     * Creation of database and call log table if they don't exist
     **/
    public CallLogDatabase(Context context) {
        super(context, "Dialer.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // date_time fills itself with the insert time when a row omits it, so rows can be ordered
        // newest first without the caller setting a time.
        String CREATE_TABLE = "CREATE TABLE call_logs (_id INTEGER PRIMARY KEY," +
                "number TEXT," +
                "duration TEXT," +
                "date_time DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "name TEXT," +
                "thumbnail_uri TEXT," +
                "call_type INTEGER " +
                ")";

        db.execSQL(CREATE_TABLE);

    }

    //Handle case when app forces downgrade from new version
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS call_logs");
        onCreate(db);
    }

}
