/*
 * Shows each app as a list row with its label, package name, icon and a check box, and sends each
 * check change to both the row's AppItem and VpnPrefs under the app's package name. The rows come
 * from the list passed to the constructor. filter() clears and refills that list from a separate
 * full list, then asks the view to redraw. getCount() and getItem() read the same list directly.
 */
package app.list;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.vpn.VpnPrefs;

import com.pritelor.TpSmartSocial.R;

import java.util.List;
import java.util.Locale;

public class AppAdapter extends ArrayAdapter<AppItem> {

    private List<AppItem> items = null;
    private Context context;
    private PackageManager packageManager;
    private VpnPrefs vpnPrefs;

    public AppAdapter(Context context, int resource, List<AppItem> items, VpnPrefs vpnPrefs) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
        this.vpnPrefs = vpnPrefs;
        this.packageManager = context.getPackageManager();
    }

    /**
     * Clears and refills the shown list in place, so appsList must be a different list or it would
     * be emptied first. Empty text restores every app. Otherwise it keeps apps whose label
     * contains the text, ignoring case in the default locale, e.g. "map" keeps "Maps".
     */
    public void filter(String text, List<AppItem> appsList) {
        text = text.toLowerCase(Locale.getDefault());
        items.clear();
        if (text.length() == 0) {
            items.addAll(appsList);
        } else {
            for (AppItem app : appsList) {
                if (app.getInfo().loadLabel(packageManager).toString().toLowerCase(Locale.getDefault()).contains(text)) {
                    items.add(app);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override public int getCount() {
        // A null list counts as zero rows, so the view shows nothing instead of failing.
        return this.items != null ? this.items.size() : 0;
    }

    @Override public AppItem getItem(int position) {
        // With a null list every lookup gives null.
        return this.items != null ? this.items.get(position) : null;
    }

    @Override public long getItemId(int position) {
        // Ids are just positions, so after filter() shrinks the list the same app can get a
        // different id.
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.snippet_list_row, null);

        final AppItem item = items.get(position);
        if (item != null) {
            TextView appName = (TextView) rowView.findViewById(R.id.app_name);
            TextView appPackage = (TextView) rowView.findViewById(R.id.app_paackage);
            ImageView appIcon = (ImageView) rowView.findViewById(R.id.app_icon);
            CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.check_box);

            appName.setText(item.getInfo().loadLabel(packageManager));
            appPackage.setText(item.getInfo().packageName);
            appIcon.setImageDrawable(item.getInfo().loadIcon(packageManager));
            // The state is restored before the listener is attached, so showing a row never writes
            // to VpnPrefs; only a user toggle does.
            checkBox.setChecked(item.isChecked());

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    item.setChecked(isChecked);
                    // The choice is recorded by package name, so it is tied to the app rather than
                    // to this row or position.
                    vpnPrefs.setSelectedApp(item.getInfo().packageName, isChecked);
                }
            });
        }
        return rowView;
    }
}
