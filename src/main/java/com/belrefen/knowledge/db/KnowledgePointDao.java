/*
 * Maps rows of the knowledge point table to KnowledgeItem objects, with the stored knowledgeId as
 * the category id and knowledgeName as the title. loadAll fills the in-memory list that
 * getKnowledgePoints returns. insertIfAbsent adds a row only when no row has the same knowledgeId,
 * and recreateTable empties the table. Each method opens the database through the helper and
 * closes it before returning.
 */
package com.belrefen.knowledge.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrefen.knowledge.model.KnowledgeItem;

import java.util.ArrayList;
import java.util.List;

public class KnowledgePointDao {

    private KnowledgeDbHelper dbHelper;
    /**
     * Filled only by loadAll, which appends without clearing, so it holds every row read by every
     * call since construction.
     */
    private List<KnowledgeItem> knowledgePoints;


    public KnowledgePointDao(Context context) {
        dbHelper = new KnowledgeDbHelper(context);
        knowledgePoints = new ArrayList<>();
    }

    public final void loadAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery("select * from knowledge_point", null);
            while (cursor.moveToNext()) {
                // Column 1 is knowledgeId and column 2 is knowledgeName, following the create
                // statement's order with _id at 0.
                long categoryId = cursor.getLong(1);
                String name = cursor.getString(2);
                KnowledgeItem item = new KnowledgeItem();
                item.setCategoryId(categoryId);
                item.setTitle(name);
                knowledgePoints.add(item);
            }
            cursor.close();
        } catch (Exception e) {
        } finally {
            db.close();
        }
    }

    public final void insertIfAbsent(KnowledgeItem item) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery("select * from knowledge_point where knowledgeId = ?", new String[]{item.getCategoryId() + ""});
            // Inserts only when the lookup finds no row. The table has no unique constraint, so
            // this check alone keeps knowledgeId values from repeating.
            if (cursor == null || !cursor.moveToNext()) {
                db.execSQL("insert into knowledge_point (knowledgeId , knowledgeName) values (?,?)",
                        new Object[]{item.getCategoryId(), item.getTitle()});
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        } finally {
            db.close();
        }
    }

    public final void recreateTable() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("drop table  if exists knowledge_point");
        db.execSQL("create table knowledge_point (_id integer primary key autoincrement ,knowledgeId long,knowledgeName text)");
        db.close();
    }

    public List<KnowledgeItem> getKnowledgePoints() {
        return knowledgePoints;
    }
}
