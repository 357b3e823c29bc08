/*
 * Asks PackageManager for the activities that answer MAIN with the LAUNCHER category, keeps one
 * entry per package and sorts the entries by label, ignoring case. The entries fill a ListView
 * that uses the framework's icon-and-text row. A tap stores the package through AppProxyManager,
 * sets the result and closes the screen.
 */
package com.tencent.qnet.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the launchable apps. A pick becomes the proxied app and is returned as RESULT_OK with its
 * package name under "ProxyProgram".
 */
public class AppManager extends AppCompatActivity {

    /**
     * One row per package, even when it has several launcher activities, sorted by label.
     */
    private List<AppInfo> loadLaunchableApps() {
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppInfo> apps = new ArrayList<AppInfo>();
        Set<String> packages = new HashSet<String>();
        // The first activity returned for a package supplies that row's label and icon, so the
        // query's order decides what is shown.
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            String pkgName = info.activityInfo.packageName;
            // Set.add returns false for a package already seen, which drops its other launcher
            // activities.
            if (packages.add(pkgName)) {
                apps.add(new AppInfo(info.loadLabel(pm).toString(), info.loadIcon(pm), pkgName));
            }
        }
        Collections.sort(apps, new Comparator<AppInfo>() {
            public int compare(AppInfo a, AppInfo b) {
                // With case ignored, "alpha" sorts before "Beta" even though 'B' comes before 'a'
                // in plain comparison.
                return a.getAppLabel().compareToIgnoreCase(b.getAppLabel());
            }
        });
        return apps;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);

        // The framework's row of an icon (android:id/icon) and a text (android:id/text1).
        final ArrayAdapter<AppInfo> adapter = new ArrayAdapter<AppInfo>(this,
                android.R.layout.activity_list_item, android.R.id.text1, loadLaunchableApps()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or recycles a row and fills text1 from AppInfo's default
                // toString, which is the class name and hash. The next lines overwrite both views
                // every time, so a recycled row never keeps the previous app's label or icon.
                View view = super.getView(position, convertView, parent);
                AppInfo app = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(app.getAppLabel());
                ((ImageView) view.findViewById(android.R.id.icon)).setImageDrawable(app.getAppIcon());
                return view;
            }
        };
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppInfo app = adapter.getItem(position);
                // The choice is written to settings before the result is set, so it is stored
                // whatever the calling activity does with the result.
                AppProxyManager.Instance.setProxyApp(app);
                Intent data = new Intent();
                data.putExtra("ProxyProgram", app.getPkgName());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }
}
