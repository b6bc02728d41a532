/*
 * Lists MediaStore videos as titles (data type 1), folders (13) or dates taken (14), each as a
 * list or a thumbnail grid, and starts the player for a chosen title. Clicking a folder or date
 * row stores its key in conditions, remembers the row in savedPositions, switches dataType to 1
 * and reloads; Back removes that condition and returns to the grouped view. hasData closes the old
 * cursor, runs the query for the current type and builds the adapter. The context menu records
 * selectedPosition, which delete, open, share and the details dialog later use to reposition the
 * same cursor.
 */
package com.pelvedex.android.mediaexplorer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorer;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.adapter.BucketListAdapter;
import com.pelvedex.android.mediaexplorer.adapter.VideoAlbumCursorAdapter;
import com.pelvedex.android.mediaexplorer.adapter.VideoBucketAdapter;
import com.pelvedex.android.mediaexplorer.adapter.VideoDetailAdapter;
import com.pelvedex.android.mediaexplorer.adapter.VideoGridAdapter;
import com.pelvedex.android.mediaexplorer.adapter.VideoTakenDateCursorAdapter;
import com.pelvedex.android.mediaexplorer.mediaplayer.VideoPlayActivity;
import com.pelvedex.android.mediaexplorer.preferences.VideoSortPreference;

/**
 * 動画選択／再生開始。Data types: 1 titles, 13 folders, 14 dates taken.
 */
public class VideoListActivity extends AbsMediaListActivity {

	/** ファイル詳細ダイアログの本文 */
	private TextView fileInfoText = null;
	/** sdカードのスキャン完了時の処理 */
	private BroadcastReceiver mediaScanReceiver = null;

	/**
	 * The grid has no click handler of its own, so its clicks are forwarded to the list handler
	 * with the same position and id.
	 */
	private AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			onListItemClick(null, v, position, id);
		}
	};

	/**
	 * Runs when deletion is confirmed; it rereads the row at selectedPosition, so the cursor must
	 * still be the one the context menu was opened on.
	 */
	private DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			cursor.moveToPosition(selectedPosition);
			String path = cursor.getString(cursor
					.getColumnIndex(MediaStore.MediaColumns.DATA));
			MediaExplorerUtils.deleteMediaFile(path, 1, VideoListActivity.this);
			// Reloads after the delete so the removed row leaves the list.
			startLoadingNow();
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The thumbnail loader the video adapters share; nothing else assigns it.
		thumbnailLoader = MediaExplorerUtils.createAdapterForType(this, "video");
		// Registered once here and unregistered in onDestroy, so a scan that finishes while the
		// activity is stopped still sets hasPendingUpdate.
		registerMediaScanReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloads on every start, so changes made while the screen was hidden, such as a new sort
		// or view preference, are shown.
		startLoadingNow();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Read by the scan receiver: while false, a finished scan is only flagged for onResume.
		isInForeground = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isInForeground = true;
		// A scan that finished while paused is replayed once.
		if (hasPendingUpdate) {
			reloadAfterMediaScan();
			hasPendingUpdate = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseViews();
		// The activity owns the cursor made in hasData, so it is closed here before the maps are
		// emptied.
		MediaExplorerUtils.closeCursorQuietly(cursor);
		if (conditions != null) {
			conditions.clear();
		}
		if (searchStrings != null) {
			searchStrings.clear();
		}
		// Unregistered only when set, and nulled so a second pass does nothing.
		if (null != mediaScanReceiver) {
			unregisterReceiver(mediaScanReceiver);
			mediaScanReceiver = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The keys are the ones AbsMediaListActivity.restoreState/restoreConditions read back.
		for (String key : conditions.keySet()) {
			// Each drill-down condition gets its own key, e.g. a folder click saves
			// mCondition-bucket_id and mCondition-bucket_display_name.
			outState.putString("mCondition-" + key, conditions.get(key));
		}
		// Positions are saved per data type, e.g. mLastListPos-13 holds the folder row that was
		// opened.
		for (Integer key : savedPositions.keySet()) {
			outState.putInt("mLastListPos-" + key, savedPositions.get(key).intValue());
		}
		outState.putString("mSortType", sortType);
		outState.putInt("mDataType", dataType);
		outState.putString("mSortname", sortName);
		outState.putString("mArtistName", artistName);
		for (Integer key : searchStrings.keySet()) {
			outState.putString("mSearchStr-" + key, searchStrings.get(key));
		}
		super.onSaveInstanceState(outState);
	}

	// ---------------------------------------------------------------
	// Data
	// ---------------------------------------------------------------
	@Override
	boolean hasData() {
		// Reattached on every load so long-press menus work on the list whichever view is shown.
		getListView().setOnCreateContextMenuListener(this);
		// The previous cursor is closed first, before the storage check can return false.
		MediaExplorerUtils.closeCursorQuietly(cursor);

		String state = Environment.getExternalStorageState();
		// Read-only storage is still queried; only other storage states return false.
		if (!Environment.MEDIA_MOUNTED.equals(state)
				&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return false;
		}
		// Dates and folders are grouped queries; titles follow the drill-down conditions and the
		// search string of this type.
		if (dataType == 14) {
			cursor = config.queryVideoDates(this, getSortOrder());
		} else if (dataType == 13) {
			cursor = config.queryVideoBuckets(this, getSortOrder());
		} else {
			cursor = config.queryFiltered(this, dataType,
					getSortOrder(), conditions, searchStrings);
		}
		// A null result counts as no data, the same as an empty one.
		if (cursor == null) {
			return false;
		}
		if (cursor.getCount() > 0) {
			// 0 selects the list and 1, the default, the thumbnail grid.
			int viewMode = MediaExplorerSetting.getPrefInt(this,
					"key_video.disptype", 1);
			if (viewMode == 0) {
				showListView();
			} else if (viewMode == 1) {
				showThumbnailGrid();
			}
			return true;
		}
		// An empty result returns false without touching either view.
		return false;
	}

	/**
	 * 表示中のデータ種別に応じたソート順の取得
	 */
	private String getSortOrder() {
		VideoSortPreference sortHelper = VideoSortPreference.getInstance();
		int sort = 0;
		// Titles reached from a folder or a date take that origin's own order: savedPositions
		// holding key 13 means they were opened from a folder, key 14 from a date; onListItemClick
		// keeps only one of the two. An unknown data type keeps sort at 0.
		switch (dataType) {
		case 1:
			if (savedPositions.containsKey(13)) {
				sort = sortHelper.getFolderTitleSortType(this);
			} else if (savedPositions.containsKey(14)) {
				sort = sortHelper.getDateSortType(this);
			} else {
				sort = sortHelper.getTitleSortType(this);
			}
			break;
		case 13:
			sort = sortHelper.getFolderSortType(this);
			break;
		case 14:
			sort = sortHelper.getDateSortType(this);
			break;
		default:
			break;
		}
		// getImageSortOrder is the helper whose folder kind is 13, the video folder type.
		return MediaExplorerUtils.getImageSortOrder(sort, dataType);
	}

	/**
	 * Builds the list adapter for the current type and hides the grid; titles on SDK 5 (ECLAIR) or
	 * later get VideoGridAdapter, which takes thumbnailLoader, and older systems
	 * VideoDetailAdapter.
	 */
	private void showListView() {
		switch (dataType) {
		case 1:
			adapter = MediaExplorerUtils.getSdkVersion() >= Build.VERSION_CODES.ECLAIR
					? new VideoGridAdapter(getApplicationContext(),
							R.layout.layout_video_item, cursor, thumbnailLoader)
					: new VideoDetailAdapter(getApplicationContext(),
							R.layout.layout_video_item, cursor);
			break;
		case 13:
			adapter = new BucketListAdapter(getApplicationContext(), cursor);
			break;
		case 14:
			adapter = new VideoTakenDateCursorAdapter(getApplicationContext(),
					R.layout.layout_thumbnail_folder_grid, cursor, thumbnailLoader);
			break;
		default:
			break;
		}
		gridView.setVisibility(View.GONE);
		setListAdapter(adapter);
		getListView().setVisibility(View.VISIBLE);
		getListView().setClickable(true);
		getListView().setFocusable(true);
		getListView().setFastScrollEnabled(true);
		// Restores the row last opened at this type, e.g. the folder clicked before drilling in,
		// once Back returns to type 13.
		if (savedPositions.containsKey(dataType)) {
			getListView().setSelection(savedPositions.get(dataType).intValue());
		}
	}

	/**
	 * Counterpart of showListView for the grid, using the grid adapters for each type.
	 */
	private void showThumbnailGrid() {
		switch (dataType) {
		case 1:
			adapter = new VideoAlbumCursorAdapter(getApplicationContext(),
					R.layout.layout_album_image_item, cursor, thumbnailLoader);
			break;
		case 13:
			adapter = new VideoBucketAdapter(getApplicationContext(),
					R.layout.layout_thumbnail_folder_grid, cursor, thumbnailLoader);
			break;
		case 14:
			adapter = new VideoTakenDateCursorAdapter(getApplicationContext(),
					R.layout.layout_thumbnail_folder_grid, cursor, thumbnailLoader);
			break;
		default:
			break;
		}
		getListView().setVisibility(View.GONE);
		// The hidden list's adapter is cleared so it no longer holds the cursor.
		setListAdapter(null);
		gridView.setVisibility(View.VISIBLE);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(gridItemClickListener);
		gridView.setFastScrollEnabled(true);
		gridView.setOnCreateContextMenuListener(this);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (thumbnailLoader != null) {
					// Only a fling sets the flag; idle and touch scrolling clear it.
					thumbnailLoader.setScrolling(scrollState == SCROLL_STATE_FLING);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		if (savedPositions.containsKey(dataType)) {
			gridView.setSelection(savedPositions.get(dataType).intValue());
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Grid clicks arrive with a null ListView.
		Cursor c = l != null ? (Cursor) l.getItemAtPosition(position)
				: (Cursor) gridView.getItemAtPosition(position);
		// A missing or empty row is ignored.
		if (c == null || c.getCount() == 0) {
			return;
		}
		String key = null;
		switch (dataType) {
		case 14:
			// The date key is column 0 of the date cursor, the value VideoTakenDateCursorAdapter
			// matches against; a row without a date keeps an empty key ("No date").
			key = c.getString(0);
			if (key == null) {
				key = "";
			}
			// Only the date row is remembered; title and folder positions are dropped so
			// getSortOrder sees key 14 and uses the date order for the titles.
			savedPositions.put(14, position);
			savedPositions.remove(Integer.valueOf(1));
			savedPositions.remove(Integer.valueOf(13));
			// Folder conditions are removed so a drill-down never combines folder and date
			// filters.
			conditions.remove("bucket_id");
			conditions.remove("bucket_display_name");
			conditions.put("datetaken", key);
			sortName = "title ASC";
			// Switching to titles before the reload makes the next load run the filtered title
			// query with the new condition.
			dataType = 1;
			startLoadingNow();
			return;
		case 13:
			String name = null;
			// Row 0 of the folder list is the "All" entry (a null key means no filter).
			if (l != null && position == 0) {
				key = null;
			} else {
				key = c.getString(c.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
				name = c.getString(c.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
				if (key == null) {
					key = "";
				}
			}
			// As for dates: the folder row is kept, so getSortOrder uses the folder title order
			// and Back can restore this row.
			savedPositions.put(13, position);
			savedPositions.remove(Integer.valueOf(1));
			savedPositions.remove(Integer.valueOf(14));
			conditions.remove("datetaken");
			// For the All row bucket_id is stored with a null value; the key is still present, so
			// Back returns to the folder view.
			conditions.put("bucket_id", key);
			// A null name, as for the All row, makes onLoadFinished show All in the heading; an
			// empty name shows No name.
			conditions.put("bucket_display_name", name);
			sortName = "title ASC";
			dataType = 1;
			startLoadingNow();
			return;
		default:
			break;
		}

		// The player rebuilds the list shown (its folder or date, its order) from these extras.
		long videoId = c.getLong(c.getColumnIndex(MediaStore.Video.Media._ID));
		// Remembered so the title list reselects this row when it is built again.
		savedPositions.put(1, position);
		Intent i = new Intent(this, VideoPlayActivity.class);
		i.setData(ContentUris.withAppendedId(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId));
		// The same order getSortOrder gives the titles here: folder title, date or plain title
		// order.
		i.putExtra("continue_info_sort", getSortOrder());
		// Either extra is null when that condition is absent, and bucket_id is also null for the
		// All folder.
		i.putExtra("continue_info_bucket", conditions.get("bucket_id"));
		i.putExtra("continue_info_date", conditions.get("datetaken"));
		i.putExtra("ContinueLast", false);
		// If a player is already in the task, the activities above it are cleared instead of
		// stacking a second player.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	boolean deleteMediaStoreEntry(String path) {
		// An empty or null path returns false without a query.
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		ContentResolver cr = getContentResolver();
		// Matches rows by their DATA path through a bound argument, so the path is not read as
		// SQL.
		int deleted = cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Video.Media.DATA + "=?", new String[] { path });
		if (deleted > 0) {
			// Observers of the video table are told only when a row was removed.
			cr.notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
		}
		return deleted > 0;
	}

	@Override
	void onLoadFinished() {
		// Builds the heading shown in left_text and as the window title, e.g. Folder > followed by
		// the opened folder's name.
		StringBuffer where = new StringBuffer();
		switch (dataType) {
		case 14:
			where.append("Date");
			break;
		case 13:
			where.append("Folder");
			break;
		case 1:
			// The title heading follows the stored display type, not the conditions:
			// onDisplayTypeChanged stores title, bucket_display_name or datetaken, so after
			// choosing folders and opening one, the heading reads Folder > and its name.
			String sort = MediaExplorerSetting.getPrefString(this,
					"key_video.dispmode2", "title");
			if (sort.endsWith(MediaStore.Video.Media.DATE_TAKEN)) {
				String date = conditions.get(MediaStore.Video.Media.DATE_TAKEN);
				where.append("Date").append(" > ");
				if (date != null) {
					where.append(TextUtils.isEmpty(date) ? "No date" : date);
				} else {
					where.append("All");
				}
			} else if (sort.endsWith(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)) {
				String folder = conditions.get(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
				where.append("Folder").append(" > ");
				if (folder != null) {
					where.append(TextUtils.isEmpty(folder) ? "No name" : folder);
				} else {
					where.append("All");
				}
			} else {
				where.append("Title");
			}
			break;
		default:
			break;
		}
		TextView left = (TextView) findViewById(R.id.left_text);
		left.setText(where);
		setTitle(where);
	}

	/**
	 * 表示種別（タイトル・フォルダ・日付）の切り替え
	 */
	@Override
	void onDisplayTypeChanged(int id) {
		// Each button sets the column name stored as the display type and the matching data type;
		// an unknown id keeps both but still clears and reloads.
		if (id == R.id.type_title) {
			sortName = "title";
			dataType = 1;
		} else if (id == R.id.type_folder) {
			sortName = "bucket_display_name";
			dataType = 13;
		} else if (id == R.id.type_time) {
			sortName = "datetaken";
			dataType = 14;
		}
		// Changing type drops every drill-down and remembered position, so the new type starts
		// unfiltered at the top.
		conditions.clear();
		savedPositions.clear();
		// Stored so onLoadFinished builds the heading for the new type.
		MediaExplorerSetting.putPrefString(this, "key_video.dispmode2", sortName);
		sortType = sortName;
		clearSearchAndReload();
	}

	/**
	 * 表示モード（リスト・グリッド）の切り替え
	 */
	@Override
	void onViewModeChange() {
		// Flips 0 (list) and 1 (grid); any other stored value is left as it is.
		int disptype = MediaExplorerSetting.getPrefInt(this, "key_video.disptype", 1);
		if (disptype == 0) {
			MediaExplorerSetting.putPrefInt(this, "key_video.disptype", 1);
		} else if (disptype == 1) {
			MediaExplorerSetting.putPrefInt(this, "key_video.disptype", 0);
		}
		// Rebuilds the views from a fresh query directly rather than through startLoadingNow.
		hasData();
	}

	private void clearSearchAndReload() {
		// Only the current type's search string is dropped; other types keep theirs.
		if (searchStrings.containsKey(dataType)) {
			searchStrings.remove(Integer.valueOf(dataType));
		}
		startLoadingNow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are consumed while the activity is finishing.
		if (isFinishing()) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first leaves a folder or date drill-down; only with no condition left does it
			// finish, after the confirmation dialog when that setting is on.
			if (conditions.size() > 0) {
				// In the title view the condition left decides where Back goes: datetaken returns
				// to dates, bucket_id to folders; since each drill-down removes the other kind,
				// one of them matches.
				if (dataType == 1) {
					if (conditions.containsKey("datetaken")) {
						sortName = "datetaken";
						dataType = 14;
						conditions.remove("datetaken");
						startLoadingNow();
					}
					if (conditions.containsKey("bucket_id")) {
						sortName = "bucket_display_name";
						dataType = 13;
						conditions.remove("bucket_id");
						conditions.remove("bucket_display_name");
						startLoadingNow();
					}
				}
			} else {
				// The setting defaults to true, so unless it is stored as false, Back shows dialog
				// 0 instead of finishing.
				if (!MediaExplorerSetting.getPrefBoolean(this,
						"key_finish_confirm", true)) {
					return super.onKeyDown(keyCode, event);
				} else {
					showDialog(0);
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			showSearchInput();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ---------------------------------------------------------------
	// Option Menu
	// ---------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_autoscan, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		populateOptionMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleOptionItem(item);
	}

	@Override
	protected void populateOptionMenu(Menu menu) {
		// Text input is hidden for every type; search is visible for all three but enabled only
		// for titles.
		menu.findItem(R.id.menu_input).setVisible(false);
		switch (dataType) {
		case 1:
			// Titles opened from a date get no sort choices, because getSortOrder ties them to the
			// date order.
			if (!savedPositions.containsKey(14)) {
				menu.findItem(R.id.menu_sort).setVisible(true);
				menu.findItem(R.id.menu_item_sort_name_up).setVisible(true);
				menu.findItem(R.id.menu_item_sort_name_down).setVisible(true);
				menu.findItem(R.id.menu_item_sort_date_up).setVisible(true);
				menu.findItem(R.id.menu_item_sort_date_down).setVisible(true);
				menu.findItem(R.id.menu_item_sort_size_up).setVisible(true);
				menu.findItem(R.id.menu_item_sort_size_down).setVisible(true);
			} else {
				menu.findItem(R.id.menu_sort).setVisible(false);
			}
			menu.findItem(R.id.menu_search).setVisible(true);
			menu.findItem(R.id.menu_search).setEnabled(true);
			break;
		case 13:
			menu.findItem(R.id.menu_sort).setVisible(true);
			menu.findItem(R.id.menu_item_sort_name_up).setVisible(true);
			menu.findItem(R.id.menu_item_sort_name_down).setVisible(true);
			// Folders cannot be sorted by size; dates offer only the date orders.
			menu.findItem(R.id.menu_item_sort_size_up).setVisible(false);
			menu.findItem(R.id.menu_item_sort_size_down).setVisible(false);
			menu.findItem(R.id.menu_item_sort_date_up).setVisible(true);
			menu.findItem(R.id.menu_item_sort_date_down).setVisible(true);
			menu.findItem(R.id.menu_search).setVisible(true);
			menu.findItem(R.id.menu_search).setEnabled(false);
			break;
		case 14:
			menu.findItem(R.id.menu_sort).setVisible(true);
			menu.findItem(R.id.menu_item_sort_name_up).setVisible(false);
			menu.findItem(R.id.menu_item_sort_name_down).setVisible(false);
			menu.findItem(R.id.menu_item_sort_size_up).setVisible(false);
			menu.findItem(R.id.menu_item_sort_size_down).setVisible(false);
			menu.findItem(R.id.menu_item_sort_date_up).setVisible(true);
			menu.findItem(R.id.menu_item_sort_date_down).setVisible(true);
			menu.findItem(R.id.menu_search).setVisible(true);
			menu.findItem(R.id.menu_search).setEnabled(false);
			break;
		default:
			break;
		}
		// Manual rescan is offered only below SDK 19.
		menu.findItem(R.id.menu_refresh).setVisible(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT);
	}

	@Override
	protected boolean handleOptionItem(MenuItem item) {
		// A sort item's id is stored as the order for the current view; titles from a folder keep
		// an order separate from plain titles.
		if (item.getGroupId() == R.id.menu_group_sort) {
			int columnType = item.getItemId();
			VideoSortPreference sortHelper = VideoSortPreference.getInstance();
			switch (dataType) {
			case 1:
				if (savedPositions.containsKey(13)) {
					sortHelper.setFolderTitleSortType(this, columnType);
				} else {
					sortHelper.setTitleSortType(this, columnType);
				}
				break;
			case 13:
				sortHelper.setFolderSortType(this, columnType);
				break;
			case 14:
				sortHelper.setDateSortType(this, columnType);
				break;
			default:
				break;
			}
			// A new order also drops this type's search string before reloading.
			clearSearchAndReload();
			return true;
		} else if (item.getItemId() == R.id.menu_setting) {
			startActivity(new Intent(this, MediaExplorerSetting.class));
		} else if (item.getItemId() == R.id.menu_about) {
			MediaExplorerUtils.showAppInfoDialog(this);
		} else if (item.getItemId() == R.id.menu_help) {
			startActivity(new Intent(this, HelpActivity.class));
		} else if (item.getItemId() == R.id.menu_refresh) {
			rescanMedia();
		} else if (item.getItemId() == R.id.menu_search) {
			showSearchInput();
		}
		// Only sort items report the selection as consumed.
		return false;
	}

	private void showSearchInput() {
		// Folders and dates have no search, so both the key and the menu item do nothing there.
		if (dataType != 13 && dataType != 14) {
			Intent intent = new Intent(this, InputDialogActivity.class)
					.putExtra("LabelText", getString(R.string.input_search))
					.putExtra("SearchType", dataType);
			// The suggestions of the input dialog come from the type and order saved here.
			config.setMediaType(dataType);
			config.setSortOrder(getSortOrder());
			// Request code 3 is matched in onActivityResult.
			startActivityForResult(intent, 3);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled dialog leaves the current search unchanged.
		if (requestCode == 3 && resultCode == RESULT_OK) {
			// The search string of this type is replaced, then the list reloads.
			searchStrings.put(Integer.valueOf(dataType), intent.getStringExtra("InputValue"));
			startLoadingNow();
		}
	}

	// ---------------------------------------------------------------
	// Context Menu
	// ---------------------------------------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu is rebuilt from the resource each time; the four file actions are made visible
		// only for a non-empty title list.
		menu.clear();
		getMenuInflater().inflate(R.menu.contextmenu_autoscan, menu);
		menu.setHeaderTitle(R.string.explorer_contextmenu_title);
		if (dataType == 1 && cursor != null && cursor.getCount() > 0) {
			menu.findItem(R.id.menu_item_playlist_delete).setVisible(true);
			menu.findItem(R.id.menu_item_playlist_openas).setVisible(true);
			menu.findItem(R.id.menu_item_playlist_share).setVisible(true);
			menu.findItem(R.id.menu_item_playlist_fileinfo).setVisible(true);
		}
		// Kept for onContextItemSelected, the delete listener and the details dialog, which all
		// move the cursor back to this row.
		selectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// Positioned before any branch, as each one reads the long-pressed row.
		cursor.moveToPosition(selectedPosition);
		int itemId = aItem.getItemId();
		if (itemId == R.id.menu_item_playlist_delete) {
			String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
			MediaExplorerUtils.showDeleteConfirmDialog(this, title, deleteConfirmListener);
		} else if (itemId == R.id.menu_item_playlist_openas
				|| itemId == R.id.menu_item_playlist_share) {
			Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
			Intent intent;
			if (itemId == R.id.menu_item_playlist_openas) {
				intent = new Intent(Intent.ACTION_VIEW, uri);
			} else {
				intent = new Intent(Intent.ACTION_SEND);
				// Share sends the row's stored MIME type with the content URI; open passes only
				// the URI.
				intent.setType(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)));
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, R.string.no_such_app, Toast.LENGTH_SHORT).show();
			}
		} else if (itemId == R.id.menu_item_playlist_fileinfo) {
			// Dialog 4 is filled in onPrepareDialog each time it is shown.
			showDialog(4);
		}
		return super.onContextItemSelected(aItem);
	}

	// ---------------------------------------------------------------
	// Dialog
	// ---------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 4:
			View dialogView = getLayoutInflater().inflate(R.layout.layout_menu_file_info, null);
			// Kept because the dialog installs its view only when first shown, after onPrepareDialog.
			fileInfoText = (TextView) dialogView.findViewById(R.id.dialog_message);
			return new AlertDialog.Builder(this, R.style.DialogStyle)
					.setTitle(R.string.menu_title_detail)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(dialogView)
					.setPositiveButton(R.string.input_dialog_button_ok, null)
					.create();
		// A wait dialog that cannot be cancelled; reloadAfterMediaScan removes it.
		case 256:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.progress_wait_opensaveform));
			pd.setCancelable(false);
			return pd;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 4) {
			// The details of the row the context menu was opened on.
			cursor.moveToPosition(selectedPosition);
			Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
			// The row is queried again by id with the video projection, so the details come from
			// the store's current row.
			Cursor c = getContentResolver().query(uri,
					config.getVideoProjection(), null, null, null);
			String info = getString(R.string.file_info_no_data);
			// If the row is gone, the no-data text stays.
			if (c != null && c.moveToFirst()) {
				info = buildFileInfoText(c);
			}
			MediaExplorerUtils.closeCursorQuietly(c);
			fileInfoText.setText(info);
		}
		super.onPrepareDialog(id, dialog);
	}

	private String buildFileInfoText(Cursor c) {
		String title = c.getString(c.getColumnIndex(MediaStore.Video.Media.TITLE));
		float size = c.getFloat(c.getColumnIndex(MediaStore.Video.Media.SIZE));
		String fileSize;
		// Picks the largest unit whose value exceeds 1: 3,500,000 bytes is 0.0033 GB but 3.34 MB,
		// so mbFormat is used; exactly 1024 bytes gives 1, not above 1 KB, so it stays in bytes.
		if (size / 1073741824f > 1) {
			fileSize = MediaQueryHelper.gbFormat.format(size / 1073741824f);
		} else if (size / 1048576f > 1) {
			fileSize = MediaQueryHelper.mbFormat.format(size / 1048576f);
		} else if (size / 1024f > 1) {
			fileSize = MediaQueryHelper.kbFormat.format(size / 1024f);
		} else {
			fileSize = MediaQueryHelper.byteFormat.format(size);
		}
		int takenIndex = c.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
		// A null date taken, like an empty title or MIME type, is shown as a dash.
		String taken = c.isNull(takenIndex) ? "－" : MediaExplorerUtils.formatDate(c.getLong(takenIndex));
		String mime = c.getString(c.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
		return getString(R.string.file_info_title) + (TextUtils.isEmpty(title) ? "－" : title) + "\n"
				+ getString(R.string.file_info_duration)
				+ MediaExplorerUtils.formatDuration(c.getLong(c.getColumnIndex(MediaStore.Video.Media.DURATION))) + "\n"
				+ getString(R.string.file_info_size) + fileSize + "\n"
				+ getString(R.string.file_info_takendate) + taken + "\n"
				+ getString(R.string.file_info_path) + c.getString(c.getColumnIndex(MediaStore.Video.Media.DATA)) + "\n"
				+ getString(R.string.file_info_mime) + (TextUtils.isEmpty(mime) ? "－" : mime);
	}

	// ---------------------------------------------------------------
	// Media scan
	// ---------------------------------------------------------------
	private void registerMediaScanReceiver() {
		// Guarded so repeated calls register only one receiver.
		if (null == mediaScanReceiver) {
			mediaScanReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
						// A scan finishing while paused is replayed in onResume.
						if (isInForeground) {
							reloadAfterMediaScan();
						} else {
							hasPendingUpdate = true;
						}
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			// The scanner-finished broadcast carries a file: URI, and a filter with no data scheme
			// would not match an intent that has data.
			iFilter.addDataScheme("file");
			registerReceiver(mediaScanReceiver, iFilter);
		}
	}

	private void reloadAfterMediaScan() {
		// removeDialog also drops the saved dialog, so a later showDialog(256) builds it afresh.
		removeDialog(256);
		((MediaExplorer) getApplication()).showMountedToast();
		showLoading(200);
	}
}
