package data.model;

/**
 * One row of the app-lock list: an app with its lock state, or a group header (groupId).
 */
public class AppItem {
    public static final int TYPE_APP = 0;
    public static final int TYPE_HEADER = 1;

    public String packageName;
    public String label;
    public boolean locked;
    public int type;
    public int groupId;

    public AppItem(String packageName, String label, boolean locked, int type, int groupId) {
        this.packageName = packageName;
        this.label = label;
        this.locked = locked;
        this.type = type;
        this.groupId = groupId;
    }

    public boolean isApp() {
        return this.type == TYPE_APP;
    }
}
