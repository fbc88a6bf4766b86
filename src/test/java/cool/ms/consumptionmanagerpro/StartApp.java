/*
 * Builds the manifest's launcher activity, follows it to the activity it started, and draws that
 * screen's window into a PNG. When the click property names a view ID, it clicks that view,
 * follows once more, and saves that screen and any dialog still showing. The save helper is shared
 * by all captures. Data must be seeded before the launcher activity is created, because that
 * activity reads the databases.
 */
package cool.ms.consumptionmanagerpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a person opens it (the manifest's launcher) and writes screenshots to target/screenshots/.
 * Not a test: run it with `mvn -q test -Dtest=StartApp [-Dclick=view_id_name]`. Counters and readings are
 * what the app finds in its databases; -Ddemo=true first puts a counter with a few readings there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case,
        // so a missing or other value skips the seeding.
        if (Boolean.getBoolean("demo")) {
            TestData.counterWithReadings(RuntimeEnvironment.getApplication());
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is loaded by the name the launch intent carries, so no activity is named in
        // the code. If the manifest had no launcher entry, launch would be null and this line
        // would throw.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // launcher's start-up code has run before follow looks for the activity it started.
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        Activity shown = TestData.follow(main);
        // Runs main-looper work posted up to 100 ms ahead, so delayed layout or callbacks are done
        // before drawing.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        save(shown.getWindow().getDecorView(), "start");
        String click = System.getProperty("click", "");
        if (!click.isEmpty()) {
            // getIdentifier returns 0 for an unknown name, and then findViewById finds no view.
            int id = shown.getResources().getIdentifier(click, "id", shown.getPackageName());
            shown.findViewById(id).performClick();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Activity next = TestData.follow(shown);
            save(next.getWindow().getDecorView(), "after_click");
            // The latest dialog may have been shown before the click. Checking isShowing skips one
            // that was already dismissed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                save(dialog.getWindow().getDecorView(), "dialog");
            }
        }
    }

    private static void save(View view, String name) throws Exception {
        // createBitmap rejects a zero width or height, and a view that was never laid out measures
        // 0, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory. Each name overwrites the PNG of the run
        // before.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + new File(dir, name + ".png").getAbsolutePath());
    }
}
