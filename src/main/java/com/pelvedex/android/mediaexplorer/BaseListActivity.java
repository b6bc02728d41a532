/*
 * Base for list screens. It redraws through the subclass's refresh on every start and whenever a
 * local setting_color_processing broadcast arrives, and it reports pause and resume to
 * MediaExplorerUtils. The color receiver is registered in onCreate and unregistered only in
 * onDestroy. It therefore stays active while the activity is stopped, and refresh can run then
 * too.
 */
package com.pelvedex.android.mediaexplorer;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class BaseListActivity extends ListActivity {

    /**
     * The MediaQueryHelper from getInstance, held here for subclasses to query through.
     */
    protected final MediaQueryHelper state = MediaQueryHelper.getInstance();

    private BroadcastReceiver colorChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(colorChangeReceiver, new IntentFilter("setting_color_processing"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ListView listView = getListView();
        // Detaches the adapter so the list drops its reference to the data as the activity is
        // destroyed.
        listView.setAdapter(null);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(colorChangeReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MediaExplorerUtils.notifyPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MediaExplorerUtils.notifyResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        refresh();
    }

    /**
     * Each list screen implements this to reload its data. It is called from onStart and from the
     * color-change receiver.
     */
    abstract void refresh();

}
