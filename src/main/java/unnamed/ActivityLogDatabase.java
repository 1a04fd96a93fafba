/*
 * Stores saved activity counters in a SQLite database named "ActivityLog" at version 1. It has one
 * table, entries(mac, timestamp, counter), with no key, so repeated saves add duplicate rows.
 * getEntriesForMac reads every row and keeps those whose mac matches ignoring case, in cursor
 * order, returning each row as a map of strings.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public final class ActivityLogDatabase extends SQLiteOpenHelper {

    public ActivityLogDatabase(Context context) {
        super(context, "ActivityLog", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        String CREATE_ACTIVITY_TABLE = "CREATE TABLE entries("
                + "mac TEXT,"
                + "timestamp TEXT,"
                + "counter INTEGER"
                + ")";
        db.execSQL(CREATE_ACTIVITY_TABLE);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops all stored entries and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS entries");
        onCreate(db);
    }

    public final ArrayList<HashMap<String, String>> getEntriesForMac(String mac) {
        ArrayList<HashMap<String, String>> wordList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM entries";
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                // The filtering happens in Java over the full table. The counter column is read
                // back with getString, so the maps hold text such as "130".
                if(cursor.getString(0).equalsIgnoreCase(mac)) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("mac", cursor.getString(0));
                    map.put("timestamp", cursor.getString(1));
                    map.put("counter", cursor.getString(2));
                    wordList.add(map);
                }
            } while (cursor.moveToNext());
        }

        // The database is closed after each read, so every call opens it again.
        cursor.close();
        database.close();
        return wordList;
    }

}
