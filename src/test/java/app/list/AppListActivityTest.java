/*
 * Checks the app-selection screen under Robolectric. setUp registers three packages with the
 * shadow package manager, two of them launchable, and saves one as already chosen in VpnPrefs
 * before starting AppListActivity. Each test reads the rows through the list adapter or
 * filteredItems. It then checks that checkbox clicks, the search field and the select-all box
 * change both the rows and the saved selection. setUp waits until the adapter exists, so no test
 * starts before the list is filled.
 */
package app.list;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.SearchView;

import app.TestHost;
import app.vpn.VpnPrefs;

import com.pritelor.TpSmartSocial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {

    private AppListActivity activity;

    /**
     * Registers the package with the shadow package manager. Only when launchable is it also given
     * a launcher activity, matched by an ACTION_MAIN intent with CATEGORY_LAUNCHER limited to that
     * package. The tests expect only packages given this activity to be listed.
     */
    private static void install(String packageName, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        if (launchable) {
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = packageName;
            resolve.activityInfo.name = packageName + ".Main";
            resolve.activityInfo.applicationInfo = info.applicationInfo;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), resolve);
        }
    }

    /**
     * Returns package names in adapter order, so callers can use indexOf to find a row's position.
     */
    private List<String> shownPackages() {
        ListAdapter adapter = activity.getListAdapter();
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            packages.add(((AppItem) adapter.getItem(i)).getInfo().packageName);
        }
        return packages;
    }

    @Before
    public void setUp() {
        install("com.example.maps", "Maps", true);
        install("com.example.chat", "Chat", true);
        install("com.example.library", "Library", false);
        // Saves chat as chosen before the activity starts, so the first test can see a saved check
        // carried into the rows.
        new VpnPrefs(RuntimeEnvironment.getApplication()).setSelectedApp("com.example.chat", true);
        activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        TestHost.waitFor(() -> activity.getListAdapter() != null);
    }

    @Test
    public void listsLaunchableAppsWithTheirSavedChecks() {
        List<String> packages = shownPackages();
        assertTrue(packages.contains("com.example.maps"));
        assertFalse(packages.contains("com.example.library"));
        // Exactly the chat row is checked; every other row, maps included, is unchecked.
        for (AppItem item : activity.filteredItems) {
            assertEquals(item.getInfo().packageName.equals("com.example.chat"), item.isChecked());
        }
    }

    @Test
    public void togglingARowCheckboxSavesIt() {
        // Clicks the real checkbox view the adapter builds for the maps row, so the saved
        // selection grows to chat and maps. After filtering with "MAP", the single remaining row
        // must show the saved check. A second click on the same box removes maps again, leaving
        // only chat.
        int maps = shownPackages().indexOf("com.example.maps");
        CheckBox box = activity.getListAdapter().getView(maps, null, activity.getListView()).findViewById(R.id.check_box);
        box.performClick();
        assertTrue(new VpnPrefs(activity).getSelectedApps().contains("com.example.maps"));
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("MAP", false);
        assertTrue(((AppItem) activity.getListAdapter().getItem(0)).isChecked());
        box.performClick();
        assertEquals(1, new VpnPrefs(activity).getSelectedApps().size());
    }

    @Test
    public void searchTextNarrowsTheRowsAndEmptyTextRestoresThem() {
        // "MAP" matches the maps row despite the case difference, so the search ignores case;
        // emptying the query must bring back the original row count.
        int all = shownPackages().size();
        SearchView search = activity.findViewById(R.id.search_view);
        search.setQuery("MAP", false);
        assertEquals(1, shownPackages().size());
        assertEquals("com.example.maps", shownPackages().get(0));
        search.setQuery("", false);
        assertEquals(all, shownPackages().size());
    }

    @Test
    public void selectAllChecksAndSavesEveryShownRow() {
        ((CheckBox) activity.findViewById(R.id.selectAllcheckBox)).performClick();
        // Select-all checks every row in filteredItems and saves one entry per row, so the stored
        // set size equals the row count.
        for (AppItem item : activity.filteredItems) {
            assertTrue(item.isChecked());
        }
        assertEquals(activity.filteredItems.size(), new VpnPrefs(activity).getSelectedApps().size());
    }
}
