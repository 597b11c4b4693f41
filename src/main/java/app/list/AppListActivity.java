package app.list;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SearchView;

import app.vpn.VpnPrefs;

import com.pritelor.TpSmartSocial.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists launchable apps with one checkbox each. Checked state is loaded from and saved to
 * VpnPrefs, and the search box narrows the visible rows.
 */
public class AppListActivity extends ListActivity implements CompoundButton.OnCheckedChangeListener, SearchView.OnQueryTextListener {

    private PackageManager packageManager = null;
    public List<AppItem> items = null; //unfiltered app items list
    public List<AppItem> filteredItems = null; //view app items list
    private AppAdapter adapter = null;
    private VpnPrefs vpnPrefs;
    private CheckBox selectAllCheckBox;
    private SearchView searchView;

    /**
     * Each app gets one AppItem, held both in filteredItems, which the adapter shows and rewrites
     * on search, and in items, the full list that filter() reads from, so a check survives a search.
     */
    private void loadAppItems(List<ApplicationInfo> appList) {
        filteredItems = new ArrayList<AppItem>();
        this.items = new ArrayList<AppItem>();
        // A null set is treated as no apps selected.
        Set<String> selectedApps = vpnPrefs.getSelectedApps();

        for (ApplicationInfo appInfo : appList) {
            try {
                Intent intent = packageManager.getLaunchIntentForPackage(appInfo.packageName);
                if (intent == null) { //skip apps without a launcher entry
                    continue;
                }

                // read selected apps from prefstore
                if (selectedApps != null && selectedApps.contains(appInfo.packageName)) {
                    filteredItems.add(new AppItem(appInfo, true));

                } else {
                    filteredItems.add(new AppItem(appInfo, false));
                }
                this.items.add(filteredItems.get(filteredItems.size() - 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // checks actual filtered list of application view
    private void setAllChecked(boolean checked) {
        if (checked) {
            for (AppItem item : filteredItems) {
                item.setChecked(true);
                vpnPrefs.setSelectedApp(item.getInfo().packageName, true);
            }

        } else {
            for (AppItem item : filteredItems) {
                item.setChecked(false);
                vpnPrefs.setSelectedApp(item.getInfo().packageName, false);
            }
        }
        this.adapter.notifyDataSetChanged();
    }

    //inner class to handle async tasks and show progressbar while app loading
    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog = null;

        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(AppListActivity.this, null, "Loading application info...");
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread. The adapter is built here but attached to the list only in
         * onPostExecute on the UI thread.
         */
        protected Void doInBackground(Void... params) {
            List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            //get apps package names and states whether it is selected or not
            loadAppItems(applications);

            //prepare adapter and give the filtered data to be viewed
            adapter = new AppAdapter(AppListActivity.this, R.layout.snippet_list_row, filteredItems, vpnPrefs);
            return null;
        }

        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(Void result) {
            //send data to list adapter to be viewd
            setListAdapter(adapter);

            // Enabled only once the adapter exists, because setAllChecked calls
            // adapter.notifyDataSetChanged().
            selectAllCheckBox.setEnabled(true);

            progressDialog.dismiss();
            super.onPostExecute(result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_apps);

        vpnPrefs = new VpnPrefs(this);
        packageManager = getPackageManager();
        selectAllCheckBox = (CheckBox) findViewById(R.id.selectAllcheckBox);
        searchView = (SearchView) findViewById(R.id.search_view);

        // search bar  expaded by default
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(false);
        searchView.setOnQueryTextListener(this);

        selectAllCheckBox.setOnCheckedChangeListener(this);
        selectAllCheckBox.setEnabled(false); //disabled until the app list is loaded

        new LoadAppsTask().execute();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.setAllChecked(isChecked);
    }


    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.filter(newText, items);
        return false;

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
     
        return false;
    }

}
