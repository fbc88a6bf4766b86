package storage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

/**
 * Name, size and last-modified time of a picked document, as its content provider reports them.
 */
public class ImageMetadata {
    private final boolean available;
    private final String name;
    private final long size;
    private final long timestamp;

    private ImageMetadata(boolean available, String name, long size, long timestamp) {
        this.available = available;
        this.name = name;
        this.size = size;
        this.timestamp = timestamp;
    }

    /**
     * Queries the provider of uri. Returns null when the uri cannot be queried (for example after
     * its permission was revoked). A provider column that is missing leaves "" or 0.
     */
    public static ImageMetadata fromUri(Context context, Uri uri) {
        if (context == null || uri == null) return null;
        String name = "";
        long size = 0L;
        long timestamp = 0L;
        boolean available = false;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                available = true;
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index > -1 && !cursor.isNull(index)) name = cursor.getString(index);
                index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (index > -1 && !cursor.isNull(index)) size = cursor.getLong(index);
                index = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                if (index > -1 && !cursor.isNull(index)) timestamp = cursor.getLong(index);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
        return new ImageMetadata(available, name, size, timestamp);
    }

    /**
     * True when the provider answered with a row for the document.
     */
    public boolean isAvailable() {
        return available;
    }

    public String getName() {
        return name;
    }

    /**
     * Size in bytes, 0 if unknown.
     */
    public long getSize() {
        return size;
    }

    /**
     * Last-modified time in epoch milliseconds, 0 if unknown.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
