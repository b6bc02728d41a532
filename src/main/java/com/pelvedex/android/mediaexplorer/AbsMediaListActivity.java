/*
 * Base activity for the music, video and image list screens. It reads the tab kind from the
 * intent's "DataType" extra, or from a saved Bundle, and refines it into a finer dataType code
 * from the stored sort preference. It then wires the header buttons, colour scheme and sort
 * radios, and forwards sort changes, view-mode clicks and popup-menu items to abstract methods
 * that subclasses implement. Loading runs as a delayed Runnable on the UI-thread handler, which
 * shows either the empty state or a refreshed list or grid. Two AsyncTasks move files into and out
 * of MediaQueryHelper.secretFolderPath with "mv", falling back to copy plus "rm", and then
 * rescanMedia asks for a media rescan. Radio listeners are attached in onResume and removed in
 * onPause, and thumbnailLoader is paused, resumed and shut down along with the lifecycle.
 */
package com.pelvedex.android.mediaexplorer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorer;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.adapter.AdapterOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import com.pelvedex.android.mediaexplorer.Util.Logger;

/**
 * メディア一覧（音楽・画像・動画）の共通操作をまとめる基底クラス。
 */
public abstract class AbsMediaListActivity extends BaseListActivity implements
RadioGroup.OnCheckedChangeListener, View.OnFocusChangeListener {

    // 結果セットへの参照を保持する
    Cursor cursor;

    // 画面再構築に利用する状態
    final MediaQueryHelper config = MediaQueryHelper.getInstance();
    /**
     * Filled from config.getConditions(dataType) in restoreState. When the activity restarts from
     * saved state, restoreConditions first runs while this is still null and adds nothing, so
     * saved "mCondition-" entries arrive only through the later onRestoreInstanceState call.
     */
    HashMap<String, String> conditions;
    /**
     * Keyed by dataType code. rescanMedia removes the current code's entry, and restoreConditions
     * refills entries from "mSearchStr-<n>" Bundle keys.
     */
    HashMap<Integer, String> searchStrings;

    // 種別とソート設定
    int dataType = -1;
    /**
     * Static, so every instance of every subclass shares it. Each onCreate overwrites it with 55sp
     * converted to pixels.
     */
    protected static int itemHeight;
    /**
     * Holds the raw sort preference read by the load*DisplayType methods, or the "mSortname"
     * Bundle value after a restart.
     */
    protected String sortName = "";
    /**
     * Set only for video and image, where it copies sortName. For audio it stays "" unless a saved
     * Bundle supplies "mSortType".
     */
    protected String sortType = "";
    protected String artistName = null;
    /**
     * Built in onCreate with a 500 ms duration and set to null in releaseViews, so it must not be
     * used after release.
     */
    protected Animation enterAnimation;

    /**
     * Not assigned in this class. When a subclass sets it, onPause pauses it and stops loading,
     * onResume unpauses it, and onDestroy shuts it down.
     */
    protected AdapterOptions thumbnailLoader;
    // 選択位置の記録
    HashMap<Integer, Integer> savedPositions = new HashMap<Integer, Integer>(2);
    protected int selectedPosition = -1;
    /**
     * While this is null, showLoading shows the loading layout. Once a subclass assigns an
     * adapter, later showLoading calls only re-post the data check.
     */
    protected ListAdapter adapter = null;
    /**
     * Created when the activity is constructed on the main thread, so it uses the main Looper and
     * loadingCheckTask runs on the UI thread, where it may touch views.
     */
    protected final Handler handler = new Handler();

    protected String fileInfo = null;

    /**
     * Stays null when setupViewModeButton returns early for video types on old SDKs, which is why
     * releaseViews checks it.
     */
    private ImageButton viewModeButton;
    protected GridView gridView;
    protected float fileSizeBytes = 0.0f;
    protected boolean isInForeground = false;

    /**
     * This task is posted by showLoading. It removes its own pending copy, then either shows the
     * empty state or hides the loading view and refreshes whichever view the tab's "key_*.disptype"
     * selects: 0 for the list, 1 for the grid. onLoadFinished always runs last. Any exception is
     * printed and swallowed.
     */
    private final Runnable loadingCheckTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(loadingCheckTask);
                if (false == hasData()) {
                    showEmptyState();
                } else {
                    // Only the data branch hides the loading layout. In the empty branch
                    // showEmptyState reuses that same layout to show the no-data text.
                    findViewById(R.id.layout_listloading).setVisibility(
                            View.GONE);
                    // The view-mode preference defaults to 1, so the grid is refreshed when
                    // nothing is stored. Other values refresh neither view.
                    // Each tab keeps its own view mode: DataType 0 music, 1 video, 2 image.
                    String kind = new String[] {"key_audio", "key_video", "key_image"}[getIntent().getIntExtra("DataType", 0)];
                    int type = MediaExplorerSetting.getPrefInt(getApplicationContext(), kind + ".disptype", 1);
                    if (type == 0) {
                        getListView().invalidateViews();
                        getListView().setFocusable(true);
                    } else if (type == 1) {
                        gridView.invalidateViews();
                        gridView.setFocusable(true);
                    }
                }
                onLoadFinished();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Consulted only by loadingCheckTask, on the UI thread. It decides between showEmptyState and
     * a list or grid refresh.
     */
    abstract boolean hasData();

    protected boolean hasPendingUpdate = false;

    /**
     * 読み込み中表示を出し、指定時間後にデータの有無を確認する。
     * 
     * @param delay
     *            確認までの遅延（ミリ秒）
     */
    protected void showLoading(final int delay) {
        // The spinner and "Loading..." text appear only before the first adapter exists.
        if (adapter == null) {
            findViewById(R.id.layout_listloading).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text_loading)).setText("Loading...");
            ((ProgressBar) findViewById(R.id.progress_loading))
            .setVisibility(View.VISIBLE);
        }
        // Calling this again posts another copy of the task. The copy that runs first removes the
        // rest through handler.removeCallbacks.
        handler.postDelayed(loadingCheckTask, delay);
    }

    /**
     * ファイルをコピーして元ファイルを削除した後に、元のパスを渡して呼ばれる。
     * 
     * @param path
     *            元のファイルパス
     */
    abstract boolean deleteMediaStoreEntry(String path);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs. The platform calls this only for configuration changes the activity handles
        // itself; other changes recreate the activity and run onCreate again.
        super.onConfigurationChanged(newConfig);
        Logger.log("AbsMediaListActivity", "call on changed");
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.log("AbsMediaListActivity", "start onCreate()");
        super.onCreate(savedInstanceState);
        // The layout must be in place before restoreState and applyColorScheme, because both look
        // up views by id and would get null otherwise.
        setContentView(R.layout.layout_listview);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // アニメーション初期化
        enterAnimation = AnimationUtils
                .makeInChildBottomAnimation(getApplicationContext());
        enterAnimation.setDuration(500);
        itemHeight = MediaExplorerUtils.spToPixels(this, 55);
        // Sets dataType before setupViewModeButton and the config lookups run, because those read
        // it.
        restoreState(savedInstanceState);
        applyColorScheme(getApplicationContext());
        MediaExplorer.showBanner(this);
        getListView();

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 0, the exit confirmation, is built here. OK and a back-key cancel both finish
        // the activity, while Cancel only dismisses the dialog.
        switch (id) {

        case 0: {
            // 終了確認ダイアログ
            return new AlertDialog.Builder(this, R.style.DialogStyle)
            .setTitle(R.string.exit_confirm_title)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setMessage(R.string.exit_confirm__message)
            .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                        int which) {
                    finish();
                }
            })
            .setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                        int which) {
                    dialog.dismiss();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            }).create();

        }
        }
        // Any other id, including the 256 shown by HideTask, RestoreTask and rescanMedia, is left
        // to the superclass.
        return super.onCreateDialog(id);
    }

    /**
     * 設定に応じて画面色味を切り替える。
     */
    @SuppressWarnings("deprecation")
    private void applyColorScheme(Context context) {
        // The coloration preference is stored as a string, so Integer.valueOf parses it and throws
        // NumberFormatException on non-numeric text.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int val = Integer.valueOf(pref.getString("key_preference_coloration", "0"));
        // Only "0" (blue), "1" (black) and "5" (pastel) change anything. Any other number leaves
        // the drawables and colours from the layout XML as they are.
        switch (val) {
        case 0:
            // 青系
            ((RadioButton) findViewById(R.id.type_title))
            .setButtonDrawable(R.drawable.bg_display_type_title);
            ((RadioButton) findViewById(R.id.type_album))
            .setButtonDrawable(R.drawable.bg_display_type_album);
            ((RadioButton) findViewById(R.id.type_artist))
            .setButtonDrawable(R.drawable.bg_display_type_artist);
            ((RadioButton) findViewById(R.id.type_playlist))
            .setButtonDrawable(R.drawable.bg_display_type_playlist);
            ((RadioButton) findViewById(R.id.type_folder))
            .setButtonDrawable(R.drawable.bg_display_type_folder);
            ((RadioButton) findViewById(R.id.type_time))
            .setButtonDrawable(R.drawable.bg_display_type_time);
            ((ImageView) findViewById(R.id.view_mode_change_button))
            .setImageResource(R.drawable.btn_change_view_mode);
            ((ImageView) findViewById(R.id.option))
            .setImageResource(R.drawable.bg_display_type_menu);
            ((LinearLayout) findViewById(R.id.list_display_type)).setBackgroundColor(Color.BLACK);
            ((LinearLayout) findViewById(R.id.list_display_type))
            .setBackgroundResource(R.drawable.list_sort_back);
            // Each scheme sets its own list selector drawable, so the highlighted row matches the
            // chosen colours.
            getListView().setSelector(R.drawable.list_selector_item_bg_blue);
            ListTitleTextView lv = (ListTitleTextView) findViewById(R.id.left_text);
            lv.setTextColor(Color.rgb(255, 255, 255));
            lv.setShadowLayer(3f, 0f, 0f, Color.rgb(0, 0, 0));
            break;
        case 1:
            // 黒系
            ((RadioButton) findViewById(R.id.type_title))
            .setButtonDrawable(R.drawable.black_bg_display_type_title);
            ((RadioButton) findViewById(R.id.type_album))
            .setButtonDrawable(R.drawable.black_bg_display_type_album);
            ((RadioButton) findViewById(R.id.type_artist))
            .setButtonDrawable(R.drawable.black_bg_display_type_artist);
            ((RadioButton) findViewById(R.id.type_playlist))
            .setButtonDrawable(R.drawable.black_bg_display_type_playlist);
            ((RadioButton) findViewById(R.id.type_folder))
            .setButtonDrawable(R.drawable.black_bg_display_type_folder);
            ((RadioButton) findViewById(R.id.type_time))
            .setButtonDrawable(R.drawable.black_bg_display_type_time);
            ((ImageView) findViewById(R.id.view_mode_change_button))
            .setImageResource(R.drawable.black_btn_change_view_mode);
            ((ImageView) findViewById(R.id.option))
            .setImageResource(R.drawable.black_bg_display_type_menu);
            ((LinearLayout) findViewById(R.id.list_display_type)).setBackgroundColor(Color.BLACK);
            getListView().setSelector(R.drawable.list_selector_item_bg_black);
            lv = (ListTitleTextView) findViewById(R.id.left_text);
            lv.setTextColor(Color.rgb(255, 255, 255));
            lv.setShadowLayer(3f, 0f, 0f, Color.rgb(0, 0, 0));
            break;
        case 5:
            // パステル系
            ((RadioButton) findViewById(R.id.type_title))
            .setButtonDrawable(R.drawable.pastel_bg_display_type_title);
            ((RadioButton) findViewById(R.id.type_album))
            .setButtonDrawable(R.drawable.pastel_bg_display_type_album);
            ((RadioButton) findViewById(R.id.type_artist))
            .setButtonDrawable(R.drawable.pastel_bg_display_type_artist);
            ((RadioButton) findViewById(R.id.type_playlist))
            .setButtonDrawable(R.drawable.pastel_bg_display_type_playlist);
            ((RadioButton) findViewById(R.id.type_folder))
            .setButtonDrawable(R.drawable.pastel_bg_display_type_folder);
            ((RadioButton) findViewById(R.id.type_time))
            .setButtonDrawable(R.drawable.pastel_bg_display_type_time);
            ((ImageView) findViewById(R.id.view_mode_change_button))
            .setImageResource(R.drawable.pastel_btn_change_view_mode);
            ((ImageView) findViewById(R.id.option))
            .setImageResource(R.drawable.pastel_bg_display_type_menu);
            // The background colour is set and then replaced by the background resource. The
            // resulting background is the pastel drawable.
            LinearLayout ll = (LinearLayout) findViewById(R.id.list_display_type);
            ll.setBackgroundColor(Color.WHITE);
            ll.setBackgroundResource(R.drawable.pastel_list_sort_back);
            getListView().setSelector(R.drawable.list_selector_item_bg_pastel);
            lv = (ListTitleTextView) findViewById(R.id.left_text);
            // Pastel uses grey-blue title text with a white shadow. The other two schemes use
            // white text with a black shadow.
            lv.setTextColor(Color.rgb(123, 132, 165));
            lv.setShadowLayer(3f, 0f, 0f, Color.rgb(255, 255, 255));
            break;
        }
    }

    /**
     * 表示状態をintent/Bundleから復元する。
     */
    private void restoreState(Bundle savedInstanceState) {
        // On a fresh start, the intent's DataType (0 audio, 1 video, 2 image) picks a loader, and
        // that loader may refine dataType from the sort preference. For example, audio with
        // "…artist_key" stored becomes 3. An unknown or missing extra leaves -1, and
        // updateSortRadios later matches no case.
        if (savedInstanceState == null) {
            dataType = getIntent().getIntExtra("DataType", -1);
            switch (dataType) {
            case 0:
                Logger.log("AbsMediaListActivity", "initView." + "TYPE_AUDIO");
                loadAudioDisplayType();
                break;
            case 1:
                Logger.log("AbsMediaListActivity", "initView." + "TYPE_VIDEO");
                loadVideoDisplayType();
                break;
            case 2:
                Logger.log("AbsMediaListActivity", "initView." + "TYPE_IMAGE");
                loadImageDisplayType();
                break;

            }
        } else {
            // Bundle.getInt returns 0 when the key is absent, so a Bundle without "mDataType"
            // falls back to the audio title code.
            dataType = savedInstanceState.getInt("mDataType");
            sortName = savedInstanceState.getString("mSortname");
            sortType = savedInstanceState.getString("mSortType");
            artistName = savedInstanceState.getString("mArtistName");
            restoreConditions(savedInstanceState);
        }

        // Both button setups run on fresh starts and on restarts. setupViewModeButton depends on
        // dataType, which is already final at this point.
        setupViewModeButton();
        setupOptionButton();
        conditions = config.getConditions(dataType);
        searchStrings = config.getSearchStrings(dataType);
        gridView = (GridView) findViewById(R.id.myGrid);
    }

    /**
     * 表示種別のリスナを外す。
     */
    private void detachRadioListeners() {
        ((RadioGroup) findViewById(R.id.display_type))
        .setOnCheckedChangeListener(null);
        ((RadioButton) findViewById(R.id.type_title))
        .setOnFocusChangeListener(null);
        ((RadioButton) findViewById(R.id.type_album))
        .setOnFocusChangeListener(null);
        ((RadioButton) findViewById(R.id.type_artist))
        .setOnFocusChangeListener(null);
        ((RadioButton) findViewById(R.id.type_playlist))
        .setOnFocusChangeListener(null);
        ((RadioButton) findViewById(R.id.type_folder))
        .setOnFocusChangeListener(null);
        ((RadioButton) findViewById(R.id.type_time))
        .setOnFocusChangeListener(null);
    }

    /**
     * Receives the popup menu after R.menu.menu_autoscan has been inflated into it, so subclasses
     * add items to what is already there.
     */
    protected abstract void populateOptionMenu(Menu menu);

    /**
     * Its return value is passed straight back as the PopupMenu click result, where true marks the
     * click as handled.
     */
    protected abstract boolean handleOptionItem(MenuItem item);

    /**
     * 一覧画面の表示スタイルを適用する。
     */
    @Override
    void refresh() {
        // Applies the shared header, list and grid styles through MediaExplorerUtils helpers.
        Context context = getApplicationContext();
        // タイトル部分に表示を合わせる
        MediaExplorerUtils.applyHeaderStyle(context, findViewById(R.id.screen),
                R.id.list_title_bar, R.id.left_text);
        // リスト部分に表示を合わせる
        MediaExplorerUtils.applyListStyle(getApplicationContext(),
                findViewById(R.id.layout_listview), getListView());
        // グリッドの表示を調整する
        MediaExplorerUtils.applyGridSelector(context, gridView);
        // Runs after the three style helpers, so the scheme's drawables and list selector are the
        // last ones set.
        applyColorScheme(this.getApplicationContext());
    }

    /**
     * Releases view resources.
     */
    public void releaseViews() {
        // Drops references to animation, drawables and child views so the views can be freed.
        // Later use of enterAnimation or the views needs onCreate to run again.
        enterAnimation = null;
        if (viewModeButton != null) {
            viewModeButton.setBackgroundResource(0);
            viewModeButton.setBackgroundDrawable(null);
        }
        // Drawables keep a callback to the view they are drawn in. Clearing it breaks the link
        // from divider and background back to the list view.
        if (getListView().getDivider() != null)
            getListView().getDivider().setCallback(null);
        if (getListView().getBackground() != null)
            getListView().getBackground().setCallback(null);
        getListView().setBackgroundDrawable(null);
        getListView().removeAllViewsInLayout();
        gridView.setBackgroundDrawable(null);
        gridView.removeAllViewsInLayout();
        // Removes any pending data check so loadingCheckTask cannot run against views that were
        // just cleared.
        handler.removeCallbacks(loadingCheckTask);
    }

    /**
     * ファイル情報が無い旨のダイアログを生成する。
     */
    public Dialog createInfoDialog() {
        // Shows a fixed "no file information" message with an OK button that only dismisses the
        // dialog.
        return new AlertDialog.Builder(this, R.style.DialogStyle).setTitle(
                R.string.menu_title_detail).setIcon(
                        android.R.drawable.ic_dialog_info).setMessage(
                                R.string.file_info_no_data)
                                .setPositiveButton(R.string.input_dialog_button_ok,
                                        new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).create();
    }

    protected void startLoadingNow() {
        // A delay of 0 still goes through the handler, so the check runs on a later turn of the
        // message loop, not inside this call.
        showLoading(0);
    }

    /**
     * Moves each given path into the mirror location under MediaQueryHelper.secretFolderPath. For
     * example, externalRoot + "/DCIM/a.jpg" goes to secretFolderPath + "/DCIM/a.jpg". Only the
     * first list passed to execute is used, and the result is the number of files moved.
     */
    class HideTask extends AsyncTask<List<String>, Void, Integer> {
        /**
         * Counts every entry, including null, already-hidden or skipped paths. Any entry that is
         * not moved therefore makes result differ from total.
         */
        private int total;

        @Override
        protected Integer doInBackground(List<String>... params) {
            int result = 0;
            total = params[0].size();
            for (String path : params[0]) {
                // Null paths and paths already inside the secret folder are skipped and not
                // counted as successes.
                if (path != null
                        && false == path
                        .startsWith(MediaQueryHelper.secretFolderPath)) {
                    File file = new File(MediaQueryHelper.secretFolderPath
                            + path.replaceFirst(Environment
                                    .getExternalStorageDirectory()
                                    .getAbsolutePath(), ""));
                    // If a file already sits at the target, the source is left in place and not
                    // counted. The same happens when the parent directory cannot be created.
                    if (false == file.exists()) {
                        File dest = file.getParentFile();
                        if (false == dest.exists()) {
                            if (false == dest.mkdirs())
                                continue;
                        }
                        // mv gets the destination directory, so the file keeps its name.
                        // ProcessBuilder passes each argument directly to the program without a
                        // shell, so spaces in paths are not split.
                        List<String> commands = new ArrayList<String>();
                        commands.add("mv");
                        commands.add(path);
                        commands.add(dest.getAbsolutePath());
                        boolean success = true;
                        ProcessBuilder builder = new ProcessBuilder(commands);
                        Process process = null;
                        try {
                            process = builder.start();
                            // waitFor blocks this background thread until mv exits. Only exit code
                            // 0 counts as success.
                            success = 0 == process.waitFor();
                            // A nonzero mv exit falls back to copy then delete. deleteMediaStoreEntry
                            // receives the old path only when both of those steps succeed. A plain
                            // mv success never calls it.
                            if (false == success) {
                                // mvに失敗した場合はコピーして元ファイルを削除する
                                File destFile = new File(dest.getAbsolutePath(), new File(path).getName());
                                // Fallback when mv fails, for example across filesystems. The file
                                // is copied to dest plus its own name, then the original is
                                // removed with the rm command from buildDeleteCommand.
                                success = MediaExplorerUtils.copyFile(getApplicationContext(), path,
                                        destFile.getAbsolutePath());
                                if (success) {
                                    process = new ProcessBuilder(
                                            buildDeleteCommand(new File(path))
                                    ).start();
                                    success = 0 == process.waitFor();
                                    if (success)
                                        deleteMediaStoreEntry(path);
                                }
                            }
                        } catch (IOException e) {
                            success = false;
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            success = false;
                            e.printStackTrace();
                        } finally {
                            if (process != null) {
                                // Destroys whichever process the variable holds last: the rm
                                // process if the fallback ran, otherwise the mv process.
                                process.destroy();
                            }
                        }
                        if (success)
                            result++;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread. Any success shows a full or partial message and calls
            // rescanMedia, which shows dialog 256 again. Only the zero-success branch removes the
            // dialog. Example: 5 paths with 3 moved gives move_failure_some.
            if (result > 0) {
                int msg_id = R.string.move_success;
                if (result.intValue() != total) {
                    msg_id = R.string.move_failure_some;
                }
                MediaExplorerUtils.showShortToast(getApplicationContext(),
                        msg_id);
                rescanMedia();
            } else {
                MediaExplorerUtils.showShortToast(getApplicationContext(),
                        R.string.move_failure);
                removeDialog(256);
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog on the UI thread before doInBackground starts.
            showDialog(256);
        }
    }

    /**
     * 対象メディアを再スキャンして一覧を更新する。
     */
    public void rescanMedia() {
        // Clears the stored search string for the current dataType only. Entries for other codes
        // stay.
        if (searchStrings.containsKey(dataType)) {
            searchStrings.remove(dataType);
        }
        // When storage is not mounted, no broadcast is sent and no dialog is shown. Only a toast
        // appears.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // The ACTION_MEDIA_MOUNTED broadcast for the storage root is sent from a separate
            // thread. Any Throwable is logged and swallowed, so the caller never learns whether
            // sending failed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // メディアスキャンを要求する
                        Intent notify_media_intent = new Intent(
                                Intent.ACTION_MEDIA_MOUNTED, Uri
                                .parse("file://"
                                        + Environment
                                        .getExternalStorageDirectory()));
                        sendBroadcast(notify_media_intent);
                    } catch (Throwable th) {
                        Logger.log("MediaScanTask", "out of line");
                    }
                }
            }).start();
            ((MediaExplorer) getApplication()).markMediaMounted();
            // Shows the progress dialog after starting the broadcast. When called from a task's
            // onPostExecute, dialog 256 is already showing from onPreExecute.
            showDialog(256);
        } else {
            Toast
            .makeText(this, getString(R.string.media_mounted_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // The superclass runs first, and then the thumbnail loader is shut down if a subclass
        // created one.
        super.onDestroy();
        if (null != thumbnailLoader) {
            thumbnailLoader.shutdown();
        }

    }

    /**
     * 読み込み完了通知を行う。
     */
    abstract void onLoadFinished();

    /**
     * Reverses HideTask. For a path under secretFolderPath, the target is externalRoot + separator
     * + the rest of the path, so secretFolderPath + "/DCIM/a.jpg" maps to externalRoot +
     * "//DCIM/a.jpg", and java.io.File collapses the doubled separator.
     */
    class RestoreTask extends AsyncTask<List<String>, Void, Integer> {
        private int total;
        /**
         * Counts only null paths and paths outside the secret folder. Entries lost to an existing
         * target or a failed mkdirs are neither skipped nor successes.
         */
        private int skipped;

        @Override
        protected Integer doInBackground(List<String>... params) {
            int result = 0;
            total = params[0].size();
            for (String path : params[0]) {
                if (path != null
                        && path
                        .startsWith(MediaQueryHelper.secretFolderPath)) {
                    File file = new File(Environment
                            .getExternalStorageDirectory().getAbsolutePath()
                            + File.separator
                            + path.substring(MediaQueryHelper.secretFolderPath
                                    .length()));
                    if (false == file.exists()) {
                        File dest = file.getParentFile();
                        if (false == dest.exists()) {
                            if (false == dest.mkdirs())
                                continue;
                        }
                        List<String> commands = new ArrayList<String>();
                        commands.add("mv");
                        commands.add(path);
                        commands.add(dest.getAbsolutePath());
                        boolean success = false;
                        ProcessBuilder builder = new ProcessBuilder(commands);
                        Process process = null;
                        try {
                            process = builder.start();
                            success = 0 == process.waitFor();
                            if (false == success) {
                                // mvに失敗した場合はコピーして元ファイルを削除する
                                File destFile = new File(dest.getAbsolutePath(), new File(path).getName());
                                success = MediaExplorerUtils.copyFile(getApplicationContext(), path,
                                        destFile.getAbsolutePath());
                                if (success) {
                                    process = new ProcessBuilder(
                                            buildDeleteCommand(new File(path))
                                    ).start();
                                    success = 0 == process.waitFor();
                                    if (success)
                                        deleteMediaStoreEntry(path);
                                }
                            }
                        } catch (IOException e) {
                            success = false;
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            success = false;
                            e.printStackTrace();
                        } finally {
                            if (process != null) {
                                process.destroy();
                            }
                            // After a successful move, the directories the file left behind are
                            // pruned upward. StackOverflowError is caught in case the recursion
                            // runs too deep.
                            if (success) {
                                try {
                                    deleteEmptyParents(new File(path)
                                    .getParentFile());
                                } catch (StackOverflowError e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (success)
                            result++;
                    }
                } else {
                    skipped++;
                }
            }
            return result;
        }

        /**
         * Recurses upward, deleting each empty directory, and stops at null, at the external
         * storage root, at a non-empty or non-directory entry, or at a failed delete. Example:
         * emptying secret/DCIM/x deletes x, then DCIM, then secret itself if that is now empty.
         */
        private void deleteEmptyParents(File file) {
            if (file == null) {
                return;
            }
            if (file.getAbsolutePath().equals(
                    Environment.getExternalStorageDirectory()
                    .getAbsolutePath())) {
                return;
            }
            if (file.isDirectory() && (file.list().length == 0)) {
                boolean success = file.delete();
                if (success) {
                    deleteEmptyParents(file.getParentFile());
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Also true for an empty input list, because 0 >= 0. In that case the not-found
            // message shows and no rescan happens.
            if (skipped >= total) {
                MediaExplorerUtils.showShortToast(getApplicationContext(),
                        R.string.not_exist_secret_file);
                removeDialog(256);
            } else {
                // Once at least one path was inside the folder, the full-success check compares
                // result with total, which still includes the skipped entries.
                if (result > 0) {
                    MediaExplorerUtils
                    .showShortToast(getApplicationContext(),
                            result.intValue() == total ? R.string.restore_success
                                    : R.string.restore_failure_some);
                    rescanMedia();
                } else {
                    MediaExplorerUtils
                    .showShortToast(getApplicationContext(),
                            R.string.restore_failure);
                    removeDialog(256);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            showDialog(256);
        }
    }

    /**
     * Builds the argument list for rm. "-R" is added for directories, and "--" is added before a
     * path starting with "-" so rm reads it as a file name, not an option. Example: a plain file
     * gives ["rm", path].
     */
    private List<String> buildDeleteCommand(File file) {
        String path = file.getAbsolutePath();
        List<String> commands = new ArrayList<String>();
        commands.add("rm");
        if (file.isDirectory())
            commands.add("-R");
        if (path.startsWith("-")) {
            commands.add("--");
        }
        commands.add(path);
        return commands;
    }

    /**
     * 表示種別の変更時に画面を更新する。
     */
    abstract void onDisplayTypeChanged(int id);

    /**
     * Called when displaytype is changed 表示種別の変更通知を受け取る。
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is the view id of the chosen radio (R.id.type_*). Subclasses map it to a sort
        // order.
        onDisplayTypeChanged(checkedId);
    }

    /**
     * 空状態のUIを表示する。
     */
    protected void showEmptyState() {
        // Hides both list and grid and reuses the loading layout to show the no-data text without
        // the spinner.
        getListView().setVisibility(ListView.GONE);
        findViewById(R.id.myGrid).setVisibility(GridView.GONE);
        findViewById(R.id.layout_listloading).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.text_loading)).setText(R.string.no_data);
        ((ProgressBar) findViewById(R.id.progress_loading))
        .setVisibility(View.GONE);
        // Turns off clicks on the hidden list. Nothing in this class turns them back on.
        getListView().setClickable(false);
    }

    /**
     * 表示モード切替ボタンが押された時に呼ばれる。
     */
    abstract void onViewModeChange();

    /**
     * フォーカスを得た表示種別ボタンを選択状態にする。
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus moving onto a sort radio, for example with a D-pad, checks that radio. While
        // listeners are attached, that check fires onCheckedChanged and then onDisplayTypeChanged.
        int id = v.getId();
        if (hasFocus) {
            if (id == R.id.type_title || id == R.id.type_album
                    || id == R.id.type_artist || id == R.id.type_playlist
                    || id == R.id.type_folder || id == R.id.type_time) {
                ((RadioGroup) findViewById(R.id.display_type)).check(id);
            }
        }
    }

    /**
     * 画面から離れる際に読み込みを止め、リスナを外す。
     */
    @Override
    protected void onPause() {
        // Pauses and stops thumbnail work and removes the radio listeners, so the programmatic
        // checks made in onResume do not trigger a reload.
        super.onPause();
        if (null != thumbnailLoader) {
            thumbnailLoader.setPaused(true);
            thumbnailLoader.stopLoading();
        }
        detachRadioListeners();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Runs after onCreate, when conditions and searchStrings exist, so saved conditions are
        // applied here even though the call inside restoreState found them null.
        restoreConditions(inState);
    }

    /**
     * 表示条件をBundleから復元する。
     * 
     * @param inState
     */
    private void restoreConditions(Bundle inState) {
        // "mCondition-<name>" becomes a conditions entry under <name>, and "mSearchStr-<n>"
        // becomes a searchStrings entry under the integer n. Example: "mSearchStr-3" maps to key
        // 3. A non-numeric suffix throws NumberFormatException.
        if (inState.size() > 0) {
            Set<String> keys = inState.keySet();
            for (String key : keys) {
                if (key.startsWith("mCondition-"))
                    if (conditions != null)
                        conditions.put(key.replace("mCondition-", ""), inState.getString(key));
                if (key.startsWith("mSearchStr-"))
                    if (searchStrings != null)
                        searchStrings.put(Integer.valueOf(key.replaceFirst("mSearchStr-", "")),
                                inState.getString(key));
            }
        }
    }

    /**
     * Called when the activity resumed. Updates the sort radios and
     * reattaches their listeners.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (null != thumbnailLoader) {
            thumbnailLoader.setPaused(false);
        }
        // Runs before attachRadioListeners, so rg.check here does not call onDisplayTypeChanged.
        updateSortRadios(dataType);
        attachRadioListeners();
    }

    /**
     * ソート種別に応じてRadioButtonの状態を更新する。
     * 
     * @param type
     *            ソート対象のデータ種別
     */
    private void updateSortRadios(int type) {
        // The groups match the codes produced by the load*DisplayType methods: video 1/13/14,
        // image 2/6/12, audio 0/3/4/5. Any other code, such as -1, changes no radio.
        RadioGroup rg = (RadioGroup) findViewById(R.id.display_type);
        switch (type) {
        case 1:
        case 13:
        case 14:
            // Reads the same "key_video.dispmode2" key as loadVideoDisplayType, so the checked
            // radio matches the dataType chosen at creation.
            setupVideoSortRadios(MediaExplorerSetting.getPrefString(this, "key_video.dispmode2", "title"), rg);
            break;
        case 2:
        case 6:
        case 12:
            setupImageSortRadios(MediaExplorerSetting.getPrefString(this, "key_image.dispmode", "title"), rg);
            break;
        case 0:
        case 3:
        case 4:
        case 5:
            String sort = MediaExplorerSetting.getPrefString(this, "key_audio.dispmode", "title_key");
            checkSortRadio(sort, rg);
            break;
        }
    }

    /**
     * Makes the four audio radios visible. Folder and time radios keep whatever visibility they
     * already have.
     */
    private void checkSortRadio(String s, RadioGroup rg) {
        rg.findViewById(R.id.type_title).setVisibility(View.VISIBLE);
        rg.findViewById(R.id.type_album).setVisibility(View.VISIBLE);
        rg.findViewById(R.id.type_artist).setVisibility(View.VISIBLE);
        rg.findViewById(R.id.type_playlist).setVisibility(View.VISIBLE);
        // Suffixes are tested in order, and a value matching none of them leaves the current check
        // unchanged. The default "title_key" checks the title radio, as "title" does.
        if (s.endsWith("title") || s.endsWith("title_key")) {
            rg.check(R.id.type_title);
        } else if (s.endsWith("artist_key")) {
            rg.check(R.id.type_artist);
        } else if (s.endsWith("album_key")) {
            rg.check(R.id.type_album);
        } else if (s.endsWith("name")) {
            rg.check(R.id.type_playlist);
        }
    }

    /**
     * Album is set INVISIBLE, not GONE, so it still takes its space in the row. Any value that
     * ends neither in "title" nor in "bucket_display_name" checks the time radio.
     */
    private void setupVideoSortRadios(String sort, RadioGroup rg) {
        rg.findViewById(R.id.type_title).setVisibility(View.VISIBLE);
        rg.findViewById(R.id.type_folder).setVisibility(View.VISIBLE);
        rg.findViewById(R.id.type_time).setVisibility(View.VISIBLE);
        rg.findViewById(R.id.type_album).setVisibility(View.INVISIBLE);
        if (sort.endsWith("title")) {
            rg.check(R.id.type_title);
        } else if (sort.endsWith("bucket_display_name")) {
            rg.check(R.id.type_folder);
        } else {
            rg.check(R.id.type_time);
        }
    }

    /**
     * Same matching as the video variant, read from the image preference key.
     */
    private void setupImageSortRadios(String sort, RadioGroup rg) {
        rg.findViewById(R.id.type_title).setVisibility(View.VISIBLE);
        rg.findViewById(R.id.type_folder).setVisibility(View.VISIBLE);
        rg.findViewById(R.id.type_time).setVisibility(View.VISIBLE);
        rg.findViewById(R.id.type_album).setVisibility(View.INVISIBLE);
        if (sort.endsWith("title")) {
            rg.check(R.id.type_title);
        } else if (sort.endsWith("bucket_display_name")) {
            rg.check(R.id.type_folder);
        } else {
            rg.check(R.id.type_time);
        }
    }

    /**
     * Restore the display type state of audio on onCreate call.
     */
    private void loadAudioDisplayType() {
        // Maps the suffix to a dataType code: title 0, artist_key 3, album_key 4, name 5. The
        // default "title_key" ends in none of these, so the method returns early and leaves
        // dataType at the intent's 0, which is the same result as "title".
        sortName = MediaExplorerSetting.getPrefString(this, "key_audio.dispmode", "title_key");
        if (sortName.endsWith("title")) {
            dataType = 0;
        } else if (sortName.endsWith("artist_key")) {
            dataType = 3;
        } else if (sortName.endsWith("album_key")) {
            dataType = 4;
        } else if (sortName.endsWith("name")) {
            dataType = 5;
        } else {
            return;
        }
    }

    /**
     * Restore the display type state of video on onCreate call.
     */
    private void loadVideoDisplayType() {
        // Video codes are title 1, bucket_display_name 13, and 14 for anything else.
        sortName = MediaExplorerSetting.getPrefString(this, "key_video.dispmode2", "title");
        sortType = sortName;
        if (sortName.endsWith("title")) {
            dataType = 1;
        } else if (sortName.endsWith("bucket_display_name")) {
            dataType = 13;
        } else {
            dataType = 14;
        }
    }

    /**
     * Restore the display type state of image on onCreate call.
     */
    private void loadImageDisplayType() {
        // Image codes are title 2, bucket_display_name 12, and 6 for anything else. Note that this
        // order differs from the video codes.
        sortName = MediaExplorerSetting.getPrefString(this, "key_image.dispmode", "title");
        sortType = sortName;
        if (sortName.endsWith("title")) {
            dataType = 2;
        } else if (sortName.endsWith("bucket_display_name")) {
            dataType = 12;
        } else {
            dataType = 6;
        }
    }

    /**
     * Paired with detachRadioListeners in onPause. Each of the six radios and the group get this
     * activity as their listener.
     */
    private void attachRadioListeners() {
        ((RadioGroup) findViewById(R.id.display_type))
        .setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.type_title))
        .setOnFocusChangeListener(this);
        ((RadioButton) findViewById(R.id.type_album))
        .setOnFocusChangeListener(this);
        ((RadioButton) findViewById(R.id.type_artist))
        .setOnFocusChangeListener(this);
        ((RadioButton) findViewById(R.id.type_playlist))
        .setOnFocusChangeListener(this);
        ((RadioButton) findViewById(R.id.type_folder))
        .setOnFocusChangeListener(this);
        ((RadioButton) findViewById(R.id.type_time))
        .setOnFocusChangeListener(this);
    }

    /**
     * A single shared instance is installed by setupViewModeButton, and each click calls
     * onViewModeChange.
     */
    View.OnClickListener viewModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onViewModeChange();
        }
    };

    private void setupViewModeButton() {
        // Below API level 5, video types return early. The button then keeps its layout
        // visibility, gets no listener, and viewModeButton stays null.
        if (MediaExplorerUtils.getSdkVersion() < Build.VERSION_CODES.ECLAIR) {
            if ((dataType == 1) ||
                    (dataType == 14) ||
                    (dataType == 13)) {
                return;
            }
        }
        viewModeButton = (ImageButton) findViewById(R.id.view_mode_change_button);
        viewModeButton.setVisibility(ImageButton.VISIBLE);
        viewModeButton.setOnClickListener(viewModeClickListener);
    }

    private void setupOptionButton() {
        ImageButton optionButton = (ImageButton) findViewById(R.id.option);
        optionButton.setVisibility(ImageButton.VISIBLE);
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each click. The XML menu is inflated first, and the
                // subclass then adds its items.
                PopupMenu popupMenu = new PopupMenu(getApplicationContext(), v);
                // Inflating the Popup using xml file
                popupMenu.getMenuInflater().inflate(R.menu.menu_autoscan, popupMenu.getMenu());
                populateOptionMenu(popupMenu.getMenu());

                // registering popup with OnMenuItemClickListener
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return handleOptionItem(item);
                    }
                });
                popupMenu.show();
            }
        });
    }
}
