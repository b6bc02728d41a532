/*
 * Lists the device's images from the MediaStore in three listings: by title (dataType 2), by date
 * (6, through queryImageDates) and by folder bucket (12, through queryImageBuckets). Each listing
 * is shown as a list or a thumbnail grid, chosen by the key_image.disptype preference. Tapping a
 * date or folder row stores a filter in conditions, records the parent listing in savedPositions
 * and reloads as a filtered title listing; tapping an image opens ImagePlayStartActivity. The
 * inherited cursor, conditions, savedPositions and searchStrings fields are shared by the query,
 * menu, click and save-state methods, so each reads whatever the last reload or click left there.
 * A bottom panel mirrors the music playback state from PlaybackUtil.playbackService and play
 * broadcasts, and finished media scans trigger a reload, deferred through hasPendingUpdate while
 * the screen is paused.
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
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorer;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.Util.PlaybackUtil;
import com.pelvedex.android.mediaexplorer.adapters.DateGridAdapter;
import com.pelvedex.android.mediaexplorer.adapters.DateListAdapter;
import com.pelvedex.android.mediaexplorer.adapters.DateThumbnailGridAdapter;
import com.pelvedex.android.mediaexplorer.adapters.FolderGridAdapter;
import com.pelvedex.android.mediaexplorer.adapter.BucketListAdapter;
import com.pelvedex.android.mediaexplorer.adapters.FolderThumbnailGridAdapter;
import com.pelvedex.android.mediaexplorer.adapters.ImageGridAdapter;
import com.pelvedex.android.mediaexplorer.adapters.ImageListAdapter;
import com.pelvedex.android.mediaexplorer.adapters.ImageThumbnailGridAdapter;
import com.pelvedex.android.mediaexplorer.adapters.ImageThumbnailListAdapter;
import com.pelvedex.android.mediaexplorer.mediaplayer.AudioPlayActivity;
import com.pelvedex.android.mediaexplorer.mediaplayer.ImagePlayStartActivity;
import com.pelvedex.android.mediaexplorer.preferences.ImageSortPreference;

import com.pelvedex.android.mediaexplorer.Util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 画像選択／再生開始
 */
public class ImageListActivity extends AbsMediaListActivity {

	/**
	 * Holds the MIME_TYPE column of the image whose file info was built last; buildFileInfoText
	 * overwrites it on every call.
	 */
	private String mimeType = "";
	/**
	 * Scratch reference to PlaybackUtil.playbackService. Each user reads it fresh before use and
	 * sets it back to null afterwards. Because it is static, the static isPlayingNow shares the
	 * same field.
	 */
	private static IPlaybackService musicService;
	/** 再生／一時停止のボタン */
	private ImageView nowPlayButton = null;
	/** sdカードマウント／アンマウント時の処理 */
	private BroadcastReceiver mediaScanReceiver = null;
	/** 再生終了後、画面下部に表示する最後に再生した音楽かのパネルクリック */
	private View.OnClickListener lastPanelClickListener = new View.OnClickListener() {
		// The clear button drops the saved now-playing entry and hides both panels. The play
		// button opens the player with extras that ask it to keep the current audio rather than
		// reset it.
		public void onClick(View view) {
			if (view.getId() == R.id.Last_btn_clear) {
				resetPlayingInfo();
			} else if (view.getId() == R.id.Last_btn_play) {
				Intent i = new Intent(ImageListActivity.this,
						AudioPlayActivity.class);
				// NEW_TASK with CLEAR_TOP brings an existing player instance forward instead of
				// stacking a second one on top of it.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("ResetAudio", false);
				i.putExtra("lastButton", true);
				i.putExtra("status_play", true);
				startActivity(i);
			}
		}
	};
	/** 再生・一時停止のボタン */
	private View.OnClickListener playPauseClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Snapshot of the service taken at click time; when no service is bound the click does
			// nothing.
			musicService = PlaybackUtil.playbackService;

			if (musicService != null) {
				try {
					// When the service reports playing, it is paused. Otherwise it plays.
					// The button icon is refreshed afterwards in either case.
					if (musicService.isPlaying()) {
						musicService.pause();
					} else {
						musicService.play();
					}
					updatePlayButtonIcon();
				} catch (RemoteException ex) {
					Logger.error("MediaListActivity", "RemoteException :" + ex.getMessage());
				} finally {
					// The static field is cleared so it does not keep the service reference after
					// the click.
					if (musicService != null) {
						musicService = null;
					}
				}
			}
		}
	};

	/** 音楽の再生画面へ遷移 */
	private View.OnClickListener nowPanelClickListener = new View.OnClickListener() {
		// Opens the player screen without resetting the audio that is already loaded.
		public void onClick(View view) {
			Intent i = new Intent(ImageListActivity.this,
					AudioPlayActivity.class);
			i.putExtra("ResetAudio", false);
			startActivity(i);
		}
	};

	/**
	 * メディア再生時のブロードキャストレシーバー
	 */
	private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered in onStart for five actions: three play-state changes, a playback failure
			// and a layout change.
			String action = intent.getAction();
			musicService = PlaybackUtil.playbackService;

			if (action.equals("music.playinfochange")) {
				// 再生中の情報表示
				updatePlayingInfo();
			} else if (action.equals("music.playstatesstop")) {
				// On a stop broadcast the panels are hidden only when the service confirms it is
				// not playing. With no service, or with a service that is still playing, the
				// display is left unchanged.
				if (musicService != null) {
					try {
						if (musicService.isPlaying() == false) {
							// 再生情報を非表示にする
							hidePlayingInfo();
							return;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} else if (action.equals("music.playstateupdate")) {
				// 再生・一時停止のボタン切り替え
				if (findViewById(R.id.media_NowPlayingInformation)
						.getVisibility() == View.VISIBLE) {
					updatePlayButtonIcon();
				}
			} else if (action.equals("music.playstatesfailed")) {
				// A failed playback clears the stored now-playing entry and hides the panels.
				resetPlayingInfo();
			}
			if (musicService != null) {
				musicService = null;
			}
			// リスト・グリッドの切り替え
			if (intent.getAction().equals("changeLayout")) {
				MediaExplorerUtils.applyListStyle(context,
						findViewById(R.id.layout_listview), getListView());
			}
		}
	};

	/**
	 * Grid taps are forwarded with a null ListView, which tells onListItemClick to read the tapped
	 * row from gridView instead of the list.
	 */
	private AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			onListItemClick(null, v, position, id);
		}
	};

	/**
	 * Moves the shared cursor back to the row recorded by onCreateContextMenu. For dataType 0, 1
	 * and 2 it deletes the file at the DATA path, notifies other screens with an audio.deleted
	 * broadcast and reloads. Any other dataType treats the row as a playlist.
	 */
	private DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			cursor.moveToPosition(selectedPosition);
			if (dataType == 1
					|| dataType == 0
					|| dataType == 2) {

				String path = cursor.getString(cursor
						.getColumnIndex(MediaStore.MediaColumns.DATA));
				MediaExplorerUtils.deleteMediaFile(path, dataType,
						ImageListActivity.this);
				updatePlayingInfo();
				// A count of 1 means the row being deleted was the last one, so the empty state is
				// shown before the reload runs.
				if (getCurrentAdapter().getCount() == 1) {
					showEmptyState();
				}
				Intent intent = new Intent();
				intent.setAction("audio.deleted");
				// MediaStore.Audio.Media._ID and the image _ID both name the shared BaseColumns
				// _id column, so this reads the id of the current row.
				intent.putExtra("deleteaudioid", cursor.getInt(cursor
						.getColumnIndex(MediaStore.Audio.Media._ID)));
				sendBroadcast(intent);
				startLoadingNow();
			} else {
				int playlistId = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Audio.Playlists._ID));
				// A return of 0 from deletePlaylist is treated as failure and shown as a toast;
				// any other value reloads the listing.
				if (MediaExplorerUtils.deletePlaylist(
						ImageListActivity.this, playlistId) == 0) {
					String msg = getResources().getString(
							R.string.playlist_delete_error);
					Toast.makeText(ImageListActivity.this, msg,
							Toast.LENGTH_SHORT).show();
				} else {
					startLoadingNow();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The image thumbnail loader is shared by every thumbnail adapter and by the grid's scroll
		// listener.
		thumbnailLoader = MediaExplorerUtils.createAdapterForType(this, "image");
		// Registered once here and unregistered in onDestroy.
		registerMediaScanReceiver();
	}

	/**
	 * The scanner no longer answers the mount broadcast with ACTION_MEDIA_SCANNER_FINISHED, so the
	 * storage is scanned here and the finished branch of mediaScanReceiver runs when it is done.
	 */
	@Override
	public void rescanMedia() {
		super.rescanMedia();
		new ThumbnailLoaderFactory(getApplicationContext(), Environment
				.getExternalStorageDirectory().getAbsolutePath(), null,
				new MediaScanListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						// Uses the same foreground check as mediaScanReceiver: a scan that
						// finishes while paused is replayed by onResume.
						if (isInForeground) {
							reloadAfterMediaScan();
						} else {
							hasPendingUpdate = true;
						}
					}
				});
	}

	// ---------------------------------------------------------------
	// Context Menu
	// ---------------------------------------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is cleared after the superclass has run, so only the items inflated below
		// remain.
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contextmenu_autoscan, menu);

		menu.setHeaderTitle(R.string.explorer_contextmenu_title);
		// Both secret-folder items start hidden; only an image row under external storage can turn
		// one of them on below.
		menu.findItem(R.id.menu_item_secret_mode).setVisible(false);
		menu.findItem(R.id.menu_item_restore_secret_mode).setVisible(false);
		// In the title listing with at least one row, delete, open-as, share and file-info are
		// enabled for the long-pressed row.
		if (dataType == 2) {
			if (cursor != null && cursor.getCount() > 0) {
				menu.findItem(R.id.menu_item_playlist_delete).setVisible(true);
				menu.findItem(R.id.menu_item_playlist_openas).setVisible(true);
				menu.findItem(R.id.menu_item_playlist_share).setVisible(true);
				menu.findItem(R.id.menu_item_playlist_fileinfo)
						.setVisible(true);

				int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
				boolean hasFile = cursor.moveToPosition(position);
				if (hasFile) {
					String path = cursor.getString(cursor
							.getColumnIndex(MediaStore.MediaColumns.DATA));
					// Paths under secretFolderPath offer restore, and other paths on external
					// storage offer move-to-secret. Paths outside external storage keep both items
					// hidden.
					if (path != null
							&& path.startsWith(Environment
									.getExternalStorageDirectory()
									.getAbsolutePath())) {
						if (path.startsWith(MediaQueryHelper.secretFolderPath)) {
							menu.findItem(R.id.menu_item_secret_mode)
									.setVisible(false);
							menu.findItem(R.id.menu_item_restore_secret_mode)
									.setVisible(true);
						} else {
							menu.findItem(R.id.menu_item_secret_mode)
									.setVisible(true);
							menu.findItem(R.id.menu_item_restore_secret_mode)
									.setVisible(false);
						}
					}
				}
			}
		} else if (MediaExplorerUtils.getSdkVersion() >= Build.VERSION_CODES.ECLAIR) {
			if (dataType == 12
					|| dataType == 6) {
				if (cursor != null && cursor.getCount() > 0) {
					menu.setHeaderTitle(R.string.explorer_contextmenu_title);
					menu.findItem(R.id.menu_item_images_slideshow).setVisible(
							true);
				}
			}
		}

		// selectedPosition is later read by onContextItemSelected, deleteConfirmListener and
		// collectImagePaths. The cast relies on the list and grid both supplying
		// AdapterContextMenuInfo. Right after this line the move-to-secret item is hidden again,
		// so restore is the only secret item that can end up visible.
		selectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		//非対応メニュー
		menu.findItem(R.id.menu_item_secret_mode).setVisible(false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {

		// The default target is ImagePlayStartActivity; the new-playlist and slideshow branches
		// reuse this intent.
		Intent intent = new Intent(this,
				ImagePlayStartActivity.class);
		// Every column read below refers to the long-pressed row, so the shared cursor is moved
		// there first.
		cursor.moveToPosition(selectedPosition);

		// Starts a name input prefilled with the playlist NAME column, using request code 1.
		if (aItem.getItemId() == R.id.menu_item_playlist_rename) {
			Intent input = new Intent(this, InputDialogActivity.class).putExtra(
					"LabelText", getString(R.string.input_new_name));
			startActivityForResult(input.putExtra("InitValue",
					cursor.getString(cursor
							.getColumnIndex(MediaStore.Audio.Playlists.NAME))),
					1);
		} else if (aItem.getItemId() == R.id.menu_item_playlist_delete) {
			// The title listing shows the image TITLE in the confirmation, and other listings show
			// the playlist NAME. Confirming runs deleteConfirmListener.
			if (dataType == 2) {

				// ファイル削除
				int titleIdx = cursor
						.getColumnIndex(MediaStore.Audio.Media.TITLE);
				String title = cursor.getString(titleIdx);
				MediaExplorerUtils.showDeleteConfirmDialog(this, title,
						deleteConfirmListener);
			} else {
				int nameIdx = cursor
						.getColumnIndex(MediaStore.Audio.Playlists.NAME);
				String name = cursor.getString(nameIdx);
				MediaExplorerUtils.showDeleteConfirmDialog(this, name,
						deleteConfirmListener);
			}
		} else if (aItem.getItemId() == R.id.menu_item_playlist_clear) {
			int playlistId = cursor.getInt(cursor
					.getColumnIndex(MediaStore.Audio.Playlists._ID));
			MediaExplorerUtils.clearPlaylist(this, playlistId);
			startLoadingNow();
		} else if (aItem.getItemId() == R.id.menu_item_playlist_remove) {
			// The playlist id is taken from conditions under "_id"; Integer.valueOf throws
			// NumberFormatException when that entry is absent.
			int[] tracks = new int[] { cursor.getInt(cursor
					.getColumnIndex(MediaStore.Audio.Media._ID)) };
			int playlistId = Integer.valueOf(conditions.get("_id")).intValue();
			MediaExplorerUtils.removeTracksFromPlaylist(this, tracks,
					playlistId);
			startLoadingNow();
		} else if (aItem.getItemId() == 2) { // add to new playlist
			intent.putExtra("LabelText", getString(R.string.playlist_new_title));
			startActivityForResult(intent, 2);
		} else if (aItem.getItemId() == 3) { // add to existing playlist
			int[] list = new int[1];
			list[0] = cursor.getInt(cursor
					.getColumnIndex(MediaStore.Audio.Media._ID));
			MediaExplorerUtils.addTracksToPlaylist(this, list, aItem
					.getIntent().getIntExtra("playlist", 0));
			// Returns true directly here, so the superclass does not also handle this item.
			return true;
		} else if (aItem.getItemId() == R.id.menu_item_playlist_openas) {
			// The content URI is the images EXTERNAL_CONTENT_URI with the row's _ID appended.
			// config records the current media type and sort before the app leaves the screen.
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
			config.setMediaType(dataType);
			config.setSortOrder(sortName);
			// When no app handles ACTION_VIEW for the URI, the exception is turned into a toast.
			try {
				intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, R.string.no_such_app,
						Toast.LENGTH_SHORT).show();
			}
		} else if (aItem.getItemId() == R.id.menu_item_playlist_share) {
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
			// The row's own MIME_TYPE is the share type, and the image URI goes in EXTRA_STREAM.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, R.string.no_such_app,
						Toast.LENGTH_SHORT).show();
			}
		} else if (aItem.getItemId() == R.id.menu_item_playlist_fileinfo) {
			// Dialog 4 is built once in onCreateDialog, and onPrepareDialog refreshes it for the
			// current row.
			showDialog(4);
		} else if (aItem.getItemId() == R.id.menu_item_images_slideshow) {
			// Finds the first image of the selected group and starts a slideshow from it. In list
			// mode (viewMode 0) a selectedPosition of 0 or less means every image ("all"); any
			// other row uses that date or folder key. Grid mode always uses the group key.
			int viewMode = MediaExplorerSetting.getPrefInt(this,
					"key_image.disptype", 1);

			String sort = getSortKey();
			String queryId = null;
			Cursor innerCursor = null;
			Uri uri = null;
			if (viewMode == 0) {
				// Steps the shared cursor back one row, so in list mode getCurrentKeyValue reads
				// the row before selectedPosition.
				cursor.moveToPrevious();
				if (selectedPosition <= 0) {
					queryId = "all";
					innerCursor = queryImageIds(getApplicationContext(), sort);
				} else {
					queryId = getCurrentKeyValue();
					innerCursor = queryCurrentImages(queryId, sort);
				}
			} else {
				queryId = getCurrentKeyValue();
				innerCursor = queryCurrentImages(queryId, sort);
			}

			// When the query returns no rows, uri stays null and no slideshow starts.
			if (innerCursor.moveToFirst()) {
				try {
					String firstId = innerCursor.getString(innerCursor
							.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));

					uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, firstId);

				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				} catch (CursorIndexOutOfBoundsException ex) {
					ex.printStackTrace();
				}
			}
			// The inner cursor is needed only for the first id, so it is closed before the
			// activity starts.
			MediaExplorerUtils.closeCursorQuietly(innerCursor);
			if (uri != null && queryId != null) {
				uri = uri.buildUpon()
						.appendQueryParameter("queryId", queryId)
						.appendQueryParameter("sort", sort).build();
				intent.putExtra("slideshow", true);
				intent.putExtra("formality", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setData(uri);
				startActivity(intent);
			}
		} else if (aItem.getItemId() == R.id.menu_item_secret_mode) {
			// Dialog 512 asks for confirmation before HideTask moves the collected paths.
			showDialog(512);
		} else if (aItem.getItemId() == R.id.menu_item_restore_secret_mode) {
			// Restore runs at once without confirmation. It takes the same path list that the hide
			// confirmation would use.
			List<String> paths = this.collectImagePaths();
			RestoreTask task = new RestoreTask();
			task.execute(paths);
		}

		// Every branch except item 3 also passes the item to the superclass and returns its
		// result.
		return super.onContextItemSelected(aItem);
	}

	// ---------------------------------------------------------------
	// Option Menu
	// ---------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_autoscan, menu);
		// The URL input item is hidden here and again in populateOptionMenu each time the menu is
		// prepared.
		menu.findItem(R.id.menu_input).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Visibility is recomputed every time the menu opens, because dataType and savedPositions
		// change as the user navigates.
		populateOptionMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void populateOptionMenu(Menu menu) {
		menu.findItem(R.id.menu_input).setVisible(false);
		// In the title listing every sort item is shown unless it was opened from the date listing
		// (savedPositions key 6); in that case the sort submenu is hidden. The date listing offers
		// only date sorts, and the folder listing offers name and date sorts. In both of those,
		// search is visible but disabled.
		switch (dataType) {
		case 2:
			if (!savedPositions.containsKey(6)) {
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
		case 12:
			menu.findItem(R.id.menu_sort).setVisible(true);
			menu.findItem(R.id.menu_item_sort_name_up).setVisible(true);
			menu.findItem(R.id.menu_item_sort_name_down).setVisible(true);
			menu.findItem(R.id.menu_item_sort_size_up).setVisible(false);
			menu.findItem(R.id.menu_item_sort_size_down).setVisible(false);
			menu.findItem(R.id.menu_item_sort_date_up).setVisible(true);
			menu.findItem(R.id.menu_item_sort_date_down).setVisible(true);
			menu.findItem(R.id.menu_search).setVisible(true);
			menu.findItem(R.id.menu_search).setEnabled(false);
			break;
		case 6:
			menu.findItem(R.id.menu_sort).setVisible(true);
			menu.findItem(R.id.menu_item_sort_name_up).setVisible(false);
			menu.findItem(R.id.menu_item_sort_name_down).setVisible(false);
			menu.findItem(R.id.menu_item_sort_size_up).setVisible(false);
			menu.findItem(R.id.menu_item_sort_size_down).setVisible(false);
			menu.findItem(R.id.menu_item_sort_date_up).setVisible(true);
			menu.findItem(R.id.menu_item_sort_date_down).setVisible(true);
			menu.findItem(R.id.menu_search).setVisible(true);
			menu.findItem(R.id.menu_search).setEnabled(false);
		default:
			break;
		}
		// The manual refresh item appears only below KITKAT.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			menu.findItem(R.id.menu_refresh).setVisible(true);
		} else {
			menu.findItem(R.id.menu_refresh).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleOptionItem(item);
	}

	@Override
	protected boolean handleOptionItem(MenuItem item) {
		// The chosen item id is stored as the sort type in the preference slot of the current
		// listing. A title listing opened from a folder (savedPositions key 12) writes the
		// folder-title slot. The search for this listing is then dropped and the data reloaded.
		if (item.getGroupId() == R.id.menu_group_sort) {
			int columnType = item.getItemId();
			ImageSortPreference sortHelper = ImageSortPreference.getInstance();
			switch (dataType) {
			case 2:
				if (savedPositions.containsKey(12)) {
					sortHelper.setFolderTitleSortType(this, columnType);
				} else {
					sortHelper.setTitleSortType(this, columnType);
				}
				break;
			case 6:
				sortHelper.setDateSortType(this, columnType);
				break;
			case 12:
				sortHelper.setFolderSortType(this, columnType);
				break;
			default:
				break;
			}
			clearSearchAndReload();
			return true;

		} else if (item.getItemId() == R.id.menu_input) {
			Intent intent = new Intent(ImageListActivity.this,
					InputDialogActivity.class).putExtra("LabelText",
					getResources().getString(R.string.input_url));
			startActivityForResult(intent, 0);
		} else if (item.getItemId() == R.id.menu_setting) {
			Intent intent = new Intent(this, MediaExplorerSetting.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.menu_about) {
			MediaExplorerUtils.showAppInfoDialog(this);
		} else if (item.getItemId() == R.id.menu_help) {
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.menu_refresh) {
			rescanMedia();
		} else if (item.getItemId() == R.id.menu_search) {
			showSearchInput();
		}
		// Items other than sort items return false even after they have been handled here.
		return false;
	}

	// ---------------------------------------------------------------
	// Dialog
	// ---------------------------------------------------------------
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialogs 1 and 5 check the row that matches sortType: title gives 0, bucket_display_name
		// gives 1, datetaken gives 2, and any other value gives 0.
		switch (id) {
		case 1:
			int checkedIndex = 0;
			if (sortType.equals("title")) {
				checkedIndex = 0;
			} else if (sortType.equals("bucket_display_name")) {
				checkedIndex = 1;
			} else if (sortType.equals("datetaken")) {
				checkedIndex = 2;
			} else {
				checkedIndex = 0;
			}
			ListView listView = (ListView) dialog
					.findViewById(android.R.id.list);
			listView.setItemChecked(checkedIndex, true);
			break;
		case 4:
			// The info dialog is requeried for the cursor's current row every time it is shown.
			// When the row is missing, the old text stays and the method returns without calling
			// the superclass.
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
			Cursor infoCursor = getContentResolver().query(
					uri,
					config.getImageProjection(),
					null, null,
					null);
			if (infoCursor != null && infoCursor.getCount() > 0) {
				buildFileInfoText(infoCursor);
				if (infoCursor != null && !infoCursor.isClosed()) {
					// buildFileInfoText has already closed this cursor, so the isClosed check
					// normally skips this second close.
					MediaExplorerUtils.closeCursorQuietly(infoCursor);
				}
				TextView messageView = (TextView) dialog
						.findViewById(R.id.dialog_message);
				messageView.setText(fileInfo);
			} else {
				MediaExplorerUtils.closeCursorQuietly(infoCursor);
				return;
			}

			break;
		case 5:
			if (sortType.equals("title")) {
				checkedIndex = 0;
			} else if (sortType.equals("bucket_display_name")) {
				checkedIndex = 1;
			} else if (sortType
					.equals(MediaStore.Images.ImageColumns.DATE_TAKEN)) {
				checkedIndex = 2;
			} else {
				checkedIndex = 0;
			}
			ListView listGrid = (ListView) dialog
					.findViewById(android.R.id.list);
			listGrid.setItemChecked(checkedIndex, true);
			break;

		default:
			break;
		}

		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		View dialogView;
		switch (id) {
		case 4:
			// Builds the file-info dialog from the current row. A null or empty result falls back
			// to the inherited createInfoDialog.
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
			Cursor infoCursor = getContentResolver().query(
					uri,
					config.getImageProjection(),
					null,null,
					null);
			if (infoCursor == null) {
				dialog = createInfoDialog();
			} else if (infoCursor.getCount() <= 0) {
				MediaExplorerUtils.closeCursorQuietly(infoCursor);
				dialog = createInfoDialog();
			} else {
				buildFileInfoText(infoCursor);

				dialogView = getLayoutInflater().inflate(
						R.layout.layout_menu_file_info, null);
				TextView messageView = (TextView) dialogView
						.findViewById(R.id.dialog_message);
				messageView.setText(fileInfo);
				if (infoCursor != null && !infoCursor.isClosed()) {
					MediaExplorerUtils.closeCursorQuietly(infoCursor);
				}
				dialog = new AlertDialog.Builder(this, R.style.DialogStyle)
						.setTitle(R.string.menu_title_detail)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(dialogView)
						.setPositiveButton(R.string.input_dialog_button_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}

								}).create();
			}
			break;
		case 256:
			// Dialog 256 cannot be cancelled by the user; reloadAfterMediaScan removes it.
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.progress_wait_opensaveform));
			pd.setCancelable(false);
			dialog = pd;
			break;
		case 512:
			// Both buttons call removeDialog(512), so the confirmation is rebuilt on its next use
			// instead of being reused.
			dialog = new AlertDialog.Builder(this, R.style.DialogStyle)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.dialog_titile_move_secret_folder)
					.setMessage(R.string.dialog_message_move_secret_folder)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									List<String> paths = collectImagePaths();
									HideTask task = ImageListActivity.this.new HideTask();
									task.execute(paths);
									removeDialog(512);
								}
							})
					.setNegativeButton(android.R.string.cancel,	new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(512);
						}
					}).create();
			break;
		default:
			// Other ids, such as the finish confirmation 0 shown by the back key, are built by the
			// superclass.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onLowMemory() {
		// Only the plain list and grid adapters used below ECLAIR have a cache to clear.
		if (adapter instanceof ImageListAdapter) {
			((ImageListAdapter) adapter).clearCache();
		} else if (adapter instanceof ImageGridAdapter) {
			((ImageGridAdapter) adapter).clearCache();
		}
		super.onLowMemory();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Request 0 plays a typed URL through AudioPlayActivity. Request 3 stores search text for
		// the current dataType and reloads. Both read the result intent only on RESULT_OK.
		switch (requestCode) {
		case 0: // url
			if (resultCode == RESULT_OK) {
				String urlPath = intent.getStringExtra("InputValue");
				if (urlPath != null && urlPath.length() > 0) {
					Intent playIntent = new Intent(this, AudioPlayActivity.class).putExtra("MediaType",
							dataType).putExtra("Index", 1).putExtra("UrlPath", urlPath);
					playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					playIntent.setData(Uri.parse(urlPath));
					startActivity(playIntent);
				}
			}
			break;
		case 3:
			if (resultCode == RESULT_OK) {
				String searchString = intent.getStringExtra("InputValue");
				// Search text is keyed by dataType, so each listing keeps its own search and a new
				// entry replaces the old one.
				if (searchStrings.containsKey(dataType)) {
					searchStrings.remove(Integer.valueOf(dataType));
				}
				searchStrings.put(Integer.valueOf(dataType), searchString);
				startLoadingNow();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The playback receiver is registered here and unregistered only in onDestroy.
		IntentFilter f = new IntentFilter();
		f.addAction("music.playinfochange");
		f.addAction("music.playstateupdate");
		f.addAction("music.playstatesstop");
		f.addAction("changeLayout");
		f.addAction("music.playstatesfailed");
		registerReceiver(playbackReceiver, f);
		// Both panels are hidden and the padding reset before loading; onResume later calls
		// updatePlayingInfo to show the right panel.
		setListBottomPadding(0);

		View nowView = findViewById(R.id.media_NowPlayingInformation);
		View lastView = findViewById(R.id.media_LastPlayingInformation);
		if (lastView != null) {
			lastView.setVisibility(View.GONE);
		}
		if (nowView != null) {
			nowView.setVisibility(View.GONE);
		}
		startLoadingNow();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// key_preference_disp defaults to "1". Any other value makes the title listing request a
		// second load.
		String dispSetting = prefs.getString("key_preference_disp", "1");
		if ((2 == dataType) && !("1".equals(dispSetting))) {
			startLoadingNow();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scan listeners read this flag to decide between reloading now and setting
		// hasPendingUpdate.
		isInForeground = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The playing panel and the list style are refreshed every time the screen returns to the
		// foreground.
		updatePlayingInfo();

		MediaExplorerUtils.applyListStyle(getApplicationContext(),
				findViewById(R.id.layout_listview), getListView());
		isInForeground = true;
		// Replays a scan that finished while the screen was paused, then clears the flag so it
		// runs only once.
		if (hasPendingUpdate) {
			reloadAfterMediaScan();
			hasPendingUpdate = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Adapters are released before the cursor they read is closed, and the cursor before the
		// maps are cleared.
		releaseViews();
		releaseAdapter();
		MediaExplorerUtils.closeCursorQuietly(cursor);
		if (nowPlayButton != null) {
			nowPlayButton = null;
		}
		if (conditions != null) {
			conditions.clear();
		}
		if (searchStrings != null) {
			searchStrings.clear();
		}

		if (null != mediaScanReceiver) {
			unregisterReceiver(mediaScanReceiver);
		}

		// playbackReceiver is nulled after unregistering, so a second onDestroy pass cannot
		// unregister it twice.
		if (null != playbackReceiver) {
			unregisterReceiver(playbackReceiver);
			playbackReceiver = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the activity is finishing, every key is consumed and ignored.
		if (isFinishing()) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In a filtered title listing, back returns to the parent listing. For example,
			// conditions {bucket_id: "7", bucket_display_name: "DCIM"} becomes dataType 12 with
			// both keys removed, and the data reloads. When conditions is not empty but dataType
			// is not 2, the key is consumed and nothing changes.
			if (conditions.size() > 0) {
				if (dataType == 2) {
					if (conditions.containsKey("datetaken")) {
						sortName = "datetaken";
						dataType = 6;
						conditions.remove("datetaken");
						startLoadingNow();
					}
					if (conditions.containsKey("bucket_id")) {
						sortName = "bucket_display_name";
						dataType = 12;
						conditions.remove("bucket_id");
						conditions.remove("bucket_display_name");
						startLoadingNow();
					}
				}
			} else {
				// At the top level, back asks for confirmation through dialog 0 unless
				// key_finish_confirm (default true) is off.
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

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// ArrayAdapter(タブ選択時のリスト)
		if (l != null && l.getAdapter() instanceof ArrayAdapter) {
			return;
		}
		// A null ListView means the tap came from gridItemClickListener, so the row is taken from
		// gridView.
		Cursor c = l != null ? (Cursor) l.getItemAtPosition(position)
				: (Cursor) gridView.getItemAtPosition(position);
		if (c == null || c.getCount() == 0) {
			return;
		}
		Intent i = null;
		String key = null;
		switch (dataType) {
		// In the title listing the position is remembered for the return trip, and the code falls
		// through to open the image below.
		case 2:
			i = new Intent(this, ImagePlayStartActivity.class);
			savedPositions.put(2, position);
			break;
		// A tapped date row becomes the datetaken filter of a title listing. In list mode row 0
		// gives a null key; other rows read _ID from the activity's cursor field at its current
		// row. A null value becomes "".
		case 6:
			if (conditions.containsKey("datetaken")) {
				conditions.remove("datetaken");
			}
			if (l != null && position == 0) {
				key = null;
			} else {
				if (!cursor.isClosed()) {
					key = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				}
				if (key == null) {
					key = "";
				}
			}
			// The key left in savedPositions records which parent listing the image list was
			// opened from. getSortOrder and handleOptionItem use it to pick the date or
			// folder sort. The other two keys are removed so that only one parent is recorded.
			savedPositions.put(6, position);
			savedPositions.remove(Integer.valueOf(2));
			savedPositions.remove(Integer.valueOf(12));
			conditions.put("datetaken", key);
			// The filtered listing starts sorted by title, and the date filter stays in conditions
			// for the query in hasData.
			sortName = "title ASC";
			dataType = 2;
			startLoadingNow();
			return;
		// A tapped folder row becomes bucket_id and bucket_display_name filters. In list mode row
		// 0 stores null for both keys; otherwise a null bucket id becomes "" while the name may
		// stay null.
		case 12:
			if (conditions.containsKey("bucket_id")) {
				conditions.remove("bucket_id");
			}
			if (conditions.containsKey("bucket_display_name")) {
				conditions.remove("bucket_display_name");
			}
			String name = null;
			if (l != null && position == 0) {
				key = null;
			} else {
				if (!cursor.isClosed()) {
					key = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
					name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				}
				if (key == null) {
					key = "";
				}
			}
			savedPositions.put(12, position);
			savedPositions.remove(Integer.valueOf(2));
			savedPositions.remove(Integer.valueOf(6));
			conditions.put("bucket_id", key);
			conditions.put("bucket_display_name", name);
			sortName = "title ASC";
			dataType = 2;
			startLoadingNow();
			return;
		default:
			i = new Intent();
			break;
		}

		// key takes the DATA path for the viewer. If the row cursor is already closed, the row is
		// fetched from the view again. An out-of-bounds read leaves key null, and the viewer is
		// still started.
		try {
			if (!c.isClosed()) {
				key = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
			} else {
				c = l != null ? (Cursor) l.getItemAtPosition(position)
						: (Cursor) gridView.getItemAtPosition(position);
				key = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
			}
		} catch (CursorIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		// The data URI comes from the adapter row id, not from the cursor. For example, id 57
		// gives .../images/media/57.
		i.setData(ContentUris.withAppendedId(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
		i.putExtra("MediaType", dataType);
		i.putExtra("Index", position);
		i.putExtra("intent file path", key);
		i.putExtra("formality", true);
		// config records the media type and the current sort order so that the viewer can rebuild
		// the same ordering.
		config.setMediaType(dataType);
		config.setSortOrder(getSortOrder());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	protected boolean hasData() {
		// Closes the previous cursor, queries a new one for the current listing and builds the
		// list or grid adapter. Returns false when storage is not mounted, the query returns null,
		// or there are no rows.
		getListView().setOnCreateContextMenuListener(this);
		getListView().clearTextFilter();

		MediaQueryHelper.closeCursor(cursor);

		// Search text kept for unrelated dataTypes is dropped before the query.
		clearStaleSearch();

		if (!isMediaMounted()) {
			return false;
		}
		if (dataType == 6) {
			cursor = config.queryImageDates(this, getSortOrder());
		} else if (dataType == 12) {
			cursor = config.queryImageBuckets(this, getSortOrder());
		} else {
			// The title listing applies the date or folder filter in conditions and this listing's
			// search text.
			cursor = config.queryFiltered(this, dataType,
					getSortOrder(), conditions, searchStrings);
		}
		if (cursor == null) {
			return false;
		}
		if (cursor.getCount() > 0) {
			int viewMode = MediaExplorerSetting.getPrefInt(this,
					"key_image.disptype", 1);
			// viewMode 0 builds the list and 1 builds the grid. Any other stored value builds
			// neither but still returns true.
			if (viewMode == 0) {
				releaseAdapterForList();
				showListView();
			} else if (viewMode == 1) {
				releaseAdapterForGrid();
				showThumbnailGrid();
			}
			updatePlayingInfo();
			return true;
		}
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State is written into the bundle before the superclass saves its own view state.
		saveState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Sort order for the slideshow and collectImagePaths. Date uses the date slot, folder uses the
	 * folder-title slot, and the title listing uses the title slot. It passes true to
	 * getVideoSortOrder, where getSortOrder passes false.
	 */
	private String getSortKey() {
		ImageSortPreference sortHelper = ImageSortPreference.getInstance();
		int sortType = sortHelper.getTitleSortType(getApplicationContext());
		if (dataType == 6) {
			sortType = sortHelper.getDateSortType(getApplicationContext());
		} else if (dataType == 12) {
			sortType = sortHelper
					.getFolderTitleSortType(getApplicationContext());
		}

		return getSortOrder(sortType, dataType);
	}

	private String getSortOrder(int sortType, int type) {
		return MediaExplorerUtils.getVideoSortOrder(sortType, type, true);
	}

	/**
	 * 表示モード（リスト・グリッド）の切り替え
	 */
	@Override
	void onViewModeChange() {
		// Toggles between list (0) and grid (1). Other stored values are left unchanged. hasData
		// then rebuilds the view at once without going through startLoadingNow.
		int dispType = MediaExplorerSetting.getPrefInt(this,
				"key_image.disptype", 1);

		if (dispType == 0) {
			MediaExplorerSetting.putPrefInt(this, "key_image.disptype", 1);
		} else if (dispType == 1) {
			MediaExplorerSetting.putPrefInt(this, "key_image.disptype", 0);
		}
		hasData();
	}

	@Override
	boolean deleteMediaStoreEntry(String path) {
		// An empty or null path removes nothing and returns false.
		if(TextUtils.isEmpty(path)){
			return false;
		}
		ContentResolver cr = getContentResolver();
		// The path is passed as a bound selection argument, so characters such as quotes in it are
		// not read as SQL.
		int deleted = cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{path});
		boolean success = deleted > 0;
		// Observers are notified only when at least one row was deleted.
		if (success) {
			cr.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		}
		return success;
	}

	@Override
	protected void onLoadFinished() {
		// Builds the header and window title. The date and folder listings show "Date" or
		// "Folder". The title listing shows a breadcrumb chosen by key_image.dispmode, which
		// onDisplayTypeChanged writes; for example, dispmode "datetaken" with a stored "" filter
		// gives "Date > No date", and with no filter gives "Date > All".
		StringBuffer where = new StringBuffer();
		switch (dataType) {
		case 6:
			where.append("Date");
			break;
		case 12:
			where.append("Folder");
			break;
		case 2:
			String sort = MediaExplorerSetting.getPrefString(this,
					"key_image.dispmode", "title");
			if (sort.endsWith(MediaStore.Images.Media.DATE_TAKEN)) {
				String date = conditions
						.get(MediaStore.Images.Media.DATE_TAKEN);
				where.append("Date").append(" > ");
				if (date != null) {
					date = TextUtils.isEmpty(date) ? "No date" : date;
					where.append(date);
				} else {
					where.append("All");
				}
			} else if (sort.endsWith(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)) {
				String folder = conditions
						.get(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				where.append("Folder").append(" > ");
				if (folder != null) {
					folder = TextUtils.isEmpty(folder) ? "No name" : folder;
					where.append(folder);
				} else {
					where.append("All");
				}
			} else {
				where.append("Title");
			}
			break;
		}
		TextView left = (TextView) findViewById(R.id.left_text);
		left.setText(where);
		setTitle(where);
	}

	/**
	 * 再生・一時停止ボタンのアイコンを更新
	 */
	public void updatePlayButtonIcon() {
		// nowPlayButton stays null until showNowPlaying stores it, and until then calls do
		// nothing.
		if (nowPlayButton != null) {
			// The flag passed is the inverse of the service state, so the play icon appears when
			// the service is not playing and the pause icon when it is.
			nowPlayButton.setImageResource(getPlayButtonIcon(this, !isPlayingNow()));
		}
	}

	/**
	 * リスト・グリッドの開放
	 */
	protected void releaseAdapter() {
		// Only the adapters used below ECLAIR have recycle; the field is nulled in every case.
		if (adapter != null) {
			if (adapter instanceof ImageListAdapter) {
				((ImageListAdapter) adapter).recycle();
			} else if (adapter instanceof ImageGridAdapter) {
				((ImageGridAdapter) adapter).recycle();
			}
			adapter = null;
		}
	}

	/**
	 * グリッドの開放
	 */
	void releaseAdapterForGrid() {
		if (adapter instanceof ImageGridAdapter) {
			((ImageGridAdapter) adapter).recycle();
		}
		adapter = null;
	}

	/**
	 * リスト表示前のアダプター開放
	 */
	void releaseAdapterForList() {
		// Date and folder thumbnail grid adapters are dropped without recycling. An
		// ImageListAdapter is recycled only outside the title listing. The field is nulled in
		// every case.
		if (adapter instanceof ImageGridAdapter) {
			((ImageGridAdapter) adapter).recycle();
		} else if (adapter instanceof DateThumbnailGridAdapter
				|| adapter instanceof FolderThumbnailGridAdapter) {
			// do nothing
		} else if (dataType != 2) {
			if (adapter instanceof ImageListAdapter) {
				((ImageListAdapter) adapter).recycle();
			}
		}
		adapter = null;
	}

	/**
	 * 表示中のデータ種別に応じたソート順の取得
	 */
	String getSortOrder() {
		// A filtered title listing uses the sort slot of the listing it was opened from. The
		// folder key 12 in savedPositions is checked before the date key 6, and with neither it
		// uses the title slot. For dataTypes other than 2, 6 and 12, the sort type stays 0.
		ImageSortPreference sortHelper = ImageSortPreference.getInstance();
		int sortType = 0;
		switch (dataType) {
		case 2:
			if (savedPositions.containsKey(12)) {
				sortType = sortHelper.getFolderTitleSortType(this);
			} else if (savedPositions.containsKey(6)) {
				sortType = sortHelper.getDateSortType(this);
			} else {
				sortType = sortHelper.getTitleSortType(this);
			}
			break;
		case 6:
			sortType = sortHelper.getDateSortType(this);
			break;
		case 12:
			sortType = sortHelper.getFolderSortType(this);
			break;
		default:
			break;
		}

		return MediaExplorerUtils.getVideoSortOrder(sortType,
				dataType, false);
	}

	/**
	 * メディアのマウント・スキャン完了の通知を受け取るレシーバーを登録
	 */
	public void registerMediaScanReceiver() {
		// The null check keeps one receiver instance, so repeated calls cannot register it twice.
		if (null == mediaScanReceiver) {
			// META-DATA再インポートが終わった通知を受け取る
			mediaScanReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Eject and unmount broadcasts are received but trigger no action.
					if (action.equals(Intent.ACTION_MEDIA_EJECT)
							|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {

					} else if (action
							.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
						// isInForeground is true only between onResume and onPause. A scan that finishes
						// while the screen is paused is deferred through hasPendingUpdate and
						// replayed in onResume.
						if (isInForeground) {
							reloadAfterMediaScan();
						} else {
							hasPendingUpdate = true;
						}
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			// These media broadcasts carry a file URI as data, and an IntentFilter with no data
			// scheme does not match intents that have data.
			iFilter.addDataScheme("file");
			registerReceiver(mediaScanReceiver, iFilter);
		}
	}

	/**
	 * 再生ボタンなどアイコンの再表示
	 */
	private void updatePlayingInfo() {
		// Hides both panels first. Then it shows the now-playing panel when the service reports a
		// current track, otherwise the last-played panel, which resets itself when nothing was
		// saved.
		applyColorScheme(this);
		setListBottomPadding(0);

		View nowView = findViewById(R.id.media_NowPlayingInformation);
		View lastView = findViewById(R.id.media_LastPlayingInformation);
		if (lastView != null) {
			lastView.setVisibility(View.GONE);
		}
		if (nowView != null) {
			nowView.setVisibility(View.GONE);
		}
		int currentId = getCurrentPlayingId();
		if (currentId != -1) {
			nowView.setOnClickListener(nowPanelClickListener);
			showNowPlaying(nowView, currentId);
		} else {
			showLastPlaying(lastView);
		}
	}

	/**
	 * カラースキームの設定 0: 標準 1: ブラック 5: パステルカラー
	 */
	private void applyColorScheme(Context context) {
		// Schemes 0 and 1 use white text with a black shadow, and scheme 5 uses RGB 123,132,165
		// with a white shadow. Any other value leaves the panel views unchanged.
		int colorSchemeSettings = getColorationSetting(context);
		switch (colorSchemeSettings) {
		case 0:

			findViewById(R.id.media_LastPlayingInformation)
					.setBackgroundResource(R.drawable.list_controler_back);
			findViewById(R.id.media_NowPlayingInformation)
					.setBackgroundResource(R.drawable.bg_list_controler_back);
			((ImageView) findViewById(R.id.Last_btn_clear))
					.setImageResource(R.drawable.bg_mediacontrol_close);
			((ImageView) findViewById(R.id.Last_btn_play))
					.setImageResource(R.drawable.bg_mediacontrol_play);
			((ImageView) findViewById(R.id.last_list_controler_icon_music))
					.setImageResource(R.drawable.list_controler_icon_music);
			((ImageView) findViewById(R.id.now_list_controler_icon_music))
					.setImageResource(R.drawable.list_controler_icon_music);
			((TextView) findViewById(R.id.Last_text_artistname)).setTextColor(Color
					.rgb(255, 255, 255));
			((TextView) findViewById(R.id.Last_text_artistname)).setShadowLayer(
					3.0f, 0.0f, 0.0f, Color.rgb(0, 0, 0));
			((TextView) findViewById(R.id.Last_text_title)).setTextColor(Color.rgb(
					255, 255, 255));
			((TextView) findViewById(R.id.Last_text_title)).setShadowLayer(
					3.0f, 0.0f, 0.0f, Color.rgb(0, 0, 0));
			((TextView) findViewById(R.id.Now_ArtistName)).setTextColor(Color.rgb(
					255, 255, 255));
			((TextView) findViewById(R.id.Now_ArtistName)).setShadowLayer(
					3.0f, 0.0f, 0.0f, Color.rgb(0, 0, 0));
			((TextView) findViewById(R.id.Now_MusicName)).setTextColor(Color.rgb(
					255, 255, 255));
			((TextView) findViewById(R.id.Now_MusicName)).setShadowLayer(
					3.0f, 0.0f, 0.0f, Color.rgb(0, 0, 0));
			break;

		case 1:
			findViewById(R.id.media_LastPlayingInformation)
					.setBackgroundResource(R.drawable.black_list_controler_back);
			findViewById(R.id.media_NowPlayingInformation)
					.setBackgroundResource(R.drawable.black_bg_list_controler_back);
			((ImageView) findViewById(R.id.Last_btn_clear))
					.setImageResource(R.drawable.black_bg_mediacontrol_close);
			((ImageView) findViewById(R.id.Last_btn_play))
					.setImageResource(R.drawable.black_bg_mediacontrol_play);
			((ImageView) findViewById(R.id.last_list_controler_icon_music))
					.setImageResource(R.drawable.black_list_controler_icon_music);
			((ImageView) findViewById(R.id.now_list_controler_icon_music))
					.setImageResource(R.drawable.black_list_controler_icon_music);
			((TextView) findViewById(R.id.Last_text_artistname)).setTextColor(Color
					.rgb(255, 255, 255));
			((TextView) findViewById(R.id.Last_text_artistname)).setShadowLayer(
					3.0f, 0.0f, 0.0f, Color.rgb(0, 0, 0));
			((TextView) findViewById(R.id.Last_text_title)).setTextColor(Color.rgb(
					255, 255, 255));
			((TextView) findViewById(R.id.Last_text_title)).setShadowLayer(
					3.0f, 0.0f, 0.0f, Color.rgb(0, 0, 0));
			((TextView) findViewById(R.id.Now_ArtistName)).setTextColor(Color.rgb(
					255, 255, 255));
			((TextView) findViewById(R.id.Now_ArtistName)).setShadowLayer(
					3.0f, 0.0f, 0.0f, Color.rgb(0, 0, 0));
			((TextView) findViewById(R.id.Now_MusicName)).setTextColor(Color.rgb(
					255, 255, 255));
			((TextView) findViewById(R.id.Now_MusicName)).setShadowLayer(
					3.0f, 0.0f, 0.0f, Color.rgb(0, 0, 0));
			break;

		case 5:
			findViewById(R.id.media_LastPlayingInformation)
					.setBackgroundResource(R.drawable.pastel_list_controler_back);
			findViewById(R.id.media_NowPlayingInformation)
					.setBackgroundResource(R.drawable.pastel_bg_list_controler_back);
			((ImageView) findViewById(R.id.Last_btn_clear))
					.setImageResource(R.drawable.pastel_bg_mediacontrol_close);
			((ImageView) findViewById(R.id.Last_btn_play))
					.setImageResource(R.drawable.pastel_bg_mediacontrol_play);
			((ImageView) findViewById(R.id.last_list_controler_icon_music))
					.setImageResource(R.drawable.pastel_list_controler_icon_music);
			((ImageView) findViewById(R.id.now_list_controler_icon_music))
					.setImageResource(R.drawable.pastel_list_controler_icon_music);
			((TextView) findViewById(R.id.Last_text_artistname))
					.setTextColor(Color.rgb(123, 132, 165));
			((TextView) findViewById(R.id.Last_text_artistname)).setShadowLayer(
					3.0f, 0.0f, 0.0f, Color.rgb(255, 255, 255));
			((TextView) findViewById(R.id.Last_text_title)).setTextColor(Color.rgb(
					123, 132, 165));
			((TextView) findViewById(R.id.Last_text_title)).setShadowLayer(
					3.0f, 0.0f, 0.0f, Color.rgb(255, 255, 255));
			((TextView) findViewById(R.id.Now_ArtistName)).setTextColor(Color.rgb(
					123, 132, 165));
			((TextView) findViewById(R.id.Now_ArtistName)).setShadowLayer(
					3.0f, 0.0f, 0.0f, Color.rgb(255, 255, 255));
			((TextView) findViewById(R.id.Now_MusicName)).setTextColor(Color.rgb(
					123, 132, 165));
			((TextView) findViewById(R.id.Now_MusicName)).setShadowLayer(
					3.0f, 0.0f, 0.0f, Color.rgb(255, 255, 255));
			break;
		default:
			break;
		}
	}

	/**
	 * A true flag selects the play drawable and false the pause drawable. updatePlayButtonIcon
	 * passes the inverse of the playing state. An unknown scheme returns play_selector_1repeat
	 * whatever the flag.
	 */
	private int getPlayButtonIcon(Context context, boolean isPlaying) {
		int colorSchemeSettings = getColorationSetting(context);

		switch (colorSchemeSettings) {
		case 0:
			if (isPlaying) {
				return R.drawable.bg_mediacontrol_play;
			}
			return R.drawable.bg_mediacontrol_pause;

		case 1:
			if (isPlaying) {
				return R.drawable.black_bg_mediacontrol_play;
			}
			return R.drawable.black_bg_mediacontrol_pause;

		case 5:
			if (isPlaying) {
				return R.drawable.pastel_bg_mediacontrol_play;
			}
			return R.drawable.pastel_bg_mediacontrol_pause;
		}
		return R.drawable.play_selector_1repeat;
	}

	/**
	 * 表示状態をバンドルに保存
	 */
	public void saveState(Bundle bundle) {
		// Each map entry is stored under a prefixed key. For example, bucket_id "7" becomes
		// "mCondition-bucket_id" = "7", and savedPositions 12 -> 4 becomes "mLastListPos-12" = 4.
		if (conditions.size() > 0) {
			Iterator<String> keys = conditions.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = conditions.get(key);
				bundle.putString("mCondition-" + key, value);
			}
		}
		if (savedPositions.size() > 0) {
			Iterator<Integer> it = savedPositions.keySet().iterator();
			while (it.hasNext()) {
				Integer key = it.next();
				Integer value = savedPositions.get(key);
				bundle.putInt("mLastListPos-" + key, value.intValue());
			}
		}
		bundle.putString("mSortType", sortType);
		bundle.putInt("mDataType", dataType);
		// mSortname holds the computed sort order from getSortOrder, not the sortName field.
		bundle.putString("mSortname", getSortOrder());
		bundle.putString("mArtistName", artistName);

		if (searchStrings.size() > 0) {
			Iterator<Integer> searchKeys = searchStrings.keySet().iterator();
			while (searchKeys.hasNext()) {
				Integer key = searchKeys.next();
				String value = searchStrings.get(key);
				bundle.putString("mSearchStr-" + key, value);
			}
		}
	}

	/**
	 * 選択中の日付・フォルダのキーを取得
	 */
	private String getCurrentKeyValue() {
		// Reads the cursor's current row, so the caller must position it first. It returns _ID in
		// the date listing, BUCKET_ID in the folder listing and null otherwise.
		String key = null;
		if (dataType == 6) {
			key = cursor.getString(cursor
					.getColumnIndex(MediaStore.Images.Media._ID));
		} else if (dataType == 12) {
			key = cursor.getString(cursor
					.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
		}
		return key;
	}

	/**
	 * ボリュームが存在するか
	 *
	 * @return true：対象のストレージが存在する、false:対象のストレージが存在しない
	 */
	private boolean isMediaMounted() {
		String state = Environment.getExternalStorageState();

		// Read-only storage counts as mounted, because the listing only reads.
		if (!Environment.MEDIA_MOUNTED.equals(state)
				&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			Logger.info("MediaListActivity", "Media Unmonted.");
			return false;
		}
		Logger.info("MediaListActivity", "Media Monted.");
		return true;
	}

	private void clearStaleSearch() {
		// With dataType 3, search text stored under 4 and 0 is removed; with dataType 4, text
		// under 0 is removed. Other dataTypes keep their entries.
		if (dataType == 3) {
			if (searchStrings.containsKey(Integer
					.valueOf(4))) {
				searchStrings.remove(Integer
						.valueOf(4));
			}
			if (searchStrings.containsKey(Integer
					.valueOf(0))) {
				searchStrings.remove(Integer
						.valueOf(0));
			}
		}
		if (dataType == 4
				&& searchStrings.containsKey(Integer
						.valueOf(0))) {
			searchStrings.remove(Integer
					.valueOf(0));
		}

	}

	/**
	 * 再生情報のクリア
	 */
	private void resetPlayingInfo() {
		// The stored now-playing entry is cleared before the panels are hidden.
		MediaExplorerSetting.clearNowPlaying(this);
		hidePlayingInfo();
	}

	/**
	 * 再生情報の非表示
	 */
	private void hidePlayingInfo() {
		// The list and grid padding returns to 0 when the panels are gone.
		setListBottomPadding(0);
		View nowView = findViewById(R.id.media_NowPlayingInformation);
		View lastView = findViewById(R.id.media_LastPlayingInformation);
		if (lastView != null) {
			lastView.setVisibility(View.GONE);
		}
		if (nowView != null) {
			nowView.setVisibility(View.GONE);
		}
	}

	/**
	 * メディアデータの再スキャン後
	 */
	private void reloadAfterMediaScan() {
		// The wait dialog 256 is removed before the mounted toast. When no playback service
		// exists, both panels are hidden before the list reloads through showLoading(200).
		removeDialog(256);
		((MediaExplorer) getApplication()).showMountedToast();

		musicService = PlaybackUtil.playbackService;

		if (musicService == null) {
			setListBottomPadding(0);
			View nowView = findViewById(R.id.media_NowPlayingInformation);
			View lastView = findViewById(R.id.media_LastPlayingInformation);
			nowView.setVisibility(View.GONE);
			lastView.setVisibility(View.GONE);
		}
		showLoading(200);
	}

	private ListAdapter getCurrentAdapter() {
		// Grid mode (viewMode 1) returns the grid's adapter, and every other mode returns the list
		// adapter.
		int viewMode = MediaExplorerSetting.getPrefInt(this,
				"key_image.disptype", 1);
		ListAdapter adapter = getListAdapter();
		if (viewMode == 1) {
			adapter = gridView.getAdapter();
		}
		return adapter;
	}

	/**
	 * In the title listing this returns the one DATA path at the cursor's current row, which
	 * onContextItemSelected has positioned. For the date and folder listings it picks the group
	 * the same way as the slideshow branch and collects every DATA value in it.
	 */
	private List<String> collectImagePaths() {
		int viewMode = MediaExplorerSetting.getPrefInt(this,
				"key_image.disptype", 1);
		List<String> paths = new ArrayList<String>();

		String sort = getSortKey();
		Cursor innerCursor = null;
		if (dataType == 2) {
			String path = cursor.getString(cursor
					.getColumnIndex(MediaStore.Images.Media.DATA));
			paths.add(path);
		} else {
			if (viewMode == 0) {
				cursor.moveToPrevious();
				if (selectedPosition <= 0) {
					innerCursor = queryImageIds(getApplicationContext(), sort);
				} else {
					String key = getCurrentKeyValue();
					innerCursor = queryCurrentImages(key, sort);
				}
			} else {
				String key = getCurrentKeyValue();
				innerCursor = queryCurrentImages(key, sort);
			}
			while (innerCursor.moveToNext()) {
				paths.add(innerCursor
						.getString(innerCursor
								.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)));
			}
		}
		MediaExplorerUtils.closeCursorQuietly(innerCursor);
		return paths;
	}

	/**
	 * Returns false when no service is bound or the remote call fails; the static reference is
	 * cleared either way.
	 */
	private static boolean isPlayingNow() {
		musicService = PlaybackUtil.playbackService;

		if (musicService != null) {
			try {
				return musicService.isPlaying();
			} catch (RemoteException ex) {
				Logger.error("MediaListActivity", "RemoteException :" + ex.getMessage());
			} finally {
				if (musicService != null) {
					musicService = null;
				}
			}
		}

		return false;
	}

	private void showListView() {

		// Each listing gets its own list adapter. The title listing uses the thumbnail adapter
		// with the shared loader from ECLAIR on.
		switch (dataType) {
		case 2:
			// On SDK 5 and above, the thumbnail adapters with the shared thumbnail loader are used.
			adapter = Build.VERSION_CODES.ECLAIR <= MediaExplorerUtils.getSdkVersion()
					? new ImageThumbnailListAdapter(getApplicationContext(),
							R.layout.layout_image_item, cursor, thumbnailLoader)
					: new ImageListAdapter(getApplicationContext(),
							R.layout.layout_image_item, cursor);
			break;
		case 6:
			adapter = new DateListAdapter(getApplicationContext(), cursor);
			break;
		case 12:
			adapter = new BucketListAdapter(getApplicationContext(), cursor, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			break;
		default:
			break;
		}

		gridView.setVisibility(View.GONE);
		// The grid adapter is dropped too, so it no longer reads the closed cursor.
		gridView.setAdapter(null);
		this.setListAdapter(adapter);
		getListView().setVisibility(View.VISIBLE);
		getListView().setClickable(true);
		getListView().setFocusable(true);
		getListView().setFastScrollEnabled(true);

		// Restores the scroll position saved for this listing, such as the date row the user
		// drilled into.
		if (savedPositions.containsKey(dataType)) {
			getListView().setSelection(savedPositions.get(dataType).intValue());
		}
	}

	/**
	 * Mirrors showListView for the grid. Date and folder listings use the folder grid layout on
	 * ECLAIR and later, and the image item layout below it.
	 */
	private void showThumbnailGrid() {
		switch (dataType) {
		case 2:
			adapter = MediaExplorerUtils.getSdkVersion() >= Build.VERSION_CODES.ECLAIR
					? new ImageThumbnailGridAdapter(getApplicationContext(),
							R.layout.layout_album_image_item, cursor, thumbnailLoader)
					: new ImageGridAdapter(getApplicationContext(),
							R.layout.layout_album_image_item, cursor);
			break;
		case 6:
			adapter = MediaExplorerUtils.getSdkVersion() >= Build.VERSION_CODES.ECLAIR
					? new DateThumbnailGridAdapter(getApplicationContext(),
							R.layout.layout_thumbnail_folder_grid, cursor, thumbnailLoader)
					: new DateGridAdapter(getApplicationContext(),
							R.layout.layout_album_image_item, cursor);
			break;
		case 12:
			adapter = MediaExplorerUtils.getSdkVersion() >= Build.VERSION_CODES.ECLAIR
					? new FolderThumbnailGridAdapter(getApplicationContext(),
							R.layout.layout_thumbnail_folder_grid, cursor, thumbnailLoader)
					: new FolderGridAdapter(getApplicationContext(),
							R.layout.layout_album_image_item, cursor);
			break;
		default:
			break;
		}

		getListView().setVisibility(View.GONE);
		setListAdapter(null);
		gridView.setVisibility(View.VISIBLE);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(gridItemClickListener);
		gridView.setFastScrollEnabled(true);
		gridView.setOnCreateContextMenuListener(this);
		// The loader is told a fling is in progress only while the state is SCROLL_STATE_FLING;
		// any other state passes false.
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (thumbnailLoader != null) {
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

	/**
	 * Only the date and folder listings have groups; for other dataTypes this returns null.
	 */
	private Cursor queryCurrentImages(String queryId, String sort) {
		Cursor c = null;
		Context context = getApplicationContext();
		if (dataType == 6) {
			c = queryImagesByDate(context, queryId, sort);
		} else if (dataType == 12) {
			c = queryImagesInBucket(context, queryId, sort);
		}
		return c;
	}

	/**
	 * Queries every image on external storage, returning only _ID and DATA in the given order.
	 */
	private Cursor queryImageIds(Context context, String sort) {
		final ContentResolver resolver = context.getContentResolver();

		final String[] projection = new String[] {
				MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DATA, };
		return resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, sort);
	}

	private Cursor queryImagesByDate(Context context, String dateKey,
			String sort) {
		final ContentResolver resolver = context.getContentResolver();

		final String[] projection = new String[] {
				MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DATA, };

		// Matches images whose config date-taken column equals the key; a null or empty key is
		// bound as "".
		final String selection = config.getDateTakenColumn()
				+ "=?";

		String value = "";
		if (!TextUtils.isEmpty(dateKey)) {
			value = dateKey;
		}

		return resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, selection, new String[] { value }, sort);
	}

	private Cursor queryImagesInBucket(Context context, String bucketId,
			String sort) {
		final ContentResolver resolver = context.getContentResolver();

		final String[] projection = new String[] {
				MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DATA, };

		// The bucket id is bound as a selection argument without a null check.
		final String selection = MediaStore.Images.Media.BUCKET_ID
				+ "=?";

		return resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, selection, new String[] { bucketId },
				sort);
	}

	/**
	 * Only this listing's search text is dropped; other listings keep theirs.
	 */
	private void clearSearchAndReload() {
		if (searchStrings.containsKey(dataType)) {
			searchStrings.remove(Integer.valueOf(dataType));
		}
		startLoadingNow();
	}

	/**
	 * Both views are padded, so a visible panel of itemHeight does not cover the last rows; 0
	 * removes the padding.
	 */
	private void setListBottomPadding(int paddingBottom) {
		ListView list = (ListView) findViewById(android.R.id.list);
		GridView grid = (GridView) findViewById(R.id.myGrid);
		list.setPadding(0, 0, 0, paddingBottom);
		grid.setPadding(0, 0, 0, paddingBottom);
	}

	private void showSearchInput() {
		// The date and folder listings have no search. For other listings the result returns as
		// request 3 in onActivityResult.
		if (dataType != 6
				&& dataType != 12) {
			Intent intent = new Intent(this, InputDialogActivity.class)
					.putExtra("LabelText", getString(R.string.input_search))
					.putExtra("SearchType", dataType);
			config.setMediaType(dataType);
			config.setSortOrder(getSortOrder());
			startActivityForResult(intent, 3);
		}
	}

	@Override
	void onDisplayTypeChanged(int id) {
		// Each tab id selects a listing. An unknown id keeps the current dataType but still clears
		// the filters and saved positions and writes key_image.dispmode.
		if (id == R.id.type_title) {
			sortName = "title";
			dataType = 2;
		} else if (id == R.id.type_folder) {
			sortName = "bucket_display_name";
			dataType = 12;
		} else if (id == R.id.type_time) {
			sortName = "datetaken";
			dataType = 6;
		}
		conditions.clear();
		savedPositions.clear();
		MediaExplorerSetting.putPrefString(this,
				"key_image.dispmode", sortName);
		sortType = sortName;
		clearSearchAndReload();
	}

	/**
	 * Builds six lines (title, size, date taken, path, MIME type, resolution) from the first row,
	 * using "－" for null or empty values, and stores them in fileInfo. It closes the cursor it is
	 * given.
	 */
	private void buildFileInfoText(Cursor c) {
		c.moveToFirst();
		String fileTitle;
		String fileSize;
		String fileResolution;
		String fileTakenDate;
		String fileType;
		String filePath;

		if (c.getString(c
				.getColumnIndex(MediaStore.Images.ImageColumns.TITLE)) == null
				|| c.getString(
						c.getColumnIndex(MediaStore.Images.ImageColumns.TITLE))
						.equals("")) {
			fileTitle = getString(R.string.file_info_title) + "－";
		} else {
			fileTitle = getString(R.string.file_info_title)
					+ c.getString(c
							.getColumnIndex(MediaStore.Images.ImageColumns.TITLE));
		}
		if (c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.SIZE)) == null
				|| c.getString(
						c.getColumnIndex(MediaStore.Images.ImageColumns.SIZE))
						.equals("")) {
			fileSize = getString(R.string.file_info_size) + "－";
		} else {
			// サイズの単位（GB/MB/KB/B）を判定
			fileSizeBytes = Float.parseFloat(c.getString(c
					.getColumnIndex(MediaStore.Images.ImageColumns.SIZE)));
			// The unit checks use a strict >, so exactly 1024 bytes prints as bytes. For example,
			// 3,500,000 bytes gives 0.0033 GB (no) and 3.34 MB (yes), so it uses mbFormat.
			if (fileSizeBytes / 1073741824f > 1) {
				fileSize = getString(R.string.file_info_size)
						+ MediaQueryHelper.gbFormat.format(fileSizeBytes / 1073741824f);
			} else if (fileSizeBytes / 1048576f > 1) {
				fileSize = getString(R.string.file_info_size)
						+ MediaQueryHelper.mbFormat.format(fileSizeBytes / 1048576f);
			} else if (fileSizeBytes / 1024f > 1) {
				fileSize = getString(R.string.file_info_size)
						+ MediaQueryHelper.kbFormat.format(fileSizeBytes / 1024f);
			} else {
				fileSize = getString(R.string.file_info_size)
						+ MediaQueryHelper.byteFormat.format(fileSizeBytes);
			}
		}
		// An empty formatted DATE_TAKEN shows the placeholder instead.
		String takenDate = MediaExplorerUtils.formatDate(c.getLong(c
				.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)));
		if (!TextUtils.isEmpty(takenDate)) {
			fileTakenDate = getString(R.string.file_info_takendate)
					+ takenDate;
		} else {
			fileTakenDate = getString(R.string.file_info_takendate) + "－";
		}
		if (c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA)) == null
				|| c.getString(
						c.getColumnIndex(MediaStore.Images.ImageColumns.DATA))
						.equals("")) {
			filePath = getString(R.string.file_info_path) + "－";
		} else {
			filePath = getString(R.string.file_info_path)
					+ c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
		}
		if (c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE)) == null
				|| c.getString(
						c.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE))
						.equals("")) {
			fileType = getString(R.string.file_info_mime) + "－";
		} else {
			fileType = getString(R.string.file_info_mime)
					+ c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));
		}

		this.mimeType = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));
		if (this.mimeType != null) {
			this.mimeType.substring(mimeType.lastIndexOf("/") + 1, mimeType.length());
		}

		String fileName = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// inJustDecodeBounds reads only the image dimensions without allocating pixels. An
		// unreadable file leaves the width and height non-positive, which gives the placeholder.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);

		if (options.outWidth > 0 && options.outHeight > 0) {
			fileResolution = getString(R.string.file_info_resolution)
					+ String.valueOf(options.outWidth) + "x"
					+ String.valueOf(options.outHeight);

		} else {
			fileResolution = getString(R.string.file_info_resolution) + "－";
		}
		MediaExplorerUtils.closeCursorQuietly(c);
		// The six lines are joined with newlines in a fixed order, and both dialog builders
		// display that order.
		fileInfo = fileTitle + "\n" + fileSize + "\n" + fileTakenDate + "\n"
				+ filePath + "\n" + fileType + "\n" + fileResolution;
	}

	private int getColorationSetting(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The preference is stored as a string; a value that is not numeric makes Integer.valueOf
		// throw NumberFormatException.
		return Integer.valueOf(prefs.getString(
				"key_preference_coloration", "0"));
	}

	/**
	 * Returns the current track id only while the service reports playing, and -1 when it is
	 * stopped, missing or throws.
	 */
	private int getCurrentPlayingId() {
		int currentId = -1;
		musicService = PlaybackUtil.playbackService;

		if (musicService != null) {
			try {
				currentId = musicService.isPlaying() ? musicService
						.getCurrentTrackId() : -1;
				Logger.debug("MediaListActivity", "currentId : " + currentId);
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} finally {
				if (musicService != null) {
					musicService = null;
				}
			}
		}

		return currentId;
	}

	/**
	 * 最後に再生した音楽を表示するパネルの更新
	 *
	 * @param lastView
	 */
	private void showLastPlaying(View lastView) {
		// Shows the last-played track saved under key_audio_nowplaying_id. A negative id, a
		// missing view or a missing audio row resets the playing info instead.
		int lastAudioId = MediaExplorerSetting.getPrefInt(this,
				"key_audio_nowplaying_id", -1);

		if (lastAudioId < 0 || lastView == null) {
			resetPlayingInfo();
			return;
		}

		Uri uri = ContentUris.withAppendedId(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, lastAudioId);

		Cursor c = getContentResolver().query(uri,
				config.getAudioProjection(), null, null, null);
		String songName = null;
		String artistName = null;

		if (c == null || c.getCount() <= 0 || !c.moveToFirst()) {
			MediaExplorerUtils.closeCursorQuietly(c);
			resetPlayingInfo();
			return;
		}
		try {
			int titleIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
			int artistIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
			// With key_preference_sjis on, the title and artist are read as raw bytes and decoded
			// as Shift_JIS instead of as strings.
			if (!MediaExplorerSetting.getPrefBoolean(this,
					"key_preference_sjis", false)) {
				songName = c.getString(titleIndex);
				artistName = c.getString(artistIndex);
			} else {
				songName = MediaExplorerUtils.decodeShiftJis(c.getBlob(titleIndex));
				artistName = MediaExplorerUtils
						.decodeShiftJis(c.getBlob(artistIndex));
			}
		} catch (IllegalArgumentException e) {
			resetPlayingInfo();
			return;
		} catch (CursorIndexOutOfBoundsException e) {
			resetPlayingInfo();
			return;
		} finally {
			// The cursor is closed on every path, including the early returns in the catch blocks.
			MediaExplorerUtils.closeCursorQuietly(c);
		}

		lastView.setVisibility(View.VISIBLE);
		lastView.startAnimation(enterAnimation);
		// The list is padded by the panel height so its last rows stay above the panel.
		setListBottomPadding(AbsMediaListActivity.itemHeight);

		ImageView lastButton = (ImageView) findViewById(R.id.Last_btn_play);
		if (lastButton != null) {
			lastButton.setOnClickListener(lastPanelClickListener);
			findViewById(R.id.Last_btn_clear)
					.setOnClickListener(lastPanelClickListener);
		}
		TextView text = (TextView) findViewById(R.id.Last_text_title);
		if (text != null) {
			text.setText(songName);
			((TextView) findViewById(R.id.Last_text_artistname))
					.setText(artistName);
		}
	}

	/**
	 * 再生中の音楽パネルの表示
	 *
	 * @param nowView
	 * @param currentId
	 */
	private void showNowPlaying(View nowView, int currentId) {
		// A current id of 0 or less, or a missing panel view, resets the playing info instead of
		// showing it.
		if (nowView == null || currentId <= 0) {
			resetPlayingInfo();
			return;
		}

		Uri uri = ContentUris.withAppendedId(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currentId);

		Cursor c = getContentResolver().query(uri,
				config.getAudioProjection(), null, null, null);
		String songName = null;
		String artistName = null;
		if (c == null || c.getCount() <= 0 || !c.moveToFirst()) {
			MediaExplorerUtils.closeCursorQuietly(c);
			resetPlayingInfo();
			return;
		}
		try {
			int titleIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
			int artistIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
			// Uses the same Shift_JIS choice as the last-played panel, so both panels decode text
			// the same way.
			if (!MediaExplorerSetting.getPrefBoolean(this,
					"key_preference_sjis", false)) {
				songName = c.getString(titleIndex);
				artistName = c.getString(artistIndex);
			} else {
				songName = MediaExplorerUtils.decodeShiftJis(c.getBlob(titleIndex));
				artistName = MediaExplorerUtils
						.decodeShiftJis(c.getBlob(artistIndex));
			}
		} catch (IllegalArgumentException e) {
			resetPlayingInfo();
			return;
		} catch (CursorIndexOutOfBoundsException e) {
			resetPlayingInfo();
			return;
		} finally {
			MediaExplorerUtils.closeCursorQuietly(c);
		}

		nowView.setVisibility(View.VISIBLE);
		nowView.startAnimation(enterAnimation);
		setListBottomPadding(AbsMediaListActivity.itemHeight);

		// The button reference is kept so that updatePlayButtonIcon can change its icon when the
		// play state broadcast arrives.
		nowPlayButton = (ImageView) findViewById(R.id.Now_PlayControlBtn);
		nowPlayButton.setOnClickListener(playPauseClickListener);

		// The icon is set right away from the service state; later broadcasts refresh it through
		// the stored button.
		updatePlayButtonIcon();

		TextView text = (TextView) findViewById(R.id.Now_MusicName);
		if (text != null) {
			text.setText(songName);
			((TextView) findViewById(R.id.Now_ArtistName)).setText(artistName);
		}
	}
}
