package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One SQLite file "BeaconRepository", version 1, with one row per stored beacon in the table
 * devices. BeaconNfcManager inserts and updates the rows, keyed by beacon_id.
 */
public final class BeaconRepository extends SQLiteOpenHelper {

    public BeaconRepository(Context context) {
        super(context, "BeaconRepository", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // The column order is the order of BeaconConfig's 17-argument constructor.
        String CREATE_DEVICES_TABLE = "CREATE TABLE devices("
                + "beacon_id TEXT,"
                + "slotconfig TEXT,"
                + "uid TEXT,"
                + "adv_interval TEXT,"
                + "tx_power TEXT,"
                + "url TEXT,"
                + "mac TEXT,"
                + "accrms TEXT,"
                + "accminmax TEXT,"
                + "accodr TEXT,"
                + "accfs TEXT,"
                + "activityths TEXT,"
                + "activitydebounce TEXT,"
                + "activitykeepactive TEXT,"
                + "alias TEXT,"
                + "accelerometerhw TEXT,"
                + "calibratedtxpower TEXT"
                + ")";
        db.execSQL(CREATE_DEVICES_TABLE);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS devices");
        onCreate(db);
    }

    private static BeaconConfig readConfig(Cursor cursor) {
        return new BeaconConfig(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8),
                cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12),
                cursor.getString(13), cursor.getString(14), cursor.getString(15), cursor.getString(16));
    }

    public final ArrayList<BeaconConfig> getAll() {
        ArrayList<BeaconConfig> configs = new ArrayList<>();
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM devices", null);

        if (cursor.moveToFirst()) {
            do {
                configs.add(readConfig(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        database.close();
        return configs;
    }

    /**
     * The same configs as getAll, in row order.
     */
    public final Set<BeaconConfig> getBeacons() {
        return new LinkedHashSet<>(getAll());
    }

    /**
     * With no row for beaconId, the config has null uid and slotData, and accelerometerHw "Yes",
     * as BeaconConfig gives when the hardware is not known.
     */
    public final BeaconConfig findBeacon(String beaconId) {
        BeaconConfig config = new BeaconConfig(beaconId, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, "Yes", null);
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM devices WHERE beacon_id = ?", new String[]{beaconId});

        if (cursor.moveToFirst()) {
            config = readConfig(cursor);
        }

        cursor.close();
        database.close();
        return config;
    }
}
