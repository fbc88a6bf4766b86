/*
 * Checks the consumption_data table that DatabaseHelper builds at version 2, both for a new
 * database and for one made at version 1 and then upgraded. Each test reads the column names back
 * through columns() and compares them with the expected set.
 */
package cool.ms.consumptionmanagerpro;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private static List<String> columns(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(consumption_data)", null)) {
            while (c.moveToNext()) {
                // Column 1 of a table_info row is the column name; column 0 is its position.
                names.add(c.getString(1));
            }
        }
        return names;
    }

    @Test
    public void createsTableWithAllColumns() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DatabaseHelper(context, "create_test.db", 2).getWritableDatabase();
        // A new database must have all 15 columns in exactly this order, so a reordered CREATE
        // TABLE fails here.
        assertEquals(Arrays.asList("_id", "date_time", "counter_number", "value", "value_two", "unit",
                "consumption_24h", "remark", "reserve_1", "reserve_2", "reserve_3", "reserve_4", "reserve_5",
                "image", "image_date_time"), columns(db));
        db.close();
    }

    @Test
    public void upgradesVersionOneWithTheFiveAddedColumns() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("upgrade_test.db"), null);
        // The ten-column version 1 layout, without value_two, reserve_4, reserve_5, image and
        // image_date_time.
        v1.execSQL("CREATE TABLE consumption_data(_id INTEGER PRIMARY KEY AUTOINCREMENT, date_time DATETIME NOT NULL, "
                + "counter_number TEXT NOT NULL, value DOUBLE NOT NULL, unit TEXT NOT NULL, "
                + "consumption_24h DOUBLE NOT NULL, remark TEXT NOT NULL, reserve_1 TEXT NOT NULL, "
                + "reserve_2 INTEGER NOT NULL, reserve_3 DOUBLE NOT NULL)");
        ContentValues row = new ContentValues();
        row.put("date_time", "2024-01-01 10:00:00");
        row.put("counter_number", "1");
        row.put("value", 12.5);
        row.put("unit", "kWh");
        row.put("consumption_24h", 0.0);
        row.put("remark", "");
        row.put("reserve_1", "");
        row.put("reserve_2", 0);
        row.put("reserve_3", 0.0);
        v1.insert("consumption_data", null, row);
        // Setting user_version to 1 makes the helper run its upgrade path when it opens the file
        // at version 2.
        v1.setVersion(1);
        v1.close();

        SQLiteDatabase db = new DatabaseHelper(context, "upgrade_test.db", 2).getWritableDatabase();
        List<String> names = columns(db);
        // The 10 old columns plus the five added ones give 15; the order is not checked after an
        // upgrade.
        assertEquals(15, names.size());
        for (String added : new String[] {"image", "image_date_time", "value_two", "reserve_4", "reserve_5"}) {
            assertEquals(added, true, names.contains(added));
        }
        try (Cursor c = db.rawQuery("SELECT value, reserve_4 FROM consumption_data", null)) {
            c.moveToFirst();
            assertEquals(12.5, c.getDouble(0), 0.0);
            // The existing row keeps its value of 12.5, and the added reserve_4 column reads back
            // as an empty string for it.
            assertEquals("", c.getString(1));
        }
        db.close();
    }
}
