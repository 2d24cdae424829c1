/*
 * Shows the user's trusted apps, minus the default ones, as a list and lets each one be removed
 * through a context menu. onCreate initialises the database helper before building the list,
 * because fillListData reads through the DB helpers. Tapping a row opens the same context menu a
 * long press would, and its delete action removes the package from the trust cache and rebuilds
 * the list. _packageNameList is kept parallel to the adapter's rows so that a menu position maps
 * to a package name.
 */
package com.galmera.security2;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.data.SuperAppInfo;
import com.galmera.security2.db.APPCacheManager;
import com.galmera.security2.db.ApplicationDBHelper;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.db.SecurityDBHelper;
import com.galmera.security2.ui.adapter.TrustAppListAdapter;

import java.util.ArrayList;
import java.util.List;

public class TrustAppList extends ListActivity {
    /**
     * Package names in the same order as the adapter's rows; replaced with a new list on every
     * fillListData call.
     */
    private List<String> _packageNameList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trust_list);
        // Must run before initTrustList, which queries the database.
        DBHelper.init(this);
        initTrustList();
    }

    private void initTrustList() {
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // Sends a plain tap to the context menu, so the delete option is reachable without
                // a long press.
                TrustAppList.this.openContextMenu(v);
            }
        });
        // Registering makes onCreateContextMenu fire for rows of this list.
        registerForContextMenu(getListView());

        fillListData();
    }

    private void fillListData() {
        List<String> trustApps = SecurityDBHelper.fetchTrustAppsWithoutDefault();
        // Only packages that are actually shown, so list positions match this list
        _packageNameList = new ArrayList<String>();
        List<SuperAppInfo> appInfos = new ArrayList<SuperAppInfo>();
        for (String packageName : trustApps) {
            LoggerFactory.logger.error(TrustAppList.class, packageName);

            SuperAppInfo info = ApplicationDBHelper.fetchAppInfoByPackageName(packageName);
            // Packages with no stored app info are skipped, so they are neither shown nor
            // deletable from this screen.
            if (info != null) {
                appInfos.add(info);
                _packageNameList.add(packageName);
            }
        }

        // A new adapter is set on each call, which is how the view refreshes after a deletion.
        final TrustAppListAdapter adapter = new TrustAppListAdapter(TrustAppList.this, appInfos);
        setListAdapter(adapter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because menus are only registered for the list view, whose menu info
        // carries the row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Captured as final so the delete action targets the row the menu was opened for, even
        // after _packageNameList is replaced.
        final String packageName = _packageNameList.get(info.position);
        final MenuItem deleteItem = menu.add(R.string.delete);
        deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                APPCacheManager.INSTANCE.removeTrustApp(packageName);
                fillListData();
                // Returning true marks the click as handled, so the activity's
                // onContextItemSelected is not called as well.
                return true;
            }

        });
    }

}
