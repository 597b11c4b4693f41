/*
 * Pairs an installed app's ApplicationInfo, fixed when the item is built, with a checked flag that
 * can be changed later.
 */
package app.list;

import android.content.pm.ApplicationInfo;

public class AppItem {
    private boolean checked = false;
    private ApplicationInfo info;

    public AppItem(ApplicationInfo info, boolean checked) {
        this.info = info;
        this.checked = checked;
    }

    public ApplicationInfo getInfo() {
        return this.info;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return this.checked;
    }
}
