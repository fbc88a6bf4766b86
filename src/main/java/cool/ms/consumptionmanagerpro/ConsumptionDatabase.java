/*
 * Keeps every reading, settings row, pending row and image for the app in the single SQLite table
 * consumption_data, and turns rows into DataPoint, ConsumptionStats and BackupItem objects.
 * Callers must call open() first, because every query and write uses the shared database field
 * that open() sets, and close() releases the connection through the helper. Full-row reads use the
 * COLUMNS projection and readRecord, while small scalar lookups run MIN/MAX/COUNT aggregates and
 * read column 0 directly. Row kinds are told apart by reserve_2 values (-1, -2, -3, -4, -5, or
 * above 0), so most filters and writes here key on that column rather than on _id.
 */
package cool.ms.consumptionmanagerpro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Counter filters mostly use LIKE with "%" for an empty counter name, so an empty name means every
 * counter; methods that use "=" instead, or pass the pattern straight through, behave differently
 * on empty input.
 */
public class ConsumptionDatabase
{
    /**
     * Owns the connection; open() asks it for the database and close() closes through it, so this
     * object never closes database itself.
     */
    private final DatabaseHelper helper;
    /**
     * Projection for full-row reads: every column readRecord looks up, and deliberately not the
     * image blob, so list and find queries never load image bytes.
     */
    private final String[] COLUMNS = {"_id",
            "date_time",
            "counter_number",
            "value",
            "value_two",
            "unit",
            "consumption_24h",
            "remark",
            "reserve_1",
            "reserve_2",
            "reserve_3",
            "reserve_4",
            "reserve_5",
            "image_date_time"};
    /**
     * Used only by getImageDateTime to fetch that one column without the rest of the row.
     */
    private final String[] IMAGE_DATE_COLUMNS = {"image_date_time"};
    /**
     * Used only by getImage, the one read path that loads the blob into memory.
     */
    private final String[] IMAGE_COLUMNS = {"image"};
    /**
     * Null until open() succeeds; every query method dereferences it without a check, so calling
     * one before a successful open() throws NullPointerException.
     */
    private SQLiteDatabase database;

    /**
     * Only builds the helper; no database connection exists until open() is called.
     */
    ConsumptionDatabase(Context context, String databaseName, int databaseVersion)
    {
        this.helper = new DatabaseHelper(context, databaseName, databaseVersion);
    }

    /**
     * Maps the cursor's current row to a DataPoint by looking each column up by name, so it works
     * for any cursor that projects at least the COLUMNS names, in any order. The cursor must sit
     * on a valid row; callers check isAfterLast first.
     */
    private DataPoint readRecord(Cursor cursor)
    {
        int colIndexId = cursor.getColumnIndex("_id");
        int colIndexDateTime = cursor.getColumnIndex("date_time");
        int colIndexCounterNumber = cursor.getColumnIndex("counter_number");
        int colIndexValue = cursor.getColumnIndex("value");
        int colIndexValueTwo = cursor.getColumnIndex("value_two");
        int colIndexUnit = cursor.getColumnIndex("unit");
        int colIndexConsumption = cursor.getColumnIndex("consumption_24h");
        int colIndexRemark = cursor.getColumnIndex("remark");
        int colIndexReserve1 = cursor.getColumnIndex("reserve_1");
        int colIndexReserve2 = cursor.getColumnIndex("reserve_2");
        int colIndexReserve3 = cursor.getColumnIndex("reserve_3");
        int colIndexReserve4 = cursor.getColumnIndex("reserve_4");
        int colIndexReserve5 = cursor.getColumnIndex("reserve_5");
        int colIndexImageDateTime = cursor.getColumnIndex("image_date_time");
        long id = cursor.getLong(colIndexId);
        String dateTime = cursor.getString(colIndexDateTime);
        String counterNumber = cursor.getString(colIndexCounterNumber);
        double value = cursor.getDouble(colIndexValue);
        cursor.getDouble(colIndexValueTwo);
        String unit = cursor.getString(colIndexUnit);
        double consumption = cursor.getDouble(colIndexConsumption);
        String remark = cursor.getString(colIndexRemark);
        String reserve1 = cursor.getString(colIndexReserve1);
        int reserve2 = cursor.getInt(colIndexReserve2);
        double reserve3 =  cursor.getDouble(colIndexReserve3);
        cursor.getString(colIndexReserve4);
        cursor.getString(colIndexReserve5);
        String imageDateTime = cursor.getString(colIndexImageDateTime);
        // The DataPoint constructor takes these values in this order with _id last; the write
        // methods read them back through getters whose names don't match the column names, so any
        // change here must be mirrored in updateRecord, updateByReserve2 and insertCopy.
        return new DataPoint(dateTime, counterNumber, value, unit, consumption, remark, reserve1, reserve2, reserve3, imageDateTime, id);
    }

    /**
     * Swallows SQLException, so a failed open leaves database unchanged (null on first use);
     * callers that must know the result should check isOpen() afterwards.
     */
    public void open()
    {
        try
        {
            this.database = this.helper.getWritableDatabase();
        }
        catch (SQLException ignored)
        {
        }
    }

    /**
     * The database field still refers to the closed object afterwards, which is why isOpen() also
     * asks database.isOpen() instead of only checking for null.
     */
    public void close()
    {
        this.helper.close();
    }

    /**
     * False before open(), after a failed open(), and after close().
     */
    public boolean isOpen()
    {
        return this.database != null && this.database.isOpen();
    }

    /**
     * Returns the earliest stored date for a counter formatted by formatStoredDate, or "---" when
     * none exists; for extended kinds it is moved back to the first day of its month, so a first
     * reading on the 15th gives the 1st of that month.
     */
    public String getMinDateTimeFormatted(String counterNumber, int baseValue)
    {
        // LIKE with "%" matches every counter_number, so an empty counter name means "all
        // counters"; a non-empty name is still a LIKE pattern, so "%" or "_" inside it act as
        // wildcards.
        String searchPattern = counterNumber.isEmpty() ? "%" : counterNumber;
        // An aggregate without GROUP BY always yields exactly one row, holding NULL when no rows
        // match, so the empty case is caught by the null check below, not by getCount().
        Cursor cursor = this.database.query("consumption_data", new String[]{"MIN(date_time)"}, "(counter_number LIKE ?)", new String[]{searchPattern}, null, null, null);
        String result;
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            if (cursor.getString(0) != null)
            {
                result = this.formatStoredDate(cursor.getString(0));
                // Only extended kinds are snapped to the month start; other kinds return the
                // earliest date as stored.
                if (ChartUtils.isExtendedKind(baseValue))
                {
                    Date parsedDate = null;
                    // Skips parsing when formatStoredDate returned "---" or another string of
                    // three characters or fewer.
                    if (result.length() > 3)
                    {
                        try
                        {
                            // The formatted date is parsed back with a midnight time so that
                            // Calendar can adjust the day; this needs dateFormat output to be
                            // readable by localDateTimeParser's date part.
                            parsedDate = ChartUtils.localDateTimeParser.parse(result + " 00:00:00");
                        }
                        catch (ParseException ignored)
                        {
                        }
                    }
                    if (parsedDate != null)
                    {
                        // start at the first day of the month
                        Calendar c = Calendar.getInstance();
                        c.setTime(parsedDate);
                        int currentDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
                        // A date already on the 1st keeps the string from formatStoredDate
                        // unchanged.
                        if (currentDayOfMonth > 1)
                        {
                            c.set(Calendar.DAY_OF_MONTH, 1);
                            result = ChartUtils.dateFormat.format(c.getTime().getTime());
                        }
                    }
                }
            }
            else
            {
                result = "---";
            }
        }
        else
        {
            result = "---";
        }
        cursor.close();
        return result;
    }

    /**
     * Same lookup as getMinDateTimeFormatted but returns the stored date_time text unformatted, or
     * "---" when the counter has no rows.
     */
    public String getMinDateTimeRaw(String counterNumber)
    {
        String searchPattern = counterNumber.isEmpty() ? "%" : counterNumber;
        Cursor cursor = this.database.query("consumption_data", new String[]{"MIN(date_time)"}, "(counter_number LIKE ?)", new String[]{searchPattern}, null, null, null);
        String result;
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            if (cursor.getString(0) != null)
            {
                result = cursor.getString(0);
            }
            else
            {
                result = "---";
            }
        }
        else
        {
            result = "---";
        }
        cursor.close();
        return result;
    }

    /**
     * Latest stored date for the counter, formatted as a date only by formatStoredDate; "---" when
     * there are no matching rows.
     */
    public String getMaxDateTime(String counterNumber)
    {
        String searchPattern = counterNumber.isEmpty() ? "%" : counterNumber;
        Cursor cursor = this.database.query("consumption_data", new String[]{"MAX(date_time)"}, "(counter_number LIKE ?)", new String[]{searchPattern}, null, null, null);
        String result;
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            if (cursor.getString(0) != null)
            {
                result = this.formatStoredDate(cursor.getString(0));
            }
            else
            {
                result = "---";
            }
        }
        else
        {
            result = "---";
        }
        cursor.close();
        return result;
    }

    /**
     * Latest stored date_time for the counter exactly as stored, with "---" when there are no
     * matching rows.
     */
    public String getMaxDateTimeRaw(String counterNumber)
    {
        String searchPattern = counterNumber.isEmpty() ? "%" : counterNumber;
        Cursor cursor = this.database.query("consumption_data", new String[]{"MAX(date_time)"}, "(counter_number LIKE ?)", new String[]{searchPattern}, null, null, null);
        String result;
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            if (cursor.getString(0) != null)
            {
                result = cursor.getString(0);
            }
            else
            {
                result = "---";
            }
        }
        else
        {
            result = "---";
        }
        cursor.close();
        return result;
    }

    /**
     * Like getMaxDateTime but appends the time of day, separated by two spaces.
     */
    public String getMaxDateTimeWithTime(String counterNumber)
    {
        String searchPattern = counterNumber.isEmpty() ? "%" : counterNumber;
        Cursor cursor = this.database.query("consumption_data", new String[]{"MAX(date_time)"}, "(counter_number LIKE ?)", new String[]{searchPattern}, null, null, null);
        String result;
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            if (cursor.getString(0) != null)
            {
                // Both helpers parse the same raw string; if it doesn't parse, the result becomes
                // "---  ---".
                result = this.formatStoredDate(cursor.getString(0)) + "  " + this.formatStoredTime(cursor.getString(0));
            }
            else
            {
                result = "---";
            }
        }
        else
        {
            result = "---";
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the _id of the first row, by ascending _id, whose reserve_2 is -2 and whose value is
     * -1, or -1 when none exists. The whole row is read although only its id is used.
     */
    public long getPendingId()
    {
        Cursor cursor = this.database.query("consumption_data", COLUMNS, "(reserve_2='-2') AND (value='-1')", null, null, null, "_id ASC");
        cursor.moveToFirst();
        DataPoint record;
        if (!cursor.isAfterLast())
        {
            record = this.readRecord(cursor);
        }
        else
        {
            record = null;
        }
        cursor.close();
        if (record != null)
        {
            return record.getRowId();
        }
        else
        {
            return -1L;
        }
    }

    /**
     * Returns the first row whose reserve_2 equals the given number, or null. Without ORDER BY,
     * SQLite chooses which row comes first when several share that value.
     */
    public DataPoint findByReserve2(long whereReserve2)
    {
        Cursor cursor = this.database.query("consumption_data", COLUMNS, "reserve_2=?", new String[]{ChartUtils.longToString(whereReserve2)}, null, null, null, null);
        cursor.moveToFirst();
        DataPoint record;
        if (!cursor.isAfterLast())
        {
            record = this.readRecord(cursor);
        }
        else
        {
            record = null;
        }
        cursor.close();
        return record;
    }

    /**
     * Looks a row up by primary key; null when the id does not exist, including negative ids.
     */
    public DataPoint findById(long whereId)
    {
        Cursor cursor = this.database.query("consumption_data", COLUMNS, "_id=?", new String[]{ChartUtils.longToString(whereId)}, null, null, null, null);
        cursor.moveToFirst();
        DataPoint record;
        if (!cursor.isAfterLast())
        {
            record = this.readRecord(cursor);
        }
        else
        {
            record = null;
        }
        cursor.close();
        return record;
    }

    /**
     * Returns the first row whose reserve_2 is -3, or null when there is none.
     */
    public DataPoint findSettingsRecord()
    {
        Cursor cursor = this.database.query("consumption_data", COLUMNS, "reserve_2='-3'", null, null, null, null, null);
        cursor.moveToFirst();
        DataPoint record;
        if (!cursor.isAfterLast())
        {
            record = this.readRecord(cursor);
        }
        else
        {
            record = null;
        }
        cursor.close();
        return record;
    }

    /**
     * Returns the first row whose reserve_2 is -4, or null when there is none.
     */
    public DataPoint findReserve4()
    {
        Cursor cursor = this.database.query("consumption_data", COLUMNS, "reserve_2='-4'", null, null, null, null, null);
        cursor.moveToFirst();
        DataPoint record;
        if (!cursor.isAfterLast())
        {
            record = this.readRecord(cursor);
        }
        else
        {
            record = null;
        }
        cursor.close();
        return record;
    }

    /**
     * Unlike most lookups here, this matches counter_number exactly with "=", so an empty name
     * finds only rows with an empty counter_number, not every row.
     */
    public DataPoint findByCounterNumber(String whereCounterNumber)
    {
        Cursor cursor = this.database.query("consumption_data", COLUMNS, "counter_number=?", new String[]{whereCounterNumber}, null, null, null, null);
        cursor.moveToFirst();
        DataPoint record;
        if (!cursor.isAfterLast())
        {
            record = this.readRecord(cursor);
        }
        else
        {
            record = null;
        }
        cursor.close();
        return record;
    }

    /**
     * Runs the same query as findByReserve2 and returns the same result for the same argument.
     */
    public DataPoint findByReserve2Id(long whereReserve2)
    {
        Cursor cursor = this.database.query("consumption_data", COLUMNS, "reserve_2=?", new String[]{ChartUtils.longToString(whereReserve2)}, null, null, null, null);
        cursor.moveToFirst();
        DataPoint record;
        if (!cursor.isAfterLast())
        {
            record = this.readRecord(cursor);
        }
        else
        {
            record = null;
        }
        cursor.close();
        return record;
    }

    /**
     * Returns the blob size in bytes of the row's image, or -1 for a negative id or a missing row.
     * HEX doubles the length, so a 3-byte blob gives a hex length of 6 and 6/2 = 3.
     */
    public int getImageSize(long rowId)
    {
        int arraySize = -1;
        if (rowId > -1L)
        {
            // The id is formatted from a long and concatenated into the SQL text rather than bound
            // as an argument.
            Cursor cursor = this.database.rawQuery("SELECT LENGTH(HEX(image))/2 FROM consumption_data WHERE _id = '" + ChartUtils.longToString(rowId) + "'", null);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                arraySize = cursor.getInt(0);
            }
            cursor.close();
        }
        return arraySize;
    }

    /**
     * Returns the image bytes for a row, or null when the row is missing or holds the one-byte
     * placeholder that insertRecord and insertCopy write; a zero-length blob also gives null.
     */
    public byte[] getImage(long rowId)
    {
        byte[] imageBytes = null;
        Cursor cursor = this.database.query("consumption_data", IMAGE_COLUMNS, "_id=?", new String[]{ChartUtils.longToString(rowId)}, null, null, null, null);
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            int imageColumnIndex = cursor.getColumnIndex("image");
            if (imageColumnIndex > -1)
            {
                imageBytes = cursor.getBlob(imageColumnIndex);
            }
        }
        cursor.close();
        // a single byte is the placeholder for "no image"
        if (imageBytes == null || imageBytes.length > 1)
        {
            return imageBytes;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the stored image_date_time of the row, or ChartUtils.emptyString() when the row does
     * not exist.
     */
    public String getImageDateTime(long rowId)
    {
        String imageDateTime = ChartUtils.emptyString();
        Cursor cursor = this.database.query("consumption_data", IMAGE_DATE_COLUMNS, "_id=?", new String[]{ChartUtils.longToString(rowId)}, null, null, null, null);
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            int imageDateTimeColumnIndex = cursor.getColumnIndex("image_date_time");
            if (imageDateTimeColumnIndex > -1)
            {
                imageDateTime = cursor.getString(imageDateTimeColumnIndex);
            }
        }
        cursor.close();
        return imageDateTime;
    }

    /**
     * Highest stored value for the counter. The -1.0 default stays only if the cursor has no row,
     * which an aggregate query without GROUP BY does not produce.
     */
    public double getMaxValue(String counterNumber)
    {
        String searchPattern = counterNumber.isEmpty() ? "%" : counterNumber;
        Cursor cursor = this.database.query("consumption_data", new String[]{"MAX(value)"}, "(counter_number LIKE ?)", new String[]{searchPattern}, null, null, null);
        double result = -1.0;
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            result = cursor.getDouble(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Counts every row in the table, of every reserve_2 kind, not only readings.
     */
    public long count()
    {
        return DatabaseUtils.queryNumEntries(database, "consumption_data");
    }

    /**
     * The argument is used as the LIKE pattern as given, without the empty-to-"%" step, so an
     * empty string counts only rows with an empty counter_number. Any exception is swallowed and
     * gives 0.
     */
    int countByCounterNumber(String whereCounterNumber)
    {
        int result = 0;
        try
        {
            Cursor cursor = this.database.query("consumption_data", COLUMNS, "counter_number LIKE ?", new String[]{whereCounterNumber}, null, null, null);
            result = cursor.getCount();
            cursor.close();
        }
        catch (Exception ignored)
        {
        }
        return result;
    }

    /**
     * Counts rows of the counter whose reserve_2 is -1. The pattern is passed as given, so an
     * empty name matches only empty counter_numbers; errors give 0.
     */
    public int countUnfinished(String counterNumber)
    {
        int result = 0;
        try
        {
            Cursor cursor = this.database.query("consumption_data", COLUMNS, "(counter_number LIKE ?) AND (reserve_2='-1')", new String[]{counterNumber}, null, null, null);
            result = cursor.getCount();
            cursor.close();
        }
        catch (Exception ignored)
        {
        }
        return result;
    }

    /**
     * Counts marked rows (reserve_2 above 0) whose integer value ends with the digits of
     * ChartUtils.getBaseValue(baseValue), minus the subset that the second query also matches;
     * errors give whatever count was reached, starting at 0.
     */
    public int countExcludingMarked(int baseValue)
    {
        int searchValue = ChartUtils.getBaseValue(baseValue);
        int currentCount = 0;
        try
        {
            // The pattern "%" + digits matches the end of the integer value, so a search value of
            // 5 matches 5, 15 and 105.
            Cursor cursor = this.database.query("consumption_data", COLUMNS, "(CAST(value AS INT) LIKE ?) AND (reserve_2>'0')", new String[]{"%" + ChartUtils.longToString(searchValue)}, null, null, null);
            currentCount = cursor.getCount();
            cursor.close();
            // Subtracts rows whose remark ends in '1' and holds more than four separators.
            // Dividing the length removed by REPLACE by 3 counts separators when SEPARATOR is
            // three characters long; six such separators remove 18 characters, and 18/3 = 6 > 4.
            cursor = this.database.query("consumption_data", COLUMNS, "(CAST(value AS INT) LIKE ?) AND (reserve_2>'0') AND (SUBSTR(remark,-1) LIKE '1') AND ((LENGTH(remark)-LENGTH(REPLACE(remark,?,'')))/3>4)", new String[]{"%" + ChartUtils.longToString(searchValue), MainActivity.SEPARATOR}, null, null, null);
            // Both queries use the same value filter, so the second set is a subset of the first
            // and the difference cannot drop below 0.
            currentCount -= cursor.getCount();
            cursor.close();
        }
        catch (Exception ignored)
        {
        }
        return currentCount;
    }

    /**
     * Counts the rows that deleteInvalidImages removes, since both use the same filter, so this
     * can be shown before deleting.
     */
    public int countReserve5()
    {
        int result = 0;
        try
        {
            // A NULL reserve_1 makes the SUBSTR comparison NULL, not true, so such rows are
            // neither counted here nor deleted by deleteInvalidImages.
            Cursor cursor = this.database.query("consumption_data", COLUMNS, "(SUBSTR(reserve_1,1,1)!='1') AND (reserve_2='-5')", null, null, null, null);
            result = cursor.getCount();
            cursor.close();
        }
        catch (Exception ignored)
        {
        }
        return result;
    }

    /**
     * All rows of the counter, or of every counter when the name is empty, oldest date_time first,
     * read through readRecord.
     */
    public List<DataPoint> listByCounterNumber(String counterNumber)
    {
        List<DataPoint> consumptionList = new ArrayList<>();
        String searchPattern = counterNumber.isEmpty() ? "%" : counterNumber;
        Cursor cursor = this.database.query("consumption_data", COLUMNS, "(counter_number LIKE ?)", new String[]{searchPattern}, null, null, "date_time ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            DataPoint record = this.readRecord(cursor);
            consumptionList.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        return consumptionList;
    }

    /**
     * Every row of every kind, including settings and reserve_2-tagged rows, oldest date_time
     * first.
     */
    public List<DataPoint> listAll()
    {
        List<DataPoint> consumptionList = new ArrayList<>();
        Cursor cursor = this.database.query("consumption_data", COLUMNS, null, null, null, null, "date_time ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            DataPoint record = this.readRecord(cursor);
            consumptionList.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        return consumptionList;
    }

    /**
     * Reads the counter's rows newest first, optionally limited in number and filtered to
     * reserve_2 = -1, then scales each record's values by a factor and an offset taken from the
     * given strings. On any exception the partly built list is passed to ChartUtils.clearList and
     * then returned.
     */
    public List<DataPoint> listWithConversion(String counterNumber, int baseValue, double multiplier, boolean extract, String sinceValueTwo, String sinceConsumption)
    {
        List<DataPoint> consumptionList = new ArrayList<>();
        String searchPattern = counterNumber.isEmpty() ? "%" : counterNumber;
        int limit;
        // A non-negative baseValue is also the row limit, so baseValue 10 returns at most the 10
        // newest rows; the negative modes -2 and -3 leave limitText null, which means no LIMIT.
        if (baseValue > -1)
        {
            limit = baseValue;
        }
        else
        {
            limit = -1;
        }
        String limitText = null;
        if (limit > -1)
        {
            limitText = ChartUtils.longToString(limit);
        }
        try
        {
            Cursor cursor;
            // Mode -2 keeps only rows whose reserve_2 is -1, and later unpacks the fields of their
            // encoded value.
            if (baseValue == -2)
            {
                cursor = this.database.query("consumption_data", COLUMNS, "(counter_number LIKE ?) AND (reserve_2='-1')", new String[]{searchPattern}, null, null, "date_time DESC", limitText);
            }
            else
            {
                cursor = this.database.query("consumption_data", COLUMNS, "(counter_number LIKE ?)", new String[]{searchPattern}, null, null, "date_time DESC", limitText);
            }
            if (cursor != null)
            {
                double consumptionDouble = 0.0;
                double factor;
                // With extract off, factor stays 1.0 and the offset stays 0.0, so the arithmetic
                // below leaves the values unchanged.
                if (extract)
                {
                    // Commas are accepted as decimal marks, so "1,5" becomes "1.5" before the
                    // numeric check; non-numeric text falls back to a factor of 1.0.
                    String replacedComma = sinceValueTwo.replace(',', '.');
                    if (ChartUtils.isNumeric(replacedComma))
                    {
                        factor = ChartUtils.parseDecimal(replacedComma);
                    }
                    else
                    {
                        factor = 1.0;
                    }
                    // A non-numeric offset string leaves consumptionDouble at 0.0.
                    replacedComma = sinceConsumption.replace(',', '.');
                    if (ChartUtils.isNumeric(replacedComma))
                    {
                        consumptionDouble = ChartUtils.parseDecimal(replacedComma);
                    }
                }
                else
                {
                    factor = 1.0;
                }
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    DataPoint record = this.readRecord(cursor);
                    // The fields are consumed in order. For "A", sep, "2.5", sep, "10", sep, "x"
                    // the multiplier is 2.5, the divisor 10 and the counter type "x". An empty
                    // field gives 1.0, and with only one separator no field is set at all.
                    if (baseValue == -2)
                    {
                        // reserve_1 holds separated fields: multiplier, divisor and remark after the first one
                        String unpackString = record.getEncodedValue();
                        int firstDelimiterIndex = unpackString.indexOf(MainActivity.SEPARATOR);
                        if (firstDelimiterIndex > -1)
                        {
                            // Skips the separator itself using SEPARATOR_LENGTH, so that constant
                            // must match SEPARATOR's real length.
                            unpackString = unpackString.substring(firstDelimiterIndex + MainActivity.SEPARATOR_LENGTH);
                            int secondDelimiterIndex = unpackString.indexOf(MainActivity.SEPARATOR);
                            if (secondDelimiterIndex > -1)
                            {
                                String multiplierSubstring = unpackString.substring(0, secondDelimiterIndex);
                                if (!multiplierSubstring.isEmpty())
                                {
                                    record.setMultiplier(ChartUtils.parseDecimal(multiplierSubstring));
                                }
                                else
                                {
                                    record.setMultiplier(1.0);
                                }
                                unpackString = unpackString.substring(secondDelimiterIndex + MainActivity.SEPARATOR_LENGTH);
                                int thirdDelimiterIndex = unpackString.indexOf(MainActivity.SEPARATOR);
                                if (thirdDelimiterIndex > -1)
                                {
                                    String divisorSubstring = unpackString.substring(0, thirdDelimiterIndex);
                                    if (!divisorSubstring.isEmpty())
                                    {
                                        record.setDivisor(ChartUtils.parseDecimal(divisorSubstring));
                                    }
                                    else
                                    {
                                        record.setDivisor(1.0);
                                    }
                                    record.setCounterType(unpackString.substring(thirdDelimiterIndex + MainActivity.SEPARATOR_LENGTH));
                                }
                            }
                        }
                        else
                        {
                            // Without any separator the record gets neutral defaults, which
                            // multiplying or dividing by 1.0 leaves unchanged.
                            record.setMultiplier(1.0);
                            record.setDivisor(1.0);
                            record.setCounterType("");
                        }
                    }

                    // The offset is added before scaling: a valueTwo of 100 with an offset of 5
                    // and a factor of 2 becomes (100 + 5) * 2 = 210, while value is only
                    // multiplied.
                    record.setValueTwo((record.getValueTwo() + consumptionDouble) * factor);
                    record.setValue(record.getValue() * factor);
                    // Mode -3 applies the extra multiplier to valueTwo after the factor, so with
                    // the numbers above and a multiplier of 3, valueTwo ends at 630.
                    if (baseValue == -3)
                    {
                        record.setValueTwo(record.getValueTwo() * multiplier);
                    }
                    consumptionList.add(record);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        catch (Exception ignored)
        {
            ChartUtils.clearList(consumptionList);
        }
        return consumptionList;
    }

    /**
     * Builds stats entries from marked rows (reserve_2 > 0). As a side effect, it resets
     * ChartUtils.lastSavedTime and then leaves it at the largest reserve_2 seen, or at 0 if
     * there are none.
     */
    public List<ConsumptionStats> listEntries(String separator)
    {
        List<ConsumptionStats> consumptionList = new ArrayList<>();
        ChartUtils.lastSavedTime = 0L;
        // Rows are taken in _id order, so the returned list follows insertion order rather than
        // date.
        Cursor cursor = this.database.query("consumption_data", COLUMNS, "reserve_2>'0'", null, null, null, "_id ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            DataPoint record = this.readRecord(cursor);
            // Every field starts at a default, and only the fields present in the remark or
            // encoded value are overwritten below, so a record with an empty remark keeps all the
            // remark-derived defaults.
            final ConsumptionStats entry = new ConsumptionStats(0L, "", "", "", "", false, "0", "1", "", "", "", 0, 0, 0, false, false, 0L, false, "", 4, 1);
            entry.setRecordId(record.getFlag());
            if (ChartUtils.lastSavedTime == 0L)
            {
                ChartUtils.lastSavedTime = record.getFlag();
            }
            else if (record.getFlag() > ChartUtils.lastSavedTime)
            {
                ChartUtils.lastSavedTime = record.getFlag();
            }
            entry.setCounterNumber(record.getCounterNumber());
            entry.setCounterLabel(record.getUnit());
            String remark = record.getCounterType();
            if (!remark.isEmpty())
            {
                // String.split treats separator as a regular expression and drops trailing empty
                // strings, so empty fields at the end don't count towards remarkParts.length.
                String[] remarkParts = remark.split(separator);
                if (remarkParts.length > 0)
                {
                    String remarkPartString = remarkParts[0];
                    // The reference is the text after "+b+" in the first field; for "xx+b+R42" it
                    // is "R42".
                    int startIndex = remarkPartString.indexOf("+b+");
                    if (startIndex > -1)
                    {
                        entry.setReference(remarkPartString.substring(startIndex + 3));
                    }
                }
                if (remarkParts.length > 1)
                {
                    entry.setPreviousReading(remarkParts[1]);
                }
                if (remarkParts.length > 2)
                {
                    entry.setCurrentReading(remarkParts[2]);
                }
                if (remarkParts.length > 3)
                {
                    // A field that doesn't parse as an integer gives group 1; a missing field
                    // leaves the default of 1 in place.
                    int group = ChartUtils.parseIntOrMinusOne(remarkParts[3]);
                    if (group == -1)
                    {
                        group = 1;
                    }
                    entry.setGroup(group);
                }
                if (remarkParts.length > 4)
                {
                    int mode = ChartUtils.parseIntOrMinusOne(remarkParts[4]);
                    if (mode == -1)
                    {
                        mode = 0;
                    }
                    entry.setMode(mode);
                }
                if (remarkParts.length > 5)
                {
                    // The verified flag reads the last character of the whole remark, not of one
                    // field.
                    entry.setVerified(remark.endsWith("1"));
                }
                // From here on, a field is read only when one more part follows it: remarkParts[5]
                // needs at least 7 parts, remarkParts[6] at least 8, and so on.
                if (remarkParts.length > 6)
                {
                    entry.setVersion(remarkParts[5]);
                }
                if (remarkParts.length > 7)
                {
                    entry.setEnabled(remarkParts[6].equals("1"));
                }
                if (remarkParts.length > 8)
                {
                    entry.setPeriodLabel(remarkParts[7]);
                }
                if (remarkParts.length > 9)
                {
                    entry.setCategory(remarkParts[8]);
                }
                if (remarkParts.length > 10)
                {
                    entry.setSubCategory(remarkParts[9]);
                }
            }
            String encodedValue = record.getEncodedValue();
            // The encoded value is split at its first "+++": "abc+++Kitchen" gives the location
            // "Kitchen" here and the summary "abc" further down.
            int locationStartIndex = encodedValue.indexOf("+++");
            if (locationStartIndex > -1)
            {
                entry.setLocation(encodedValue.substring(locationStartIndex + 3));
            }
            // The numeric columns are truncated toward zero by the casts, so 2.9 becomes 2.
            entry.setTariffIndex((int) record.getValueTwo());
            entry.setPeriodCount((int) record.getValue());
            remark = record.getCounterType();
            int compactStartIndex = remark.indexOf("+a+");
            if (compactStartIndex > -1)
            {
                // The paid flag (first character) is only set when "+a+" is present. The single
                // character after the marker gives the rank, which defaults to 4, also when the
                // remark ends with the marker.
                entry.setPaid(remark.startsWith("1"));
                // Math.min keeps substring inside the remark, so a remark ending right after "+a+"
                // yields an empty string, which parses to -1 and then falls back to 4.
                int parsedRank = ChartUtils.parseIntOrMinusOne(remark.substring(compactStartIndex + 3, Math.min(compactStartIndex + 4, remark.length())));
                if (parsedRank == -1)
                {
                    parsedRank = 4;
                }
                entry.setRank(parsedRank);
            }
            // Any positive value marks the entry archived, so 0 or a negative value leaves it
            // active.
            entry.setCreatedAt((long) record.getConsumption24h());
            entry.setArchived(entry.getCreatedAt() > 0L);
            encodedValue = record.getEncodedValue();
            locationStartIndex = encodedValue.indexOf("+++");
            if (locationStartIndex > -1)
            {
                entry.setSummary(encodedValue.substring(0, locationStartIndex));
            }
            consumptionList.add(entry);
            cursor.moveToNext();
        }
        cursor.close();
        return consumptionList;
    }

    public List<DataPoint> listReserve5()
    {
        List<DataPoint> consumptionList = new ArrayList<>();
        // Reads every row whose reserve_2 is -5, newest date_time first; the sibling count and
        // delete methods add a reserve_1 filter that this list does not have.
        Cursor cursor = this.database.query("consumption_data", COLUMNS, "reserve_2='-5'", null, null, null, "date_time DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            DataPoint record = this.readRecord(cursor);
            consumptionList.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        return consumptionList;
    }

    /**
     * Builds one BackupItem per row whose reserve_2 is -2, in _id order. When onlyZero is set,
     * only rows whose getValueTwo() is exactly 0.0 are kept.
     */
    public List<BackupItem> listSummaries(boolean onlyZero)
    {
        List<BackupItem> fileList = new ArrayList<>();
        Cursor cursor = this.database.query("consumption_data", COLUMNS, "reserve_2='-2'", null, null, null, "_id ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            DataPoint record = this.readRecord(cursor);
            if (!onlyZero || record.getValueTwo() == 0.0)
            {
                // The fourth constructor argument repeats the zero test, so every item built while
                // onlyZero is set gets true.
                BackupItem item = new BackupItem(0L, "", "", record.getValueTwo() == 0.0);
                item.setTimestamp(record.getRowId());
                item.setName(record.getCounterNumber());
                item.setPath(record.getCounterType());
                fileList.add(item);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return fileList;
    }

    /**
     * Checks whether a new amount fits between its neighbours in time: 0 when it does, 1 when it
     * is below the nearest earlier reading, 2 when it is above the nearest later one. If both
     * checks fail, 2 wins because it is set last. A neighbour whose _id equals rowId is not
     * counted against the value, so an edited row doesn't conflict with its own stored value.
     */
    public int compareWithNeighbours(long rowId, String dateTimeUser, String timeUser, double amountUser, String counterNumber)
    {
        String searchPattern = counterNumber.isEmpty() ? "%" : counterNumber;
        String dateTimeDb = "---";
        Date parsedDateTime = null;
        // Strings of three characters or fewer, or strings that fail to parse, leave dateTimeDb at
        // "---", which the queries then compare as ordinary text.
        if (dateTimeUser.length() > 3 && timeUser.length() > 3)
        {
            try
            {
                // The time gets ":00" appended before parsing, so "07:30" is parsed as "07:30:00".
                parsedDateTime = ChartUtils.localDateTimeParser.parse(dateTimeUser + ' ' + timeUser + ":00");
            }
            catch (ParseException ignored)
            {
            }
        }
        if (parsedDateTime != null)
        {
            dateTimeDb = ChartUtils.dbDateTimeParser.format(parsedDateTime.getTime());
        }
        int result = 0;
        // The DESC order puts the nearest earlier reading first; a reading at exactly the same
        // date_time is in neither query.
        Cursor cursorLower = this.database.query("consumption_data", COLUMNS, "(date_time < ?) AND (counter_number LIKE ?)", new String[]{dateTimeDb, searchPattern}, null, null, "date_time DESC");
        int valueColumnIndex = cursorLower.getColumnIndex("value");
        int idColumnIndex = cursorLower.getColumnIndex("_id");
        if (cursorLower.getCount() > 0)
        {
            cursorLower.moveToFirst();
            if (amountUser < cursorLower.getDouble(valueColumnIndex) && cursorLower.getLong(idColumnIndex) != rowId)
            {
                result = 1;
            }
        }
        cursorLower.close();
        // valueColumnIndex and idColumnIndex were taken from cursorLower but still apply here,
        // because both queries project COLUMNS in the same order.
        Cursor cursorUpper = this.database.query("consumption_data", COLUMNS, "(date_time > ?) AND (counter_number LIKE ?)", new String[]{dateTimeDb, searchPattern}, null, null, "date_time ASC");
        if (cursorUpper.getCount() > 0)
        {
            cursorUpper.moveToFirst();
            if (amountUser > cursorUpper.getDouble(valueColumnIndex) && cursorUpper.getLong(idColumnIndex) != rowId)
            {
                result = 2;
            }
        }
        cursorUpper.close();
        return result;
    }

    /**
     * Returns a DataPoint holding only the date_time and value of the latest reading at or before
     * the given time, or null when none exists.
     */
    public DataPoint findLastBefore(String counterNumber, long dateTime)
    {
        String searchPattern = counterNumber.isEmpty() ? "%" : counterNumber;
        DataPoint record = null;
        // SQLite fills a bare column next to a single MAX() from the row that holds the maximum,
        // so value belongs to the latest matching date_time.
        Cursor cursor = this.database.query("consumption_data", new String[]{"MAX(date_time)", "value"}, "(counter_number LIKE ?) AND (date_time <= ?)", new String[]{searchPattern, ChartUtils.formatDbDateTime(dateTime)}, null, null, null);
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            if (cursor.getString(0) != null)
            {
                record = new DataPoint(cursor.getString(0), "", cursor.getDouble(1), "", 0.0, "", "", 0, 0.0, "", 0L);
            }
        }
        cursor.close();
        return record;
    }

    /**
     * Mirror of findLastBefore: the earliest reading strictly after the time, with its value taken
     * from the same row through MIN(). Exceptions give null.
     */
    public DataPoint findFirstAfter(String counterNumber, long dateTime)
    {
        String searchPattern = counterNumber.isEmpty() ? "%" : counterNumber;
        DataPoint record = null;
        try
        {
            Cursor cursor = this.database.query("consumption_data", new String[]{"MIN(date_time)", "value"}, "(counter_number LIKE ?) AND (date_time > ?)", new String[]{searchPattern, ChartUtils.formatDbDateTime(dateTime)}, null, null, null);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                if (cursor.getString(0) != null)
                {
                    record = new DataPoint(cursor.getString(0), "", cursor.getDouble(1), "", 0.0, "", "", 0, 0.0, "", 0L);
                }
            }
            cursor.close();
        }
        catch (Exception ignored)
        {
        }
        return record;
    }

    /**
     * Latest date among the counter's rows with reserve_2 = -1, formatted as a date, or "---" when
     * there are none.
     */
    public String getLatestPendingDateTime(String counterNumber)
    {
        String searchPattern = counterNumber.isEmpty() ? "%" : counterNumber;
        Cursor cursor = this.database.query("consumption_data", new String[]{"MAX(date_time)"}, "((counter_number LIKE ?) AND (reserve_2='-1'))", new String[]{searchPattern}, null, null, null);
        String result;
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            if (cursor.getString(0) != null)
            {
                result = this.formatStoredDate(cursor.getString(0));
            }
            else
            {
                result = "---";
            }
        }
        else
        {
            result = "---";
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the value of the counter's latest reading formatted by
     * ChartUtils.formatWithPrecision, followed by its unit; "---" only if the cursor is empty.
     */
    public String getLastValueWithUnit(String counterNumber, int baseValue)
    {
        String result = "---";
        String searchPattern = counterNumber.isEmpty() ? "%" : counterNumber;
        // Because of SQLite's bare-column rule, value and unit come from the same row as
        // MAX(date_time).
        Cursor cursor = this.database.query("consumption_data", new String[]{"MAX(date_time)", "value", "unit"}, "(counter_number LIKE ?)", new String[]{searchPattern}, null, null, null);
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            double amount = cursor.getDouble(cursor.getColumnIndex("value"));
            String unit = cursor.getString(cursor.getColumnIndex("unit"));
            // A non-empty unit gets a leading space, for example an amount and "m3" become amount
            // + " m3"; an empty or NULL unit adds nothing.
            if (unit != null)
            {
                if (!unit.isEmpty())
                {
                    unit = " " + unit;
                }
            }
            else
            {
                unit = ChartUtils.emptyString();
            }
            result = ChartUtils.formatWithPrecision(amount, baseValue) + unit;
        }
        cursor.close();
        return result;
    }

    /**
     * True when a row of the counter exists at exactly the given date and time, after they are
     * converted to the stored format the same way as in compareWithNeighbours.
     */
    public boolean existsAt(String dateTimeUser, String timeUser, String counterNumber)
    {
        String searchPattern = counterNumber.isEmpty() ? "%" : counterNumber;
        String dateTimeDb = "---";
        Date parsedDateTime = null;
        if (dateTimeUser.length() > 3 && timeUser.length() > 3)
        {
            try
            {
                parsedDateTime = ChartUtils.localDateTimeParser.parse(dateTimeUser + ' ' + timeUser + ":00");
            }
            catch (ParseException ignored)
            {
            }
        }
        if (parsedDateTime != null)
        {
            dateTimeDb = ChartUtils.dbDateTimeParser.format(parsedDateTime.getTime());
        }
        // LIKE without wildcards acts as an equality test, but one that ignores ASCII letter case.
        Cursor cursor = this.database.query("consumption_data", COLUMNS, "(date_time LIKE ?) AND (counter_number LIKE ?)", new String[]{dateTimeDb, searchPattern}, null, null, null);
        boolean foundRecord = cursor.getCount() > 0;
        cursor.close();
        return foundRecord;
    }

    /**
     * The amount is bound as a string and compared with "=" against the value column, so the match
     * follows SQLite's type conversion rules for that column.
     */
    public boolean existsValue(String amountValue, String counterNumber)
    {
        String searchPattern = counterNumber.isEmpty() ? "%" : counterNumber;
        Cursor cursor = this.database.query("consumption_data", COLUMNS, "(value=?) AND (counter_number LIKE ?)", new String[]{amountValue, searchPattern}, null, null, null);
        boolean foundRecord = cursor.getCount() > 0;
        cursor.close();
        return foundRecord;
    }

    /**
     * True only when the row's image blob is longer than one byte, so the one-byte placeholder
     * from insertRecord counts as no image; negative ids and missing rows give false.
     */
    public boolean hasImage(long rowId)
    {
        if (rowId > -1L)
        {
            Cursor cursor = this.database.rawQuery("SELECT LENGTH(HEX(image))/2 FROM consumption_data WHERE _id = '" + ChartUtils.longToString(rowId) + "'", null);
            boolean foundRecord = false;
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int arraySize = cursor.getInt(0);
                if (arraySize > 1)
                {
                    foundRecord = true;
                }
            }
            cursor.close();
            return foundRecord;
        }
        else
        {
            return false;
        }
    }

    /**
     * Same filter as the first query of countExcludingMarked: marked rows whose integer value ends
     * with the digits of the base value, with 0 on any exception.
     */
    public int countMatchingValue(int valueForSearching)
    {
        int searchValue = ChartUtils.getBaseValue(valueForSearching);
        int result = 0;
        try
        {
            Cursor cursor = this.database.query("consumption_data", COLUMNS, "(CAST(value AS INT) LIKE ?) AND (reserve_2>'0')", new String[]{'%' + ChartUtils.longToString(searchValue)}, null, null, null);
            result = cursor.getCount();
            cursor.close();
        }
        catch (Exception ignored)
        {
        }
        return result;
    }

    /**
     * Counts rows whose remark contains SEPARATOR, whose counter_number matches the given pattern
     * and whose image is at most one byte. The -1 start value remains only if COUNT(*) returns no
     * row.
     */
    public int countRemarkMatches(String line)
    {
        int counter = -1;
        // SEPARATOR is written into the SQL text inside the LIKE pattern, so it must not contain a
        // quote, "%" or "_", which would change the query or act as wildcards.
        Cursor cursor = this.database.rawQuery("SELECT COUNT(*) FROM consumption_data WHERE (remark LIKE '%" + MainActivity.SEPARATOR + "%' AND counter_number LIKE ? AND LENGTH(HEX(image))/2 <= 1)", new String[]{line});
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            counter = cursor.getInt(0);
        }
        cursor.close();
        return counter;
    }

    /**
     * Same filter as countRemarkMatches, but returns lightweight DataPoints in which only the
     * remark and _id are set, with all other fields at empty or zero defaults.
     */
    public List<DataPoint> listRemarkMatches(String counterNumber)
    {
        List<DataPoint> consumptionList = new ArrayList<>();
        Cursor cursor = this.database.rawQuery("SELECT _id, remark FROM consumption_data WHERE (remark LIKE '%" + MainActivity.SEPARATOR + "%' AND counter_number LIKE ? AND LENGTH(HEX(image))/2 <= 1)", new String[]{counterNumber});
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            DataPoint record = new DataPoint("", "", 0.0, "", 0.0, cursor.getString(1), "", 0, 0.0, "", cursor.getLong(0));
            consumptionList.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        return consumptionList;
    }

    /**
     * Moves every row with the exact old counter name to the new name, including settings and
     * tagged rows that use that name.
     */
    public void renameCounter(String oldName, String newName)
    {
        ContentValues values = new ContentValues();
        values.put("counter_number", newName);
        this.database.update("consumption_data", values, "counter_number=?", new String[]{oldName});
    }

    /**
     * Removes a single row by primary key; an unknown id removes nothing.
     */
    public void deleteById(long idToBeDeleted)
    {
        this.database.delete("consumption_data", "_id=" + ChartUtils.longToString(idToBeDeleted), null);
    }

    /**
     * Deletes only the counter's rows whose reserve_2 is -1, matching the name exactly.
     */
    public void deletePendingByCounter(String counterName)
    {
        this.database.delete("consumption_data", "(reserve_2='-1') AND (counter_number=?)", new String[]{counterName});
    }

    /**
     * Removes every row whose reserve_2 is above 0, the same set that listEntries reads.
     */
    public void deleteMarkedReadings()
    {
        this.database.delete("consumption_data", "reserve_2>'0'", null);
    }

    /**
     * Deletes every row whose reserve_2 equals the argument, despite the parameter's name; it does
     * not match on _id.
     */
    public void deleteByReserve2(long rowId)
    {
        this.database.delete("consumption_data", "reserve_2=" + ChartUtils.longToString(rowId), null);
    }

    /**
     * Deletes every row of the counter, whatever its reserve_2 tag.
     */
    public void deleteByCounterNumber(String counterName)
    {
        this.database.delete("consumption_data", "counter_number=?", new String[]{counterName});
    }

    /**
     * Empties the table and then resets its AUTOINCREMENT counter, so the next insert gets _id 1
     * again.
     */
    public void clearAll()
    {
        this.database.delete("consumption_data", null, null);
        // The UPDATE changes nothing unless the table was created with AUTOINCREMENT and already
        // has a row in SQLITE_SEQUENCE.
        this.database.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME='consumption_data'");
    }

    /**
     * Deletes the rows tagged reserve_2 = -5 whose reserve_1 does not start with '1'.
     */
    public void deleteInvalidImages()
    {
        this.database.delete("consumption_data", "(SUBSTR(reserve_1,1,1)!='1') AND (reserve_2='-5')", null);
    }

    /**
     * Overwrites only consumption_24h of the row with that _id and leaves every other column
     * unchanged.
     */
    public void updateConsumption24h(double consumptionValue, long rowId)
    {
        ContentValues values = new ContentValues();
        values.put("consumption_24h", consumptionValue);
        this.database.update("consumption_data", values, "_id=" + ChartUtils.longToString(rowId), null);
    }

    /**
     * Replaces the whole remark of the row with that _id; appendRemark edits only one field
     * instead.
     */
    public void updateRemark(String remark, long rowId)
    {
        ContentValues values = new ContentValues();
        values.put("remark", remark);
        this.database.update("consumption_data", values, "_id=" + ChartUtils.longToString(rowId), null);
    }

    /**
     * Replaces the third separator-delimited field of the remark for rows tagged with this
     * reserve_2, keeping the other fields; with parts a, b, c, d the result is a, b, remark, d.
     * Remarks with three or fewer parts, and missing rows, are left unchanged.
     */
    public void appendRemark(String remark, long reserve2)
    {
        DataPoint record = this.findByReserve2(reserve2);
        if (record != null)
        {
            String substring;
            String extendedSeparator  = MainActivity.SEPARATOR;
            String[] remarkParts;
            String currentRemark = record.getCounterType();
            if (!currentRemark.isEmpty())
            {
                // split uses SEPARATOR as a regular expression and drops trailing empty fields, so
                // such fields are not written back.
                remarkParts = currentRemark.split(extendedSeparator);
                if (remarkParts.length > 3)
                {
                    // replace the third field and keep all others
                    StringBuilder modifiedRemark = new StringBuilder();
                    modifiedRemark.append(remarkParts[0]).append(extendedSeparator);
                    modifiedRemark.append(remarkParts[1]).append(extendedSeparator);
                    modifiedRemark.append(remark);
                    for (int i = 3; i < remarkParts.length; i++)
                    {
                        substring = remarkParts[i];
                        modifiedRemark.append(extendedSeparator).append(substring);
                    }
                    ContentValues remarkValues = new ContentValues();
                    remarkValues.put("remark", modifiedRemark.toString());
                    // Reads from the first matching row but writes to every row sharing that
                    // reserve_2.
                    this.database.update("consumption_data", remarkValues, "reserve_2=" + ChartUtils.longToString(reserve2), null);
                }
            }
        }
    }

    /**
     * Replaces only the first character of remark with the string from ChartUtils.boolToString,
     * and keeps the rest through substr(remark, 2), which starts at the second character because
     * SQLite counts from 1.
     */
    public void updateReserve2Remark(long reserve2, boolean certifiedIntegrity)
    {
        String booleanString = ChartUtils.boolToString(certifiedIntegrity);
        this.database.execSQL("UPDATE consumption_data SET remark = '" + booleanString + "' || substr(remark, 2) WHERE reserve_2=" + ChartUtils.longToString(reserve2));
    }

    /**
     * Stores an integer in consumption_24h for every row sharing this reserve_2.
     */
    public void updateConsumption24hByReserve2(long reserve2, int consumption)
    {
        ContentValues values = new ContentValues();
        values.put("consumption_24h", consumption);
        this.database.update("consumption_data", values, "reserve_2=" + ChartUtils.longToString(reserve2), null);
    }

    /**
     * Matches on reserve_2, not _id.
     */
    public void updateUnit(String unitName, long reserve2)
    {
        ContentValues values = new ContentValues();
        values.put("unit", unitName);
        this.database.update("consumption_data", values, "reserve_2=" + ChartUtils.longToString(reserve2), null);
    }

    /**
     * Changes the unit of all rows whose counter_number equals the name exactly.
     */
    public void updateUnitByCounter(String counterName, String unitName)
    {
        ContentValues values = new ContentValues();
        values.put("unit", unitName);
        this.database.update("consumption_data", values, "counter_number=?", new String[]{counterName});
    }

    /**
     * Writes the record's fields back to every row whose reserve_2 equals the record's flag.
     * value_two, reserve_4, reserve_5 and image are not touched, and _id is not used.
     */
    public void updateByReserve2(DataPoint record)
    {
        ContentValues values = new ContentValues();
        values.put("date_time", record.getDateTime());
        values.put("counter_number", record.getCounterNumber());
        values.put("value", record.getValueTwo());
        values.put("unit", record.getUnit());
        values.put("consumption_24h", record.getValue());
        values.put("remark", record.getCounterType());
        values.put("reserve_1", record.getEncodedValue());
        values.put("reserve_2", record.getFlag());
        values.put("reserve_3", record.getConsumption24h());
        values.put("image_date_time", record.getRemark());
        // The flag is both a written value and the match key, so this cannot move a row to a
        // different reserve_2.
        this.database.update("consumption_data", values, "reserve_2=" + ChartUtils.longToString(record.getFlag()) , null);
    }

    /**
     * Same column mapping as updateByReserve2, but matches the row by the record's _id, so the
     * record's reserve_2 can change here.
     */
    public void updateRecord(DataPoint record)
    {
        ContentValues values = new ContentValues();
        values.put("date_time", record.getDateTime());
        values.put("counter_number", record.getCounterNumber());
        values.put("value", record.getValueTwo());
        values.put("unit", record.getUnit());
        values.put("consumption_24h", record.getValue());
        values.put("remark", record.getCounterType());
        values.put("reserve_1", record.getEncodedValue());
        values.put("reserve_2", record.getFlag());
        values.put("reserve_3", record.getConsumption24h());
        values.put("image_date_time", record.getRemark());
        this.database.update("consumption_data", values, "_id=" + ChartUtils.longToString(record.getRowId()), null);
    }

    /**
     * Overwrites every non-blob column except value_two, reserve_4 and reserve_5 for the row with
     * that id, then reads the row back; null when no row has that id.
     */
    public DataPoint updateRecordById(long rowId, String dateTimeUser, String timeUser, String counterNumber, double amountUser, String unit, double consumption, String remark, String reserve1, int reserve2, double reserve3, String imageDateTime)
    {
        String dateTimeDb = "---";
        Date parsedDateTime = null;
        if (dateTimeUser.length() > 3 && timeUser.length() > 3)
        {
            try
            {
                parsedDateTime = ChartUtils.localDateTimeParser.parse(dateTimeUser + ' ' + timeUser + ":00");
            }
            catch (ParseException ignored)
            {
            }
        }
        if (parsedDateTime != null)
        {
            dateTimeDb = ChartUtils.dbDateTimeParser.format(parsedDateTime.getTime());
        }
        ContentValues values = new ContentValues();
        values.put("date_time", dateTimeDb);
        values.put("counter_number", counterNumber);
        values.put("value", amountUser);
        values.put("unit", unit);
        values.put("consumption_24h", consumption);
        values.put("remark", remark);
        values.put("reserve_1", reserve1);
        values.put("reserve_2", reserve2);
        values.put("reserve_3", reserve3);
        values.put("image_date_time", imageDateTime);
        // The date and time are converted the same way as in compareWithNeighbours, so an
        // unparsable input is stored as "---" rather than rejected.
        this.database.update("consumption_data", values, "_id=" + ChartUtils.longToString(rowId), null);
        // Reading back after the update returns the values as SQLite stored them, after any type
        // conversion by the column.
        Cursor cursor = this.database.query("consumption_data", COLUMNS, "_id=?", new String[]{ChartUtils.longToString(rowId)}, null, null, null, null);
        cursor.moveToFirst();
        DataPoint record = null;
        if (!cursor.isAfterLast())
        {
            record = this.readRecord(cursor);
        }
        cursor.close();
        return record;
    }

    /**
     * Inserts one row with the date and time converted to the stored format, and returns it as
     * read back through readRecord, including its new _id.
     */
    public DataPoint insertRecord(String dateTimeUser, String timeUser, String counterNumber, double amountUser, String unit, double consumption, String remark, String reserve1, int reserve2, double reserve3, String imageDateTime)
    {
        String dateTimeDb = "---";
        Date parsedDateTime = null;
        if (dateTimeUser.length() > 3 && timeUser.length() > 3)
        {
            try
            {
                parsedDateTime = ChartUtils.localDateTimeParser.parse(dateTimeUser + ' ' + timeUser + ":00");
            }
            catch (ParseException ignored)
            {
            }
        }
        if (parsedDateTime != null)
        {
            dateTimeDb = ChartUtils.dbDateTimeParser.format(parsedDateTime.getTime());
        }
        ContentValues values = new ContentValues();
        values.put("date_time", dateTimeDb);
        values.put("counter_number", counterNumber);
        values.put("value", amountUser);
        // value_two, reserve_4 and reserve_5 always start as zero or empty strings for new rows.
        values.put("value_two", 0);
        values.put("unit", unit);
        values.put("consumption_24h", consumption);
        values.put("remark", remark);
        values.put("reserve_1", reserve1);
        values.put("reserve_2", reserve2);
        values.put("reserve_3", reserve3);
        values.put("reserve_4", "");
        values.put("reserve_5", "");
        // The single zero byte is the "no image" placeholder that getImage, hasImage and the
        // remark-match queries recognise by its length of 1.
        values.put("image", new byte[]{0});
        values.put("image_date_time", imageDateTime);
        long rowId = this.database.insert("consumption_data", null, values);
        Cursor cursor = this.database.query("consumption_data", COLUMNS, "_id=" + rowId, null, null, null, null);
        cursor.moveToFirst();
        DataPoint record = this.readRecord(cursor);
        cursor.close();
        return record;
    }

    /**
     * Returns the _id of a row tagged reserve_2 = -1 on the given date at exactly midnight, or -1
     * when there is none; readings at other times on that day don't match.
     */
    public long findIdByDateTime(String dateTimeUser, String counterNumber)
    {
        String searchPattern = counterNumber.isEmpty() ? "%" : counterNumber;
        String dateTimeDb = "---";
        Date parsedDateTime = null;
        if (dateTimeUser.length() > 3)
        {
            try
            {
                // Only a date is given, so the time is fixed at 00:00:00 before converting to the
                // stored format.
                parsedDateTime = ChartUtils.localDateTimeParser.parse(dateTimeUser + " 00:00:00");
            }
            catch (ParseException ignored)
            {
            }
        }
        if (parsedDateTime != null)
        {
            dateTimeDb = ChartUtils.dbDateTimeParser.format(parsedDateTime.getTime());
        }
        // If the date doesn't parse, the search uses "---" and normally finds nothing.
        Cursor cursor = this.database.query("consumption_data", COLUMNS, "(date_time LIKE ?) AND (counter_number LIKE ?) AND (reserve_2='-1')", new String[]{dateTimeDb, searchPattern}, null, null, null);
        long result = -1L;
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            result = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return result;
    }

    /**
     * Does nothing for a null array or a negative id, so a row can't be cleared to NULL through
     * this method.
     */
    public void updateImage(byte[] imageByteArray, String imageDateTime, long rowId)
    {
        if (imageByteArray != null && rowId > -1L)
        {
            ContentValues values = new ContentValues();
            values.put("image", imageByteArray);
            values.put("image_date_time", imageDateTime);
            this.database.update("consumption_data", values, "_id=" + ChartUtils.longToString(rowId), null);
        }
    }

    /**
     * Inserts the record as a new row with a new _id, using the same field mapping as updateRecord
     * plus reserve_4 and reserve_5; a null record is ignored.
     */
    public void insertCopy(DataPoint record)
    {
        if (record != null)
        {
            ContentValues values = new ContentValues();
            values.put("date_time", record.getDateTime());
            values.put("counter_number", record.getCounterNumber());
            values.put("value", record.getValueTwo());
            values.put("value_two", 0);
            values.put("unit", record.getUnit());
            values.put("consumption_24h", record.getValue());
            values.put("remark", record.getCounterType());
            values.put("reserve_1", record.getEncodedValue());
            values.put("reserve_2", record.getFlag());
            values.put("reserve_3", record.getConsumption24h());
            values.put("reserve_4", record.getReserve2());
            values.put("reserve_5", record.getReserve4());
            // Images are not copied: the new row gets the one-byte placeholder whatever the source
            // row held.
            values.put("image", new byte[]{0});
            values.put("image_date_time", record.getRemark());
            this.database.insert("consumption_data", null, values);
        }
    }

    public void updateReserve1(String counterNumber, String newMarker)
    {
        // keeps the part of reserve_1 before the first separator and appends the new marker
        String replaceExpression = "substr(reserve_1,0,instr(reserve_1,'" + MainActivity.SEPARATOR + "')) || '" + MainActivity.SEPARATOR + "' || ?";
        // SQLite's substr with start 0 returns one character fewer than its length, so for "abc",
        // SEPARATOR, "old" with the separator at position 4 it keeps "abc". Without a separator,
        // instr gives 0, nothing is kept and the result is SEPARATOR followed by the new marker.
        this.database.execSQL("UPDATE consumption_data SET reserve_1=" + replaceExpression + " WHERE counter_number=?", new Object[]{newMarker, counterNumber});
    }

    /**
     * Turns a stored date_time into a date string by parsing with dbDateTimeParser and formatting
     * with dateFormat. Inputs of three characters or fewer, such as "---", are returned unchanged,
     * and longer ones that fail to parse become "---".
     */
    public String formatStoredDate(String rawDateTime)
    {
        if (rawDateTime.length() > 3)
        {
            Date parsedDate = null;
            try
            {
                parsedDate = ChartUtils.dbDateTimeParser.parse(rawDateTime);
            }
            catch (ParseException ignored)
            {
            }
            if (parsedDate != null)
            {
                rawDateTime = ChartUtils.dateFormat.format(parsedDate.getTime());
            }
            else
            {
                rawDateTime = "---";
            }
        }
        return rawDateTime;
    }

    /**
     * The time-of-day part, produced by timeFormat.
     */
    public String formatStoredTime(String rawDateTime)
    {
        // Follows the same rules as formatStoredDate: short inputs pass through unchanged, and
        // unparsable longer ones become "---".
        if (rawDateTime.length() > 3)
        {
            Date parsedDate = null;
            try
            {
                parsedDate = ChartUtils.dbDateTimeParser.parse(rawDateTime);
            }
            catch (ParseException ignored)
            {
            }
            if (parsedDate != null)
            {
                rawDateTime = ChartUtils.timeFormat.format(parsedDate.getTime());
            }
            else
            {
                rawDateTime = "---";
            }
        }
        return rawDateTime;
    }
}
