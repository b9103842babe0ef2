/*
 * Keeps the app's switches and its chosen output format in a SQLite database and reads them back
 * as strings. onCreate fills both tables on the first open. Each reader goes through query, which
 * returns one column of the first row for a bound id. GetAudioFormat joins the two tables, so the
 * number stored in setting 2 picks the format row.
 */
package com.pelrilia.anyaudiorecorder;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Settings rows: 0 audio recording and 1 call recording (1 on, 0 off), 2 the output format's number.
public class DataSource extends SQLiteOpenHelper {
    public DataSource(Context context) {
        super(context, "anyaudiorecorder.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE settings (id INTEGER PRIMARY KEY, value INTEGER)");
        db.execSQL("CREATE TABLE formats (id INTEGER PRIMARY KEY, name TEXT)");
        // The pairs are (id, value): both switches start off, and setting 2 starts at 1, which the
        // next insert makes mp3.
        db.execSQL("INSERT INTO settings VALUES (?, ?), (?, ?), (?, ?)", new Object[]{0, 0, 1, 0, 2, 1});
        db.execSQL("INSERT INTO formats VALUES (?, ?), (?, ?), (?, ?)", new Object[]{1, "mp3", 2, "3gp", 3, "mp4"});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean GetSettings(int id) {
        // getString on an INTEGER column gives its text, so only a stored 1 reads as true; 0 or
        // any other value gives false.
        return query("SELECT value FROM settings WHERE id = ?", id, 0).equals("1");
    }

    public void UpdateSettings(int id, int value) {
        getWritableDatabase().execSQL("UPDATE settings SET value = ? WHERE id = ?", new Object[]{value, id});
    }

    // Index 0: the stored format's 1-based number as text; index 1: its name.
    public String GetAudioFormat(int index) {
        // Setting id 2 is always bound here. For example, a stored value of 3 joins to (3, "mp4"),
        // so index 0 returns "3" and index 1 returns "mp4".
        return query("SELECT formats.id, formats.name FROM formats JOIN settings ON formats.id = settings.value"
                + " WHERE settings.id = ?", 2, index);
    }

    private String query(String sql, int id, int column) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(id)});
        // Only the first row is read; id is the primary key in both tables, so at most one row can
        // match.
        cursor.moveToFirst();
        String value = cursor.getString(column);
        cursor.close();
        return value;
    }
}
