/*
 * Holds the app's preferences and view state in one mutable object: plain fields with getters and
 * setters, and no logic beyond the constructor, which fills in every default. Per-consumable
 * settings sit in three-slot arrays that share a row index 0..2. The trend grid is three columns
 * by two rows, day labels take seven slots and slot visibility ten. Each indexed accessor reads or
 * writes the array element directly, so an index outside those sizes throws
 * ArrayIndexOutOfBoundsException. Several accessors are named differently from the field behind
 * them, so trace a value by the field an accessor touches, not by its name.
 */
package cool.ms.consumptionmanagerpro;

import android.graphics.drawable.ColorDrawable;

import java.util.List;

/**
 * The constructor is package-private, so instances can only be made from within this package. Most
 * accessors are package-private too; only the first block, from isNotesShown through setPdfFormat,
 * is public.
 */
public class AppSettings {
    /**
     * Backs getBackupFolder and setBackupFolder.
     */
    private String unitLabel;
    /**
     * Backs getImageFolder and setImageFolder, and starts as an empty string.
     */
    private String summary;
    /**
     * Set to -1 here rather than in the constructor, so getLastTime returns -1 until setLastTime
     * has been called.
     */
    private long lastTime = -1L;
    /**
     * The arrays are final, so their lengths stay fixed at 10, 3, 3, 3, 3 and 7. Only their
     * elements change, through the indexed setters.
     */
    private final boolean[] slotVisible = new boolean[10];
    /**
     * Row r of standardConsumableName, shownConsumableName, customConsumableName and
     * consumableSymbol all describe the same consumable. The class keeps them side by side and
     * derives none of them from another.
     */
    private final boolean[] standardConsumableName = new boolean[3];
    private final String[] shownConsumableName = new String[3];
    private final String[] customConsumableName = new String[3];
    private final int[] consumableSymbol = new int[3];
    private final String[] dayLabel = new String[7];
    /**
     * Read and written by the trend-record-offset accessors as grid[column][row].
     */
    private final int[][] grid;
    private boolean hasSelection;
    private int columns;
    /**
     * Starts null. setItems stores the caller's list reference and getItems returns that same
     * list, so a change made through either side is seen by both.
     */
    private List<ConsumptionStats> items;
    /**
     * Backs getColorSetNumber and setColorSetNumber, and starts at 0.
     */
    private int index;
    private String lastLocalBackup;
    /**
     * Backs getLastDriveBackup and setLastDriveBackup.
     */
    private String secondaryText;
    private String tertiaryText;
    private String pdfTitle;
    /**
     * Backs getReminderFrequency and setReminderFrequency, and starts at 0.
     */
    private int offset;
    /**
     * Backs getReminderTime and setReminderTime as text. Nothing here parses it or checks its
     * format.
     */
    private String timeText;
    /**
     * Backs getReminderDay and setReminderDay, and starts at 1.
     */
    private int step;
    private boolean animated;
    private boolean autofillHighest;
    private boolean keypadUsed;
    private boolean locked;
    private int selectedIndex;
    private boolean showDayTip;
    private boolean secondKeypadUsed;
    private boolean vibrate;
    private boolean active;
    private boolean optionsTipEnabled;
    private boolean notifyEnabled;
    private int position;
    private boolean sorted;
    private boolean enabled;
    private boolean highlighted;
    private boolean showDivider;
    private boolean confirmed;
    private int scrollPosition;
    private boolean loading;
    private boolean selectable;
    private boolean expanded;
    private boolean compact;
    private boolean optionsTipSeen;
    private boolean wrap;
    private int columnWidth;
    private int spacing;
    /**
     * Backs getRecordListStyle and setRecordListStyle, and starts at 2.
     */
    private int rows;
    private int depth;
    private int backgroundColor;
    /**
     * Kept apart from backgroundColor: setting one leaves the other unchanged, and this one starts
     * null.
     */
    private ColorDrawable background;
    private int focusIndex;
    private int statusBarTint;
    private int navigationBarTint;
    private int midIndex;
    private int firstIndex;
    private int lastIndex;
    private int prevIndex;
    private int nextIndex;
    private int hoverIndex;
    private int dragIndex;
    private int dropIndex;
    private int minRows;
    /**
     * Backs getLayoutDesign and setLayoutDesign, and starts at 2.
     */
    private int maxRows;
    private int scrollX;
    private int pdfFormat;
    private boolean displaySizeMode;
    private int pdfBackground;
    private boolean pdfCounterDetails;
    private int pdfDocumentCount;
    private boolean dirty;
    private boolean notesShown;
    // Backup keys without another field; written by ChartUtils.buildSettingsBackup.
    private int backgroundStyle;
    private int backupLocation;
    private int showMessage;
    private int showCounterDashboard;
    private int showAppRating;
    private int showNewButtonStyle;
    private int numberOfChangesForReminder;
    private int puzzleProgress;
    /**
     * With no setters in this class, these fields keep their declared values. The show flags stay
     * true, the last two flags stay false, and the ints above stay 0.
     */
    private boolean showWelcome = true;
    private boolean showTip = true;
    private boolean showNoteQuickCounterSelection = true;
    private boolean showNoteCounterDashboard = true;
    private boolean showWarningBeforeExit = true;
    private boolean showCounterImageInformation = true;
    private boolean showTrends = true;
    private boolean showAnimation = true;
    private boolean showLastDataBackup = true;
    private boolean resetDiagramSettings;
    private boolean lockDiagramType;

    /**
     * unitLabel is never set here, so it stays null, unlike the other strings, which start as "".
     */
    AppSettings()
    {
        // Assigned before the loop because the loop writes grid[i][0] and grid[i][1]. As a final
        // field it must be assigned in the constructor.
        grid = new int[3][2]; //column, row
        hasSelection = false;
        columns = 0;
        // The bound 3 matches the four consumable arrays and the first dimension of grid, so one
        // pass sets every consumable row.
        for (int i=0; i<3; i++)
        {
            standardConsumableName[i] = true; // default: each consumable takes its standard name
            shownConsumableName[i] = "---";
            customConsumableName[i] = "---";
            // Each row's symbol defaults to its own index: row 0 gets 0 and row 2 gets 2.
            consumableSymbol[i] = i;
            // Every column starts with 3 in row 0 and 10 in row 1. For example,
            // getTrendRecordOffset(2, 1) returns 10 until it is set.
            grid[i][0]=3;
            grid[i][1]=10;
        }
        items = null;
        for (int i=0; i<7; i++)
        {
            dayLabel[i] = "---";
        }
        index = 0;
        lastLocalBackup = "";
        secondaryText = "";
        tertiaryText = "";
        pdfTitle = "";
        summary = "";
        offset = 0;
        timeText = "00:00";
        step = 1;
        animated = true;
        autofillHighest = true;
        keypadUsed = false;
        locked = false;
        selectedIndex = 0;
        showDayTip = true;
        secondKeypadUsed = false;
        vibrate = true;
        active = false;
        optionsTipEnabled = true;
        notifyEnabled = true;
        position = 0;
        sorted = true;
        enabled = true;
        highlighted = false;
        showDivider = true;
        confirmed = false;
        scrollPosition = 0;
        loading = false;
        selectable = false;
        expanded = false;
        compact = false;
        optionsTipSeen = true;
        wrap = true;
        columnWidth = 0;
        spacing = 3;
        rows = 2;
        depth = 1;
        // Stored and returned unchanged as an int. The constructor does not build the background
        // drawable from it.
        backgroundColor = 4230999;
        // Bounded by slotVisible.length, so all ten slots start visible.
        for (int i=0; i< slotVisible.length; i++){
            slotVisible[i] = true;
        }
        background = null;

        // These eleven ints, from focusIndex through dropIndex in the order set here, all start at
        // -1, which is below any 0-based position. Each setter stores its value without checking
        // it.
        focusIndex = -1;
        statusBarTint = -1;
        navigationBarTint = -1;
        midIndex = -1;
        firstIndex = -1;
        lastIndex = -1;
        prevIndex = -1;
        nextIndex = -1;
        hoverIndex = -1;
        dragIndex = -1;
        dropIndex = -1;

        // minRows starts at 1 and maxRows, read through getLayoutDesign, starts at 2. Neither
        // setter compares the two.
        minRows = 1;
        maxRows = 2;
        scrollX = 0;
        pdfFormat = 0;
        // displaySizeMode and pdfCounterDetails start true, while pdfFormat, pdfBackground and
        // pdfDocumentCount start at 0.
        displaySizeMode = true;
        pdfBackground = 0;
        pdfCounterDetails = true;

        pdfDocumentCount = 0;
        dirty = false;
        notesShown = true;
    }

    public boolean isNotesShown() {
        return notesShown;
    }

    public void setNotesShown(boolean notesShown) {
        this.notesShown = notesShown;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public int getPdfDocumentCount() {
        return pdfDocumentCount;
    }

    public void setPdfDocumentCount(int pdfDocumentCount) {
        this.pdfDocumentCount = pdfDocumentCount;
    }

    public boolean isPdfCounterDetails() {
        return pdfCounterDetails;
    }

    public void setPdfCounterDetails(boolean pdfCounterDetails) {
        this.pdfCounterDetails = pdfCounterDetails;
    }

    public int getPdfBackground() {
        return pdfBackground;
    }

    public void setPdfBackground(int pdfBackground) {
        this.pdfBackground = pdfBackground;
    }

    public boolean isDisplaySizeMode() {
        return displaySizeMode;
    }

    public void setDisplaySizeMode(boolean displaySizeMode) {
        this.displaySizeMode = displaySizeMode;
    }

    public int getPdfFormat() {
        return pdfFormat;
    }

    public void setPdfFormat(int pdfFormat) {
        this.pdfFormat = pdfFormat;
    }

    String getPdfTitle(){
        return pdfTitle;
    }
    /**
     * Stores whatever string it is given, null included, in place of the initial empty title.
     */
    void setPdfTitle(String newTitle){
        pdfTitle=newTitle;
    }

    String getTertiaryText() {
        return tertiaryText;
    }

    void setTertiaryText(String tertiaryText) {
        this.tertiaryText = tertiaryText;
    }

    String getLastDriveBackup() {
        return secondaryText;
    }

    void setLastDriveBackup(final String secondaryText) {
        this.secondaryText = secondaryText;
    }

    String getImageFolder() {
        return summary;
    }

    void setImageFolder(final String summary) {
        this.summary = summary;
    }

    void setBackupFolder(final String unitLabel) {
        this.unitLabel = unitLabel;
    }

    String getLastLocalBackup() {
        return lastLocalBackup;
    }

    void setLastLocalBackup(final String lastLocalBackup) {
        this.lastLocalBackup = lastLocalBackup;
    }

    ColorDrawable getBackground() {
        return background;
    }

    void setBackground(final ColorDrawable background) {
        this.background = background;
    }

    int getBackgroundColor() {
        return backgroundColor;
    }

    void setBackgroundColor(final int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    boolean isAutofillHighest() {
        return autofillHighest;
    }

    void setAutofillHighest(final boolean autofillHighest) {
        this.autofillHighest = autofillHighest;
    }

    boolean isOptionsTipEnabled() {
        return optionsTipEnabled;
    }

    void setOptionsTipEnabled(final boolean optionsTipEnabled) { this.optionsTipEnabled = optionsTipEnabled; }

    boolean isShowDivider() {
        return showDivider;
    }

    void setShowDivider(final boolean showDivider) {
        this.showDivider = showDivider;
    }

    boolean isOptionsTipSeen() {
        return optionsTipSeen;
    }

    void setOptionsTipSeen(boolean optionsTipSeen) { this.optionsTipSeen = optionsTipSeen; }

    boolean isShowDayTip() {
        return showDayTip;
    }

    void setShowDayTip(boolean showDayTip) {
        this.showDayTip = showDayTip;
    }

    boolean isVibrate() {
        return vibrate;
    }

    void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    boolean isAnimated() {
        return animated;
    }

    void setAnimated(boolean animated) {
        this.animated = animated;
    }

    boolean isWrap() {
        return wrap;
    }

    void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    boolean isSorted() {
        return sorted;
    }

    void setSorted(boolean sorted) {
        this.sorted = sorted;
    }

    boolean isSelectable() { return selectable; }

    void setSelectable(boolean selectable) { this.selectable = selectable; }

    int getPosition(){ return position; }

    void setPosition(int position) { this.position = position; }

    long getLastTime(){ return lastTime; }

    void setLastTime(long newTime){ lastTime = newTime; }

    boolean isEnabled() { return enabled; }

    void setEnabled(boolean enabled) { this.enabled = enabled; }

    String getReminderTime(){ return timeText; }

    void setReminderTime(String text) { this.timeText = text; }

    String getBackupFolder(){ return unitLabel; }

    void setLoading(boolean value) { this.loading = value; }

    boolean isLoading() { return loading; }

    int getColorSetNumber(){ return index; }

    void setColorSetNumber(int value) { this.index = value; }

    int getReminderDay(){ return step; }

    void setReminderDay(final int newStep) { this.step = newStep; }

    int getReminderFrequency() { return offset; }

    void setReminderFrequency(final int offset) { this.offset = offset; }

    int getDepth() { return depth; }

    void setDepth(final int depth) { this.depth = depth; }

    void setColumns(final int columns) {
        this.columns = columns;
    }

    int getColumnWidth() { return columnWidth; }

    void setColumnWidth(final int value) { this.columnWidth = value; }

    /**
     * row must be 0..2. A call with row 3 throws ArrayIndexOutOfBoundsException.
     */
    String getShownConsumableName(final int row){ return shownConsumableName[row]; }

    void setShownConsumableName(final int row, final String title) { this.shownConsumableName[row] = title; }

    String getCustomConsumableName(final int row){ return customConsumableName[row]; }

    void setCustomConsumableName(final int row, final String value) { this.customConsumableName[row] = value; }

    /**
     * Every row starts true. Changing the flag leaves that row's shown and custom names as they
     * were.
     */
    boolean isStandardConsumableName(final int row){ return standardConsumableName[row]; }

    void setStandardConsumableName(final int row, final boolean status) { this.standardConsumableName[row] = status; }

    int getMinRows(){ return minRows; }

    void setMinRows(final int value) { this.minRows = value; }

    int getLayoutDesign(){ return maxRows; }

    void setLayoutDesign(final int value) { this.maxRows = value; }

    int getConsumableSymbolNumber(final int row){ return consumableSymbol[row]; }

    void setConsumableSymbolNumber(final int row, final int value) { this.consumableSymbol[row] = value; }

    /**
     * column is the first index (0..2) and row the second (0..1). Swapped arguments such as (1, 2)
     * throw, because row 2 does not exist.
     */
    int getTrendRecordOffset(final int column, final int row){ return grid[column][row]; }

    void setTrendRecordOffset(final int column, final int row, final int value) { this.grid[column][row] = value; }

    /**
     * day must be 0..6, and each label starts as "---".
     */
    String getDayLabel(final int day){ return dayLabel[day]; }

    void setDayLabel(final int day, final String value) { this.dayLabel[day] = value; }

    int getFocusIndex(){ return focusIndex; }

    void setFocusIndex(final int value) { this.focusIndex = value; }

    /**
     * index must be 0..9.
     */
    void setSlotVisible(final int index, final boolean visible) { this.slotVisible[index] = visible; }

    boolean getSlotVisible(final int index){ return slotVisible[index]; }

    List<ConsumptionStats> getItems(){ return items; }

    void setItems( List<ConsumptionStats> newItems) {
        items=newItems;
    }

    int getSelectedIndex(){ return selectedIndex; }

    void setSelectedIndex(int newIndex){ selectedIndex = newIndex; }

    boolean isConfirmed(){ return confirmed; }

    void setConfirmed(boolean value){ confirmed = value; }

    boolean isHasSelection(){ return hasSelection; }

    void setHasSelection(boolean value){ hasSelection = value; }

    boolean isKeypadUsed(){ return keypadUsed; }

    void setKeypadUsed(boolean value){ keypadUsed = value; }

    boolean isLocked() { return locked; }

    void setLocked(boolean value) { this.locked = value; }

    boolean isNotifyEnabled(){ return notifyEnabled; }

    void setNotifyEnabled( final boolean value) { this.notifyEnabled = value; }

    boolean isSecondKeypadUsed() { return secondKeypadUsed; }

    void setSecondKeypadUsed( final boolean value) { this.secondKeypadUsed = value; }

    boolean isActive(){ return active; }

    void setActive( final boolean value) { this.active = value; }

    boolean isExpanded(){ return expanded; }

    void setExpanded( final boolean value) { this.expanded = value; }

    boolean isHighlighted(){ return highlighted; }

    void setHighlighted( final boolean value) { this.highlighted = value; }

    boolean isCompact(){ return compact; }

    void setCompact( final boolean value) { this.compact = value; }

    int getSpacing(){ return spacing; }

    void setSpacing( final int value) { this.spacing = value; }

    int getRecordListStyle(){ return rows; }

    void setRecordListStyle( final int value) { this.rows = value; }

    int getStatusBarTint(){ return statusBarTint; }

    void setStatusBarTint( final int value) { this.statusBarTint = value; }

    int getNavigationBarTint(){ return navigationBarTint; }

    void setNavigationBarTint( final int value) { this.navigationBarTint = value; }

    int getMidIndex(){ return midIndex; }

    void setMidIndex( final int value) { this.midIndex = value; }

    int getFirstIndex(){ return firstIndex; }

    void setFirstIndex( final int value) { this.firstIndex = value; }

    int getLastIndex(){ return lastIndex; }

    void setLastIndex( final int value) { this.lastIndex = value; }

    int getPrevIndex(){ return prevIndex; }

    void setPrevIndex( final int value) { this.prevIndex = value; }

    int getNextIndex(){ return nextIndex; }

    void setNextIndex( final int value) { this.nextIndex = value; }

    int getHoverIndex(){ return hoverIndex; }

    void setHoverIndex( final int value) { this.hoverIndex = value; }

    int getDragIndex(){ return dragIndex; }

    void setDragIndex( final int value) { this.dragIndex = value; }

    int getDropIndex(){ return dropIndex; }

    void setDropIndex( final int value) { this.dropIndex = value; }

    int getScrollPosition(){ return scrollPosition; }

    void setScrollPosition( final int value) { this.scrollPosition = value; }

    int getScrollX() {
        return scrollX;
    }

    void setScrollX(int scrollX) {
        this.scrollX = scrollX;
    }

    int getBackgroundStyle(){ return backgroundStyle; }

    int getBackupLocation(){ return backupLocation; }

    int getShowMessage(){ return showMessage; }

    int getShowCounterDashboard(){ return showCounterDashboard; }

    int getShowAppRating(){ return showAppRating; }

    int getShowNewButtonStyle(){ return showNewButtonStyle; }

    int getNumberOfChangesForReminder(){ return numberOfChangesForReminder; }

    int getPuzzleProgress(){ return puzzleProgress; }

    boolean isShowWelcome(){ return showWelcome; }

    boolean isShowTip(){ return showTip; }

    boolean isShowNoteQuickCounterSelection(){ return showNoteQuickCounterSelection; }

    boolean isShowNoteCounterDashboard(){ return showNoteCounterDashboard; }

    boolean isShowWarningBeforeExit(){ return showWarningBeforeExit; }

    boolean isShowCounterImageInformation(){ return showCounterImageInformation; }

    boolean isShowTrends(){ return showTrends; }

    boolean isShowAnimation(){ return showAnimation; }

    boolean isShowLastDataBackup(){ return showLastDataBackup; }

    boolean isResetDiagramSettings(){ return resetDiagramSettings; }

    boolean isLockDiagramType(){ return lockDiagramType; }

    // Read by ConsumptionChartView.drawPeriodLabel (year line position). Nothing sets it, so it is always false.
    private boolean baseValue;

    boolean hasBaseValue(){ return baseValue; }
}
