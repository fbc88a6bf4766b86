package cool.ms.consumptionmanagerpro;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher. Holds the marks and separators shared by the stored texts.
 */
public class MainActivity extends AppCompatActivity {
    // Separates the fields of a remark and of reserve_1 (unit price, then suffix).
    public static final String SEPARATOR = "\u2296\u2296\u2296";
    public static final int SEPARATOR_LENGTH = 3;
    // Ends each "key=value" line of the settings backup and joins multi-line labels.
    public static final String lineSeparator = System.getProperty("line.separator");
    // Last line of consumptiondatamanager_vc.dat; the reader skips it.
    public static final String endMarker = lineSeparator;
    // boolToString writes "0" or this.
    public static final String trueFlag = "1";
    // One-character marks of cost points (encoded value). Diagram type 3 counts only points
    // carrying neither trueFlag nor skipFlag.
    public static final String skipFlag = "2";
    public static final String tariffChangeMark = trueFlag;
    public static final String endOfDayMark = skipFlag;
    // The open dialog's view on the analysis screen.
    public static View dialogView;
    // Set by the record screen when it finishes (9 = exit).
    public static int resumeAction;

    /**
     * The start-up the screens rely on: display formats, the counter list of database 4, the selected consumable
     * (the first one when none was saved); then the record screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChartUtils.initDisplayFormats(this);
        // The icon that field errors show (ChartUtils.setFieldErrorState/setTextViewErrorState).
        ChartUtils.errorIcon = getDrawable(R.drawable.ic_warning);
        // The action bar, status bar and navigation bar colours that the screens read from the settings.
        ChartUtils.settings.setBackground(new ColorDrawable(getColor(R.color.colorPrimary)));
        ChartUtils.settings.setStatusBarTint(getColor(R.color.colorPrimaryDark));
        ChartUtils.settings.setNavigationBarTint(getColor(R.color.colorPrimaryDark));
        ConsumptionDatabase notesDatabase = new ConsumptionDatabase(this, "consumption_database_4.db", 2);
        ChartUtils.clearList(ChartUtils.settings.getItems());
        notesDatabase.open();
        ChartUtils.settings.setItems(notesDatabase.listEntries(getString(2131690838)));
        notesDatabase.close();
        ChartUtils.rebuildCounterLabels();
        int consumableType = ChartUtils.loadConsumableType(this);
        ((DiagramSettings) getApplicationContext()).setDatabaseNumber(consumableType == -1 ? 1 : consumableType);
        startActivity(new Intent(this, RecordDataActivity.class));
        finish();
    }
}
