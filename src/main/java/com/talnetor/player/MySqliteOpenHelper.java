/*
 * Opens the app's SQLite database file, kudouplayer.db, at version 1. When the file is first
 * created, it builds a playlist table for path, name, picture and size inside a transaction.
 * Version changes leave the schema unchanged.
 */
package com.talnetor.player;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySqliteOpenHelper extends SQLiteOpenHelper
{
    /*数据库的版本*/
    private static final int DATABASE_VERSION = 1;
    /*数据库的名字*/
    private static final String DATABASE_NAME = "kudouplayer.db";
    /*上下文Context*/
    private Context mContext;

    public MySqliteOpenHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }/*end MySqliteOpenHelper*/

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The transaction is marked successful only after the table statement runs, so it commits
        // only then.
        db.beginTransaction();
        onCreateTables(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }/*end onCreate*/

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }/*end onUpgrade*/

    private void onCreateTables(SQLiteDatabase db)
    {
        // IF NOT EXISTS lets the statement run against a database that already has the table.
        // Because id is the primary key, a second row with the same id is rejected.
        db.execSQL("CREATE TABLE IF NOT EXISTS  playlist( `id` int  primary key, `path`  varchar (255) , `name` varchar(255) , `pic`  varchar(255),`size`  int )");
    }/*end onCreateTables*/

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
    }/*end onOpen*/

}/*end MySqliteOpenHelper*/
