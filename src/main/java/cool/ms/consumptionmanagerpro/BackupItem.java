/*
 * Holds one backup entry: a display name, a timestamp, a path and an enabled flag, with setters
 * for everything except the flag.
 */
package cool.ms.consumptionmanagerpro;

public class BackupItem {

    private String name;
    private long timestamp;
    private String path;
    private final boolean enabled;

    /**
     * The datetime argument becomes the name; enabled is set only here, since it is final and has
     * no setter.
     */
    BackupItem(long timestamp, String datetime, String path, boolean status) {
        this.timestamp = timestamp;
        this.name = datetime;
        this.path = path;
        this.enabled = status;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPath() {
        return path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
