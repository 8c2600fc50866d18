/*
 * Opens a local SQLite database with one table of knowledge point ids and names. Raising the
 * version makes onUpgrade drop and recreate that table, which loses every stored row.
 */
package com.belrefen.knowledge.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KnowledgeDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "knowledge_point.db";
    private static final int VERSION_CODE = 1;


    public KnowledgeDbHelper(Context context) {
        super(context,DB_NAME,null,VERSION_CODE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table knowledge_point (_id integer primary key autoincrement ,knowledgeId long,knowledgeName text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is dropped first so that onCreate can create it again without a
        // duplicate-table error.
        db.execSQL("drop table  if exists knowledge_point");
        onCreate(db);
    }
}
