/*
 * Checks that the manifest launches MainActivity, that MainActivity finishes itself during setup
 * and starts RecordDataActivity, and that the record screen opens on database 1 with the counter
 * TestData stored as the first item.
 */
package cool.ms.consumptionmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensRecordScreenOnTheStoredCounterWithItsReadings() throws Exception {
        TestData.counterWithReadings(RuntimeEnvironment.getApplication());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The launcher hands off at once, so the screen to check is the one it started, not main.
        assertTrue(main.isFinishing());
        Activity shown = TestData.follow(main);

        assertTrue(shown instanceof RecordDataActivity);
        // The application object is a DiagramSettings, and 1 is the database that
        // counterWithReadings filled with readings.
        assertEquals(1, ((DiagramSettings) shown.getApplicationContext()).getDatabaseNumber());
        // ChartUtils.settings is static, so it holds the items the record screen loaded.
        assertEquals(TestData.COUNTER, ChartUtils.settings.getItems().get(0).getCounterNumber());
        assertTrue(((TextView) shown.findViewById(0x7F080499)).getText().toString().contains("4"));
    }
}
