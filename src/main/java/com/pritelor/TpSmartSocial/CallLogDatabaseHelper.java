/*
 * Opens and versions the SQLite file Dialer.db, which holds one call_logs table of number,
 * duration, timestamp, name, thumbnail URI and call type; DialpadFragment reads the newest type-0
 * number from it.
 */
package com.pritelor.TpSmartSocial;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallLogDatabaseHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "Dialer.db";
    private static final int DATABASE_VERSION = 1;

    public CallLogDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE call_logs (_id INTEGER PRIMARY KEY,number TEXT,duration TEXT,date_time DATETIMEDEFAULT CURRENT_TIMESTAMP,name TEXT,thumbnail_uri TEXT,call_type INTEGER )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change, up or down, drops the table and recreates it empty, so stored call
        // logs are lost.
        db.execSQL("DROP TABLE IF EXISTS call_logs");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        onUpgrade(db, oldVersion, newVersion);
    }
}
