/*
 * Opens the app's SQLite database through SQLiteOpenHelper. onCreate builds the consumption_data
 * table when the database is first created, and onUpgrade adds columns when the stored schema
 * version is below 2.
 */
package cool.ms.consumptionmanagerpro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Any exception from CREATE TABLE is caught and dropped, so onCreate itself never throws.
        try {
            db.execSQL("CREATE TABLE consumption_data"
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "date_time DATETIME NOT NULL, "
                    + "counter_number TEXT NOT NULL, "
                    + "value DOUBLE NOT NULL, "
                    + "value_two DOUBLE NOT NULL, "
                    + "unit TEXT NOT NULL, "
                    + "consumption_24h DOUBLE NOT NULL, "
                    + "remark TEXT NOT NULL, "
                    + "reserve_1 TEXT NOT NULL, "
                    + "reserve_2 INTEGER NOT NULL, "
                    + "reserve_3 DOUBLE NOT NULL, "
                    + "reserve_4 TEXT NOT NULL, "
                    + "reserve_5 TEXT NOT NULL, "
                    + "image BLOB NOT NULL, "
                    + "image_date_time DATETIME NOT NULL)");
        } catch (Exception ignore) {
            // errors are ignored
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, @SuppressWarnings("unused") int newVersion) {
        // Adds five of the columns that onCreate defines, each NOT NULL with an empty-string
        // default so that existing rows satisfy the constraint. Unlike onCreate, these statements
        // are not wrapped in a try, so a failing ALTER, such as one for a column that already
        // exists, propagates to the caller.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE consumption_data ADD COLUMN image BLOB NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE consumption_data ADD COLUMN image_date_time DATETIME NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE consumption_data ADD COLUMN value_two DOUBLE NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE consumption_data ADD COLUMN reserve_4 TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE consumption_data ADD COLUMN reserve_5 TEXT NOT NULL DEFAULT ''");
        }
    }
}
