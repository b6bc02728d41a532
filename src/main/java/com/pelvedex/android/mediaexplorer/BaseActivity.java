/*
 * Base for plain activities that reports every pause and resume to MediaExplorerUtils after the
 * framework's own handling runs.
 */
package com.pelvedex.android.mediaexplorer;

import android.app.Activity;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

public abstract class BaseActivity extends Activity {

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

}
