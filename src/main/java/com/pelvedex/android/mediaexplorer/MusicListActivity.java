/*
 * Browses the external audio MediaStore as titles (dataType 0), artists (3), albums (4) or
 * playlists (5), shown either as a list or as a grid depending on the "key_audio.disptype"
 * preference. hasData builds the query from dataType, the conditions filter map and the per-view
 * searchStrings, then installs a matching adapter. onListItemClick drills from artists to albums
 * to titles, or from a playlist to its titles, by adding keys to conditions; the back key removes
 * them again, and savedPositions keeps each level's scroll position. A now-playing or last-played
 * bar at the bottom follows the playback service in PlaybackUtil and the "music.*" broadcasts.
 * Menus start InputDialogActivity under request codes 0 to 3, and onActivityResult turns the
 * results into URL playback, playlist edits and searches.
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
import android.database.StaleDataException;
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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorer;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.Util.PlaybackUtil;
import com.pelvedex.android.mediaexplorer.adapter.AlbumAdapter;
import com.pelvedex.android.mediaexplorer.adapter.AlbumGridAdapter;
import com.pelvedex.android.mediaexplorer.adapter.AlbumGridAdapter2;
import com.pelvedex.android.mediaexplorer.adapter.AlbumImageAdapter;
import com.pelvedex.android.mediaexplorer.adapter.AlbumListAdapter;
import com.pelvedex.android.mediaexplorer.adapter.ArtistAdapter;
import com.pelvedex.android.mediaexplorer.adapter.ArtistGridAdapter;
import com.pelvedex.android.mediaexplorer.adapter.ArtistListAdapter;
import com.pelvedex.android.mediaexplorer.adapter.FileItemAdapter;
import com.pelvedex.android.mediaexplorer.adapter.MediaBaseAdapter;
import com.pelvedex.android.mediaexplorer.adapter.VideoDetailAdapter;
import com.pelvedex.android.mediaexplorer.adapter.VideoGridAdapter;
import com.pelvedex.android.mediaexplorer.adapter.VideoAlbumCursorAdapter;
import com.pelvedex.android.mediaexplorer.mediaplayer.AudioPlayActivity;
import com.pelvedex.android.mediaexplorer.mediaplayer.VideoPlayActivity;
import com.pelvedex.android.mediaexplorer.preferences.MusicSortPreference;

import com.pelvedex.android.mediaexplorer.Util.Logger;

import java.io.IOException;
import java.net.URL;

/**
 * List music, video file
 *
 */
public class MusicListActivity extends AbsMediaListActivity {
	/**
	 * Short-lived handle to the playback service. Each user copies PlaybackUtil.playbackService
	 * into it, makes its calls, and sets it back to null in a finally block. It is static so the
	 * static isPlaybackActive can use it. Any method that calls another one of these users finds
	 * it null afterwards.
	 */
	private static IPlaybackService sPlaybackControl;
	private static final String TAG = "MediaListActivity";
	
	/**
	 * Set by showNowPlayingInfo. updatePlayButtonIcon does nothing while this is still null, so
	 * the icon is only refreshed after the now-playing bar has been shown at least once.
	 */
	private ImageView nowPlayingControlButton = null;
	/**
	 * Size in bytes of the file whose info was last built by buildFileInfoText. It is parsed from
	 * the SIZE column as a float.
	 */
	private float fileSize;
	/**
	 * Created and registered once by registerMediaMountReceiver; the null check there prevents a
	 * second registration. It is unregistered in onDestroy.
	 */
	private BroadcastReceiver mediaMountReceiver = null;
	
	// Audio Info
	private View.OnClickListener lastPlayingClickListener = new View.OnClickListener() {
		// Shared by the clear and play buttons of the last-played bar and dispatched on the view
		// id. Clear forgets the stored track and hides both bars. Play opens the player screen.
		public void onClick(View v) {
			if(v.getId() == R.id.Last_btn_clear) {
				// Audio Clear
				resetNowPlaying();
			} else if(v.getId() == R.id.Last_btn_play) {
				Intent intent = new Intent(MusicListActivity.this, AudioPlayActivity.class);
				// With CLEAR_TOP, an AudioPlayActivity already in the task is brought forward and
				// the activities above it are finished, instead of a second player instance being
				// stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// These extras are read by AudioPlayActivity. This path differs from
				// nowPlayingOpenListener by setting lastButton and by passing status_play as true
				// instead of false.
				intent.putExtra("ResetAudio", false);
				intent.putExtra("lastButton", true);
				intent.putExtra("status_play", true);
				startActivity(intent);
			}
		}
	};

	// Player Control
	private View.OnClickListener nowPlayingControlListener = new View.OnClickListener() {
		// Toggles playback from the now-playing bar's control button. When the service reports a
		// negative track id, the bar is rebuilt instead of being toggled. When no service is
		// bound, the click does nothing.
		public void onClick(View v) {
			sPlaybackControl = PlaybackUtil.playbackService;
			if(sPlaybackControl != null) {
				try {
					// A negative track id is treated here as "nothing playing", so the bar is
					// only refreshed; otherwise playback is paused or started.
					if(sPlaybackControl.getCurrentTrackId() < 0) {
						updateNowPlayingInfo();
					} else {
						// Pause when playing, otherwise play.
						if(sPlaybackControl.isPlaying()) {
							sPlaybackControl.pause();
						} else {
							sPlaybackControl.play();
						}
					}
					// Runs after pause or play so the icon reflects the new state. This call and
					// updateNowPlayingInfo both reassign and then null the shared static handle,
					// so nothing after this point may rely on sPlaybackControl.
					updatePlayButtonIcon();
				} catch (RemoteException e) {
					Logger.e(TAG,"RemoteException :" + e.getMessage());
				} finally {
					if(sPlaybackControl != null) sPlaybackControl = null;
				}
			}
		}
	};

	private View.OnClickListener nowPlayingOpenListener = new View.OnClickListener() {
		// Opens the player screen from a tap on the now-playing bar. Unlike the last-played play
		// button, it sets no task flags and passes status_play as false.
		public void onClick(View v) {
			// Open the player screen
			Intent intent = new Intent(MusicListActivity.this, AudioPlayActivity.class);
			intent.putExtra("ResetAudio", false);
			intent.putExtra("status_play", false);
			startActivity(intent);
		}
	};

	

	/**
	 * Registered in onStart for the four "music.*" actions plus "changeLayout", and unregistered
	 * in onDestroy. It keeps the bottom bar in step with the playback service.
	 */
	private BroadcastReceiver	playbackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			sPlaybackControl = PlaybackUtil.playbackService;
			// Track changed: rebuild the bar from the service's current track.
			if(action.equals("music.playinfochange") == true)  {
				updateNowPlayingInfo();
			} else if(action.equals("music.playstatesstop") == true) {
				// On a stop broadcast the bar is hidden only if the service confirms it is no
				// longer playing. The early return skips the cleanup and the changeLayout check
				// below; neither matters for this action.
				try {
					if(sPlaybackControl != null) {
						if(sPlaybackControl.isPlaying() == false) {
							hideNowPlayingInfo();
							return;
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else if(action.equals("music.playstateupdate") == true) {
				// The icon is only touched while the now-playing bar is visible. Otherwise the
				// last-played bar, or no bar, is showing, and it has no control button.
				if(findViewById(R.id.media_NowPlayingInformation).getVisibility() == View.VISIBLE) {
					updatePlayButtonIcon();
				}
			} else if(action.equals("music.playstatesfailed") == true) {
				// Playback failed: clear the stored track and hide both bars, so no bar keeps
				// offering a track that cannot play.
				resetNowPlaying();
			}
			
			if(sPlaybackControl != null) {
				sPlaybackControl = null;
			}
			
			// This is a separate if, not part of the else-if chain. For "changeLayout" none of the
			// music branches above match, so only the list style is reapplied.
			if(intent.getAction().equals("changeLayout")) {
				MediaExplorerUtils.applyListStyle(context, findViewById(R.id.layout_listview), getListView());
			}
		}
	};

	/**
	 * Grid taps are routed into onListItemClick with a null ListView. That method reads a null
	 * ListView as "read the item from gridView".
	 */
	private OnItemClickListener gridItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
			onListItemClick(null, view, pos, id);
		}
	};

	private DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
		// Runs when the delete dialog is confirmed. The cursor is moved back to selectedPosition,
		// which onCreateContextMenu recorded, because it may have moved since the menu was opened.
		public void onClick(DialogInterface dialog, int which) {
			// Delete action
			cursor.moveToPosition(selectedPosition);
			
			// all titles: delete the file, otherwise delete the playlist
			if(dataType == 0) {
				// In the titles view the DATA column holds the file path. The file is removed
				// through deleteMediaFile, and the bar is refreshed because the deleted track may
				// be the one it shows.
				String deleteFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
				MediaExplorerUtils.deleteMediaFile(deleteFilePath, dataType, MusicListActivity.this);
				updateNowPlayingInfo();
			} else {
				// Playlist rows expose the playlist _ID. A result of zero or fewer rows means
				// nothing was deleted, so only an error toast is shown and the list is not
				// reloaded.
				int deletePlaylist = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
				final int rows = MediaExplorerUtils.deletePlaylist(MusicListActivity.this, deletePlaylist);
				
				if(rows <= 0) {
					// Playlist remove error
					String errorMessage = getResources().getString(R.string.playlist_delete_error);
					Toast.makeText(MusicListActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				} else {
					// Remove success
					startLoadingNow();
				}
				// The playlist branch ends here, so the empty-state check and the audio.deleted
				// broadcast below apply only to deleted titles.
				return;
			}

			// The adapters still hold the count from before the reload, so a count of 1 means the
			// deleted title was the last one. In that case the empty state is shown at once.
			if((getListAdapter() != null && getListAdapter().getCount() == 1)
					|| (gridView.getAdapter() != null && gridView.getAdapter().getCount() == 1)) {
				showEmptyState();
			}

			// Announces the deleted track's _ID under the action "audio.deleted", read from the
			// cursor row positioned at the start of this method.
			Intent intent = new Intent();
			intent.setAction("audio.deleted");
			intent.putExtra("deleteaudioid", cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
			sendBroadcast(intent);
			
			startLoadingNow();
		}
	};

	/**
	 * Styles both bottom bars according to the coloration preference. Value 1 gives black
	 * backgrounds, 5 gives pastel, and 0 gives the default white set. Any other value leaves the
	 * views unchanged. Pastel uses grey-blue text, rgb(123,132,165), with a white shadow. The
	 * other two use white text with a black shadow.
	 */
	private void applyColorScheme(Context context) {
		int colorationPreference = getColorationPreference();
		
		switch (colorationPreference) {
		case 1:
			// black
			findViewById(R.id.media_LastPlayingInformation).setBackgroundResource(R.drawable.black_list_controler_back);
			findViewById(R.id.media_NowPlayingInformation).setBackgroundResource(R.drawable.black_bg_list_controler_back);
			((ImageView)findViewById(R.id.Last_btn_clear)).setImageResource(R.drawable.black_bg_mediacontrol_close);
			((ImageView)findViewById(R.id.Last_btn_play)).setImageResource(R.drawable.black_bg_mediacontrol_play);
			((ImageView)findViewById(R.id.last_list_controler_icon_music)).setImageResource(R.drawable.black_list_controler_icon_music);
			((ImageView)findViewById(R.id.now_list_controler_icon_music)).setImageResource(R.drawable.black_list_controler_icon_music);
			((TextView)findViewById(R.id.Last_text_artistname)).setTextColor( Color.rgb(255, 255, 255) );
			((TextView)findViewById(R.id.Last_text_artistname)).setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
			((TextView)findViewById(R.id.Last_text_title)).setTextColor( Color.rgb(255, 255, 255) );
			((TextView)findViewById(R.id.Last_text_title)).setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
			((TextView)findViewById(R.id.Now_ArtistName)).setTextColor( Color.rgb(255, 255, 255) );
			((TextView)findViewById(R.id.Now_ArtistName)).setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
			((TextView)findViewById(R.id.Now_MusicName)).setTextColor( Color.rgb(255, 255, 255) );
			((TextView)findViewById(R.id.Now_MusicName)).setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
			break;
			
		case 5:
			// pastel
			findViewById(R.id.media_LastPlayingInformation).setBackgroundResource(R.drawable.pastel_list_controler_back);
			findViewById(R.id.media_NowPlayingInformation).setBackgroundResource(R.drawable.pastel_bg_list_controler_back);
			((ImageView)findViewById(R.id.Last_btn_clear)).setImageResource(R.drawable.pastel_bg_mediacontrol_close);
			((ImageView)findViewById(R.id.Last_btn_play)).setImageResource(R.drawable.pastel_bg_mediacontrol_play);
			((ImageView)findViewById(R.id.last_list_controler_icon_music)).setImageResource(R.drawable.pastel_list_controler_icon_music);
			((ImageView)findViewById(R.id.now_list_controler_icon_music)).setImageResource(R.drawable.pastel_list_controler_icon_music);
			((TextView)findViewById(R.id.Last_text_artistname)).setTextColor( Color.rgb(123, 132, 165) );
			((TextView)findViewById(R.id.Last_text_artistname)).setShadowLayer(3, 0, 0, Color.rgb(255, 255, 255));
			((TextView)findViewById(R.id.Last_text_title)).setTextColor( Color.rgb(123, 132, 165) );
			((TextView)findViewById(R.id.Last_text_title)).setShadowLayer(3, 0, 0, Color.rgb(255, 255, 255));
			((TextView)findViewById(R.id.Now_ArtistName)).setTextColor( Color.rgb(123, 132, 165) );
			((TextView)findViewById(R.id.Now_ArtistName)).setShadowLayer(3, 0, 0, Color.rgb(255, 255, 255));
			((TextView)findViewById(R.id.Now_MusicName)).setTextColor( Color.rgb(123, 132, 165) );
			((TextView)findViewById(R.id.Now_MusicName)).setShadowLayer(3, 0, 0, Color.rgb(255, 255, 255));
			break;
			
		case 0:
			// white
			findViewById(R.id.media_LastPlayingInformation).setBackgroundResource(R.drawable.list_controler_back);
			findViewById(R.id.media_NowPlayingInformation).setBackgroundResource(R.drawable.bg_list_controler_back);
			((ImageView)findViewById(R.id.Last_btn_clear)).setImageResource(R.drawable.bg_mediacontrol_close);
			((ImageView)findViewById(R.id.Last_btn_play)).setImageResource(R.drawable.bg_mediacontrol_play);
			((ImageView)findViewById(R.id.last_list_controler_icon_music)).setImageResource(R.drawable.list_controler_icon_music);
			((ImageView)findViewById(R.id.now_list_controler_icon_music)).setImageResource(R.drawable.list_controler_icon_music);
			((TextView)findViewById(R.id.Last_text_artistname)).setTextColor( Color.rgb(255, 255, 255) );
			((TextView)findViewById(R.id.Last_text_artistname)).setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
			((TextView)findViewById(R.id.Last_text_title)).setTextColor( Color.rgb(255, 255, 255) );
			((TextView)findViewById(R.id.Last_text_title)).setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
			((TextView)findViewById(R.id.Now_ArtistName)).setTextColor( Color.rgb(255, 255, 255) );
			((TextView)findViewById(R.id.Now_ArtistName)).setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
			((TextView)findViewById(R.id.Now_MusicName)).setTextColor( Color.rgb(255, 255, 255) );
			((TextView)findViewById(R.id.Now_MusicName)).setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));

			break;

		default:
			break;
		}

	}

	/**
	 * Drops the search keyword for the current view only; keywords stored for other dataType
	 * values stay. The list is then reloaded.
	 */
	private void clearSearchAndRefresh() {
		if(searchStrings.containsKey(Integer.valueOf(dataType))) {
			searchStrings.remove(Integer.valueOf(dataType));
		}
		startLoadingNow();
	}
	
	/**
	 * Null-tolerant close, so callers can pass a cursor whose query may have returned null.
	 */
	private void closeCursor(final Cursor targetCursor) {
		if (targetCursor != null) {
			targetCursor.close();
		}
	}
	
	/**
	 * The coloration preference is stored as a string. The default "0" selects the white scheme,
	 * and a non-numeric value makes Integer.valueOf throw NumberFormatException.
	 */
	private int getColorationPreference() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final String colorationSetting = prefs.getString("key_preference_coloration", "0");

		return Integer.valueOf(colorationSetting);
	}

	/**
	 * Picks the control button image for the current coloration. Its only caller passes
	 * !isPlaybackActive(), so isPlaying is true when playback is stopped and selects the play
	 * image. Example: the service is playing, so isPlaybackActive is true and isPlaying is false,
	 * and the black scheme gets black_bg_mediacontrol_pause. An unknown coloration keeps
	 * play_selector_1repeat.
	 */
	private int getControlIconResource(Context context, boolean isPlaying) {
		int colorType = getColorationPreference();

		int resource = R.drawable.play_selector_1repeat;

		switch (colorType) {

		case 1:
			// black
			if(isPlaying) {
				resource = R.drawable.black_bg_mediacontrol_play;
			} else {
				resource = R.drawable.black_bg_mediacontrol_pause;
			}
			break;

		case 0:
			// white
			if(isPlaying) {
				resource = R.drawable.bg_mediacontrol_play;
			} else {
				resource = R.drawable.bg_mediacontrol_pause;
			}
			break;

		case 5:
			// pastel
			if(isPlaying) {
				resource = R.drawable.pastel_bg_mediacontrol_play;
			} else {
				resource = R.drawable.pastel_bg_mediacontrol_pause;
			}
			break;

		default:
			break;
		}

		return resource;
	}

	/**
	 * Collects the track ids that a playlist action applies to. In the artists view these are
	 * every song whose ARTIST equals the current row's artist; in the albums view, every song of
	 * the selected album. Otherwise it is the single _ID of the cursor's current row, so callers
	 * must first move the cursor to selectedPosition. The artist and album paths return null when
	 * the query fails or finds nothing.
	 */
	private int[] getSelectedMediaIds() {
		int[] ids;
		
		if (dataType == 3) {
			// artists
			ids = queryArtistSongIds(false);
		} else if (dataType == 4) {
			// albums
			ids = queryAlbumSongIds();
		} else {
			ids = new int[1];
			ids[0] = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
		}
		return ids;
	}

	/**
	 * Read-only media counts as mounted because listing only needs read access. hasData returns no
	 * data when this is false.
	 */
	private boolean isMediaMounted() {
		boolean isMediaMounted = false;
		String externalStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
			isMediaMounted = true;
			Logger.info(TAG, "Media Monted.");
		} else {
			Logger.info(TAG, "Media Unmonted.");
		}

		return isMediaMounted;
	}
	
	/**
	 * Returns false when no service is bound or the remote call fails. It reassigns
	 * sPlaybackControl and then nulls it, like the other service users.
	 */
	private static boolean isPlaybackActive() {
		boolean isPlaying = false;
		sPlaybackControl = PlaybackUtil.playbackService;
		if(sPlaybackControl != null) {
			try {
				// A remote failure counts as not playing.
				isPlaying = sPlaybackControl.isPlaying();
			} catch(RemoteException e) {
				Logger.e(TAG,"RemoteException :" + e.getMessage());
			} finally {
				if(sPlaybackControl != null) {
					sPlaybackControl = null;
				}
			}
		}
		return isPlaying;
	}

	/**
	 * Starts the audio player for type 0 or the video player for type 1. Any other type only shows
	 * a toast. The URL becomes the intent data, and Index -1 is passed together with the fetched
	 * MIME type.
	 */
	private void openMediaUrl(URL url, int mediaExplorerType, String contentType) {
		Intent targetActivityIntent = null;

		int intentDataType;
		switch (mediaExplorerType) {
		case 0:
			// audio
			targetActivityIntent = new Intent(this, AudioPlayActivity.class);
			intentDataType = 0;
			break;

		case 1:
			// video
			targetActivityIntent = new Intent(this, VideoPlayActivity.class);
			intentDataType = 1;
			break;

		default:
			MediaExplorerUtils.showShortToast(this, R.string.nonmedia_mimetype);
			return;
		}

		targetActivityIntent.putExtra("MediaType", intentDataType);
		targetActivityIntent.putExtra("Index", -1);
		targetActivityIntent.setData(Uri.parse(url.toString()));
		targetActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		targetActivityIntent.putExtra("mimeType", contentType);
		startActivity(targetActivityIntent);
	}

	/**
	 * Each caught exception leaves the result at -1, which updateNowPlayingInfo treats as "nothing
	 * playing" and answers with the last-played bar.
	 */
	private int getCurrentPlayingId() {
		int currentId = -1;
		sPlaybackControl = PlaybackUtil.playbackService;
		if(sPlaybackControl != null) {
			try {
				// Returns -1 unless the service is playing. While playing, the current track id is
				// used as the now-playing id and looked up in MediaStore.
				if(sPlaybackControl.isPlaying()) {
					currentId = sPlaybackControl.getCurrentTrackId();
				}
				Logger.debug(TAG, "currentId : " + currentId);
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch(RemoteException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} finally {
				if(sPlaybackControl != null) {
					sPlaybackControl = null;
				}
			}
		}
		return currentId;
	}

	/**
	 * Clears the stored now-playing entry through MediaExplorerSetting.clearNowPlaying and hides
	 * both bars. Every failure path of the two show methods ends here, so a track that can no
	 * longer be read is not offered again.
	 */
	private void resetNowPlaying() {
		MediaExplorerSetting.clearNowPlaying(this);
		hideNowPlayingInfo();
	}// end of resetNowPlaying()

	/**
	 * Padding is reset to zero first, so the list's last rows no longer reserve room for a bar
	 * that is going away.
	 */
	private void hideNowPlayingInfo() {
		setListBottomPadding(0);
		View lastLayout = findViewById(R.id.media_LastPlayingInformation);
		View nowLayout = findViewById(R.id.media_NowPlayingInformation);
		if(lastLayout != null) {
			lastLayout.setVisibility(View.GONE);
		}
		if(nowLayout != null) {
			nowLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the bottom bar from scratch. It recolors, hides both bars, then shows at most one
	 * of them. Views other than titles, artists, albums and playlists leave both bars hidden.
	 */
	private void updateNowPlayingInfo() {
		applyColorScheme(this);
		setListBottomPadding(0);
		View lastLayout = findViewById(R.id.media_LastPlayingInformation);
		View nowLayout = findViewById(R.id.media_NowPlayingInformation);
		nowLayout.setOnClickListener(nowPlayingOpenListener);
		if(lastLayout != null) {
			lastLayout.setVisibility(View.GONE);
		}
		if(nowLayout != null) {
			nowLayout.setVisibility(View.GONE);
		}
		// all titles, artists, albums and playlists show the playing bar
		if(dataType == 0 || dataType == 3 || dataType == 4 || dataType == 5) {
			// Example: while the service plays track 42, the now-playing bar is filled from
			// MediaStore row 42. When playback is paused, the id is -1 and the last-played bar is
			// shown from the stored id instead.
			int playingId = getCurrentPlayingId();
			if(playingId != -1) {
				nowLayout.setOnClickListener(nowPlayingOpenListener);
				showNowPlayingInfo(nowLayout, playingId);
			} else {
				showLastPlayingInfo(lastLayout);
			}
		}
	}
	
	/**
	 * Ends a rescan: removes the non-cancelable scanning dialog, shows the mounted toast, and
	 * starts loading again.
	 */
	private void rescanAfterMediaChange(){
		removeDialog(DIALOG_SCANNING);
		((MediaExplorer)getApplication()).showMountedToast();	
		showLoading(200);
	}
	
	/**
	 * Returns the ids of every song in the album at selectedPosition. When an artist filter is
	 * active and albums are shown as a list, row 0 is the extra "all songs" entry; onListItemClick
	 * shifts positions by one for the same reason. A negative shifted position therefore returns
	 * all songs of that artist_id instead.
	 */
	private int[] queryAlbumSongIds() {
		Cursor mediaCursor = null;
		int[] ids = null;
		int albumId;

		int dispType = MediaExplorerSetting.getPrefInt(this, "key_audio.disptype", 1);
		if (conditions.containsKey("artist_id") && dispType == 0
				&& (selectedPosition - 1 < 0)) {
			return queryArtistSongIds(true);
		}

		// albums shown as a list use the list view, otherwise the grid
		if (dataType == 4 && dispType == 0) {
			// getItemAtPosition returns the adapter's cursor moved to that row. The album _ID read
			// from it selects the songs through ALBUM_ID=?.
			mediaCursor = (Cursor) getListView().getItemAtPosition(selectedPosition);
		} else {
			mediaCursor = (Cursor) gridView.getItemAtPosition(selectedPosition);
		}

		// A null row or a bad position is printed and leaves ids null. collectSongIds closes the
		// song query cursor.
		try {
			albumId = mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.Audio.Albums._ID));

			mediaCursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					null,
					MediaStore.Audio.Media.ALBUM_ID + "=?",
					new String[] { String.valueOf(albumId) },
					null);

			ids = collectSongIds(mediaCursor);

		} catch(NullPointerException e) {
			e.printStackTrace();
		} catch(CursorIndexOutOfBoundsException e) {
			e.printStackTrace();
		}  finally {
			closeCursor(mediaCursor);
		}
		return ids;
	}

	/**
	 * Reads _ID from every row, in cursor order, into a new array. Example: a cursor with 3 rows
	 * gives an array of length 3. An empty cursor gives null rather than an empty array, and a
	 * null cursor ends in the caught NullPointerException, also returning null. The cursor is
	 * closed in every case.
	 */
	private int[]  collectSongIds(Cursor mediaCursor) {
		int[] ids = null;
		try {
			if (mediaCursor.moveToFirst()) {
				ids = new int[mediaCursor.getCount()];
				for (int i = 0; i < ids.length; i++) {
					mediaCursor.moveToPosition(i);
					ids[i] = mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.Audio.Media._ID));
				}
			}
		} catch(NullPointerException e) {
			e.printStackTrace();
		} catch(CursorIndexOutOfBoundsException e) {
			e.printStackTrace();
		} finally {
			closeCursor(mediaCursor);
		}
		return ids;
	}

	/**
	 * Finds every song of one artist. With byArtistId, the numeric id stored in conditions under
	 * "artist_id" is matched against ARTIST_ID. Otherwise the ARTIST name of the main cursor's
	 * current row is matched exactly. Example: row artist "Foo" gives ARTIST=? with the argument
	 * "Foo".
	 */
	private int[] queryArtistSongIds(boolean byArtistId) {
		Cursor artistCursor = null;

		String artistValue = (byArtistId ? conditions.get("artist_id")	: cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));

		int[] songIds = null;
		try {
			artistCursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					null,
					(byArtistId ? MediaStore.Audio.Media.ARTIST_ID + "=?"
							: MediaStore.Audio.Media.ARTIST + "=?"),
							new String[] { artistValue }, null);

			songIds = collectSongIds(artistCursor);

		} catch(NullPointerException e) {
			e.printStackTrace();
		} catch(CursorIndexOutOfBoundsException e) {
			e.printStackTrace();
		} finally {
			closeCursor(artistCursor);
		}
		return songIds;
	}

	/**
	 * Padding is applied to both the list and the grid, whichever is visible, so the last rows
	 * stay above the bar. Callers pass itemHeight while a bar is shown and 0 when it is hidden.
	 */
	private void setListBottomPadding(int height) {
		ListView list = (ListView) findViewById(android.R.id.list);
		GridView grid = (GridView) findViewById(R.id.myGrid);
		
		list.setPadding(0, 0, 0, height);
		grid.setPadding(0, 0, 0, height);
	}

	/**
	 * Prepare the info dialog text
	 * 
	 * @param cursor
	 */
	private void buildFileInfoText(Cursor cursor) {
		// Only the first row is read. Each field falls back to "－" when its column is null or
		// empty, and duration falls back to "00:00:00". The cursor is closed before returning, and
		// the seven-line text is left in fileInfo.
		cursor.moveToFirst();

		String titleText = null;
		if (cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)) != null
				&& !cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)).equals("")) {
			titleText = getString(R.string.file_info_title) + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
		} else {
			titleText = getString(R.string.file_info_title) + "－";
		}

		String albumText = null;
		if (cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)) != null && !cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)).equals("")) {
			albumText = getString(R.string.file_info_album) + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
		} else {
			albumText = getString(R.string.file_info_album) + "－";
		}

		String artistText = null;
		if(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)) != null
				&& !cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)).equals("")) {
			artistText = getString(R.string.file_info_artist) + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
		} else {
			artistText = getString(R.string.file_info_artist) + "－";
		}

		String durationText = null;
		if(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)) != null
				&& !cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)).equals("")) {

			// A duration of zero also shows "00:00:00" instead of being passed to formatDuration.
			if(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)) != 0) {
				durationText = getString(R.string.file_info_duration) + MediaExplorerUtils.formatDuration(
						cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
			} else {
				durationText = getString(R.string.file_info_duration) + "00:00:00";
			}
		} else {
			durationText = getString(R.string.file_info_duration) + "00:00:00";
		}

		String sizeText = null;
		if(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)) != null
				&& !cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)).equals("")) {
			// The size is picked in the largest unit whose quotient exceeds 1. Example: 5000000
			// bytes gives 0.0047 in GB, which is not above 1, and 4.77 in MB, so the MB format is
			// used. A file of exactly 1024 bytes gives 1 in KB, which is not above 1, and is shown
			// in bytes.
			fileSize = Float.parseFloat(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)));
			if (fileSize / 1073741824f > 1) {
				sizeText = getString(R.string.file_info_size)
						+ MediaQueryHelper.gbFormat.format(fileSize / 1073741824f);
			} else {
				if (fileSize / 1048576f > 1) {
					sizeText = getString(R.string.file_info_size)
							+ MediaQueryHelper.mbFormat.format(fileSize / 1048576f);
				} else {
					if (fileSize / 1024f > 1) {
						sizeText = getString(R.string.file_info_size)
								+ MediaQueryHelper.kbFormat.format(fileSize / 1024f);
					} else {
						sizeText = getString(R.string.file_info_size)
								+ MediaQueryHelper.byteFormat.format(fileSize);
					}
				}
			}
		} else {
			sizeText = getString(R.string.file_info_size) + "－";
		}
		
		String pathText = null;
		if (cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)) != null
				&& !cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)).equals("")) {
			pathText = getString(R.string.file_info_path) + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
		} else {
			pathText = getString(R.string.file_info_path) + "－";
		}
		
		String mimeText = null;
		if (cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)) != null
				&& !cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)).equals("")) {
			mimeText = getString(R.string.file_info_mime) + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
		} else {
			mimeText = getString(R.string.file_info_mime) + "－";
		}

		// The passed cursor is closed here, so callers must not read it afterwards.
		cursor.close();

		// The fields are joined in a fixed order (title, album, artist, duration, size, path, MIME
		// type), one per line, for the file info dialog.
		fileInfo = titleText + "\n" + albumText + "\n"
				+ artistText + "\n" + durationText + "\n"
				+ sizeText + "\n" + pathText + "\n"
				+ mimeText;
	}

	/**
	 * Method to set the sorting method search preference
	 * 
	 * @param id
	 *            The id of the radio button
	 */
	private void setDisplayModeByViewId(int id) {
		// Maps the chosen view button to a sort key and a dataType. An unknown id leaves both
		// unchanged but still writes the current sortName to "key_audio.dispmode". onLoadFinished
		// reads that preference to build the title.
		if (id == R.id.type_title) {
			sortName = MediaStore.Audio.Media.TITLE_KEY;
			dataType = 0;
		} else if (id == R.id.type_album) {
			sortName = MediaStore.Audio.Albums.ALBUM_KEY;
			dataType = 4;
		} else if (id == R.id.type_artist) {
			sortName = MediaStore.Audio.Artists.ARTIST_KEY;
			dataType = 3;
		} else if(id == R.id.type_playlist) {
			sortName = MediaStore.Audio.Playlists.NAME;
			dataType = 5;
		}

		MediaExplorerSetting.putPrefString(this,
				"key_audio.dispmode",
				sortName);
	}

	/**
	 * hasData calls this before every query, so a keyword typed at a deeper level no longer
	 * filters once the user is back at a higher one.
	 */
	private void clearStaleSearchEntries() {
		// Going back to artists drops the album and song searches; going back to albums or
		// playlists drops the song search.
		if (dataType == 3) {
			if (searchStrings.containsKey(Integer.valueOf(4))) {
				searchStrings.remove(Integer.valueOf(4));
			}

			if (searchStrings.containsKey(Integer.valueOf(0))) {
				searchStrings.remove(Integer.valueOf(0));
			}
		}
		if(dataType == 4 || dataType == 5) {
			if (searchStrings.containsKey(Integer.valueOf(0))) {
				searchStrings.remove(Integer.valueOf(0));
			}
		}
	}

	/**
	 * Builds the grid adapter for the current dataType. Albums, titles and artists use
	 * thumbnailLoader-based adapters on ECLAIR and later, and older adapters before that. The list
	 * is then hidden, and the grid is shown and wired up.
	 */
	private void setupGridAdapter() {
		MediaBaseAdapter newAdapter = null;
		switch (dataType) {
		case 4:
			// albums
			if(MediaExplorerUtils.getSdkVersion() >= Build.VERSION_CODES.ECLAIR) {
				newAdapter = new AlbumListAdapter(getApplicationContext(),
						R.layout.layout_album_image_item, cursor, thumbnailLoader);
			} else {
				newAdapter = new AlbumGridAdapter2(getApplicationContext(),
						R.layout.layout_album_image_item, cursor);
			}
			break;

		case 0:
			// all titles
			if(MediaExplorerUtils.getSdkVersion() >= Build.VERSION_CODES.ECLAIR) {
				newAdapter = new VideoAlbumCursorAdapter(getApplicationContext(),
						R.layout.layout_album_image_item, cursor, thumbnailLoader);
			} else {
				newAdapter = new VideoGridAdapter(getApplicationContext(),
						R.layout.layout_album_image_item, cursor);
			}
			break;

		case 5:
			// playlists
			newAdapter = new AlbumImageAdapter(getApplicationContext(),
					R.layout.layout_album_image_item, cursor);
			break;
			
		case 3:
			// artists
			if(MediaExplorerUtils.getSdkVersion() >= Build.VERSION_CODES.ECLAIR) {
				newAdapter = new ArtistListAdapter(getApplicationContext(),
						R.layout.layout_album_image_item, cursor, thumbnailLoader);
			} else {
				newAdapter = new ArtistGridAdapter(getApplicationContext(),
						R.layout.layout_album_image_item, cursor);
			}
			break;

		default:
			break;
		}

		// other data types keep the current adapter
		if (newAdapter != null) {
			adapter = newAdapter;
		}

		getListView().setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
		// adapter may still be the previous one when dataType matched no case.
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(gridItemClickListener);
		gridView.setFastScrollEnabled(true);
		gridView.setOnCreateContextMenuListener(this);
		// setScrolling(true) is passed to thumbnailLoader only in SCROLL_STATE_FLING; idle and
		// touch scrolling pass false.
		gridView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (thumbnailLoader != null) {
					thumbnailLoader
							.setScrolling(scrollState == OnScrollListener.SCROLL_STATE_FLING);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// Restores the row remembered for this view when the user drilled down from it earlier.
		if (savedPositions.containsKey(dataType)) {
			gridView.setSelection(savedPositions.get(dataType));
		}
	}

	/**
	 * List counterpart of setupGridAdapter. The album adapters also get artistName, and the grid
	 * is hidden before the list adapter is installed.
	 */
	private void setupListAdapter() {
		BaseAdapter newAdapter = null;

		switch (dataType) {
		case 4:
			// albums
			if(MediaExplorerUtils.getSdkVersion() >= Build.VERSION_CODES.ECLAIR) {
				newAdapter = new AlbumAdapter(this,
						R.layout.layout_image_item, cursor, artistName,
						thumbnailLoader);
			} else {
				newAdapter = new AlbumGridAdapter(this,
						R.layout.layout_image_item, cursor, artistName);
			}
			break;

		case 0:
			// all titles
			newAdapter = new VideoDetailAdapter(this,
					R.layout.layout_video_item, cursor);
			break;

		case 5:
			// playlists
			newAdapter = new FileItemAdapter(getApplicationContext(),
					R.layout.layout_explorer_item, cursor);
			break;

		case 3:
			// artists
			newAdapter = new ArtistAdapter(this,
					R.layout.layout_image_item, cursor);
			break;

		default:
			break;
		}

		// other data types keep the current adapter
		if (newAdapter != null) {
			adapter = newAdapter;
		}

		gridView.setVisibility(View.GONE);
		setListAdapter(adapter);
		getListView().setVisibility(View.VISIBLE);
		getListView().setClickable(true);
		getListView().setFocusable(true);
		getListView().setFastScrollEnabled(true);
		getListView().setOnCreateContextMenuListener(this);
		if (savedPositions.containsKey(dataType)) {
			getListView().setSelection(savedPositions.get(dataType));
		}
	}

	private void showSearchDialog() {
		// dataType 6 has no search. Every other view stores its type and sort order in config,
		// then opens the input dialog under request code 3, which onActivityResult turns into a
		// stored keyword.
		if (dataType == 6) {
			return;
		} else {
			Intent activityIntent = new Intent(this, InputDialogActivity.class)
					.putExtra("LabelText",
							getString(R.string.input_search)).putExtra(
									"SearchType", dataType);
			config.setMediaType(dataType);
			config.setSortOrder(sortName);
			startActivityForResult(activityIntent, 3);
		}
	}

	/**
	 * Fills the last-played bar from the id stored under "key_audio_nowplaying_id". This method
	 * accepts id 0, while showNowPlayingInfo requires an id above 0. A missing preference, a null
	 * view, a null query or an unreadable row each end in resetNowPlaying.
	 */
	private void showLastPlayingInfo(View infoLayoutView) {
		int playingId = MediaExplorerSetting.getPrefInt(this, "key_audio_nowplaying_id", -1);
		if(playingId >= 0 && infoLayoutView != null) {
			// Resume audio information
			Uri audio = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, playingId);
			final Cursor cursor = getContentResolver().query(audio, 
					config.getAudioProjection(), null, null, null);
			if(cursor != null) {
				// Each path either shows the bar or calls resetNowPlaying, which also clears
				// the stored id.
				if(cursor.getCount()>0 && cursor.moveToFirst()) {
					
					String nowPlayingTitle = "";
					String nowPlayingArtistName = "";
					int indexTitle, indexArtist;
					try{
						indexTitle = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE);
						indexArtist = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST);
						// When "key_preference_sjis" is set, title and artist are read as raw
						// bytes and converted with decodeShiftJis instead of being read as
						// strings.
						if(MediaExplorerSetting.getPrefBoolean(this,"key_preference_sjis",false) == false){
							nowPlayingTitle = cursor.getString(indexTitle);
							nowPlayingArtistName = cursor.getString(indexArtist);
						}else{
							byte[] titleBytes = cursor.getBlob(indexTitle);
							byte[] artistBytes = cursor.getBlob(indexArtist);
							nowPlayingTitle = MediaExplorerUtils.decodeShiftJis(titleBytes);
							nowPlayingArtistName = MediaExplorerUtils.decodeShiftJis(artistBytes);
						}
					} catch(IllegalArgumentException e){
						resetNowPlaying();
						return;
					} catch(CursorIndexOutOfBoundsException e){
						resetNowPlaying();
						return;
					} finally{
						//Close cursor
						closeCursor(cursor);
					}

					// The cursor is already closed by the finally block here; the two strings were
					// copied out before it closed.
					infoLayoutView.setVisibility(View.VISIBLE);
					infoLayoutView.startAnimation(enterAnimation);
					
					// Room for the bar is reserved so it does not cover the last list rows.
					setListBottomPadding(AbsMediaListActivity.itemHeight);
					// Audio play button
					final ImageView playButton = (ImageView) findViewById(R.id.Last_btn_play);
	
					// Both buttons share lastPlayingClickListener, which tells them apart by view
					// id.
					if(playButton != null) {
						playButton.setOnClickListener(lastPlayingClickListener);
						
						ImageView clearButton = (ImageView) findViewById(R.id.Last_btn_clear);
						clearButton.setOnClickListener(lastPlayingClickListener);
					}
	
					final TextView titleField = (TextView) findViewById(R.id.Last_text_title);
	
					if(titleField != null) {
						titleField.setText(nowPlayingTitle);
						
						TextView artistNameField = (TextView) findViewById(R.id.Last_text_artistname);
						artistNameField.setText(nowPlayingArtistName);
					}
					
				} else {
					// The entry could not be read
					closeCursor(cursor);
					resetNowPlaying();
				}
				
			} else {
				resetNowPlaying();
			}
			
		}else{
			resetNowPlaying();
		}
	} // end of showLastPlayingInfo()

	/**
	 * Fills the now-playing bar for track id, which must be above 0. Reading works as in
	 * showLastPlayingInfo, with the Now_* views instead. Every failure path ends in
	 * resetNowPlaying.
	 */
	private void showNowPlayingInfo(View infoLayoutView, int id) {
		if(infoLayoutView != null && id > 0) {
			// Get audio information.
			Uri audio = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
			final Cursor cursor = getContentResolver().query(audio, 
					config.getAudioProjection(), null, null, null);
			if(cursor != null) {
				if(cursor.getCount()>0 && cursor.moveToFirst()) {
					String nowPlayingTitle = "";
					String nowPlayingArtistName = "";
					int indexTitle, indexArtist;
					try{
						indexTitle = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE);
						indexArtist = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST);
						if(MediaExplorerSetting.getPrefBoolean(this,"key_preference_sjis",false) == false) {
							nowPlayingTitle = cursor.getString(indexTitle);
							nowPlayingArtistName = cursor.getString(indexArtist);
						}else{
							byte[] titleBytes = cursor.getBlob(indexTitle);
							byte[] artistBytes = cursor.getBlob(indexArtist);
							nowPlayingTitle = MediaExplorerUtils.decodeShiftJis(titleBytes);
							nowPlayingArtistName = MediaExplorerUtils.decodeShiftJis(artistBytes);
						}
					} catch(IllegalArgumentException e){
						resetNowPlaying();
						return;
					} catch(CursorIndexOutOfBoundsException e){
						resetNowPlaying();
						return;
					} finally{
						//Close cursor
						closeCursor(cursor);
					}

					infoLayoutView.setVisibility(View.VISIBLE);
					infoLayoutView.startAnimation(enterAnimation);
					setListBottomPadding(AbsMediaListActivity.itemHeight);
					// Kept in a field so that updatePlayButtonIcon, called from broadcasts and
					// clicks, can refresh the icon later.
					nowPlayingControlButton = (ImageView) findViewById(R.id.Now_PlayControlBtn);
					nowPlayingControlButton.setOnClickListener(nowPlayingControlListener);
					// Sets the control icon to the current playback state when the bar appears.
					updatePlayButtonIcon();
					
					final TextView titleField = (TextView) findViewById(R.id.Now_MusicName);
					if(titleField != null) {
						titleField.setText(nowPlayingTitle);
						TextView artistNameField = (TextView) findViewById(R.id.Now_ArtistName);
						artistNameField.setText(nowPlayingArtistName);
					}
				} else {
					// The entry could not be read
					closeCursor(cursor);
					resetNowPlaying();
				}
			} else {
				resetNowPlaying();
			}
		}else{
			resetNowPlaying();
		}	
	}// end of showNowPlayingInfo()
	
	/**
	 * Dialog id of the non-cancelable progress dialog. rescanMedia shows it, and
	 * rescanAfterMediaChange removes it.
	 */
	private static final int DIALOG_SCANNING = 256;
	/**
	 * Receive broadcasts for media mount events so the cursor can be refreshed
	 * to reflect available content
	 */
	public void registerMediaMountReceiver() {
		// Called from onCreate. Eject and unmount are matched but take no action. MEDIA_MOUNTED is
		// in the filter but matches neither branch. Only the scanner-finished broadcast triggers
		// work.
		if (mediaMountReceiver == null) {
			mediaMountReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals(Intent.ACTION_MEDIA_EJECT)
							|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					} else if (action
							.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
						// isInForeground is true only between onResume and onPause. A scan that ends
						// while the screen is hidden sets hasPendingUpdate, and onResume then runs
						// the rescan.
						if (isInForeground) {
							rescanAfterMediaChange();
						} else {
							hasPendingUpdate = true;
						}
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			// Media broadcasts carry a file: URI for the volume. A filter with no data scheme only
			// matches intents without data, so these actions would never arrive.
			intentFilter.addDataScheme("file");
			registerReceiver(mediaMountReceiver, intentFilter);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 0:
			// URL input
			if (resultCode != RESULT_OK) {
				return;
			}

			final String urlString = data
					.getStringExtra("InputValue");

			if (urlString != null && urlString.length() > 0) {
				final int mediaExplorerType;
				final int urlTypeAudio = 0;
				final int urlTypeVideo = 1;

				try {
					URL url = new URL(urlString);

					// A null content type, or an IOException (which also covers a malformed URL),
					// both end in the "not found" toast.
					String contentType = MediaExplorerUtils.fetchContentType(url);

					if (contentType != null) {
						// Anything not starting with "audio" goes to the video player. Example:
						// "audio/mpeg" opens the audio player, while "video/mp4" and "text/html"
						// both open the video player.
						if (contentType.startsWith("video") || !contentType.startsWith("audio")) {
							mediaExplorerType = urlTypeVideo;
						} else {
							mediaExplorerType = urlTypeAudio;
						}
						openMediaUrl(url, mediaExplorerType, contentType);
					} else {
						Toast.makeText(this, R.string.url_not_found, Toast.LENGTH_SHORT).show();
					}

				} catch (IOException e) {

					Logger.debug(TAG, "",e);

					Toast.makeText(this, R.string.url_not_found,Toast.LENGTH_SHORT).show();

				}
			}
			break;

		case 1:
			// playlist rename
			if (resultCode != RESULT_OK) {
				return;
			}

			final String newPlaylistName = data.getStringExtra("InputValue");

			if(cursor != null && newPlaylistName.trim() != null && newPlaylistName.trim().length() > 0) {
				// The cursor is requeried and repositioned before the playlist _ID at
				// selectedPosition is read, so the id comes from the current rows.
				cursor.requery();
				cursor.moveToPosition(selectedPosition);

				int playlistId = 
					cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
				final int rows = 
					MediaExplorerUtils.renamePlaylist(this, newPlaylistName, playlistId);

				// A positive row count means the rename was applied, so the list is reloaded to
				// show the new name.
				if(rows > 0) {
					startLoadingNow();
				} else {
					Toast.makeText(this, R.string.playlistname_error, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.input_null, Toast.LENGTH_LONG).show();
			}
			break;

		case 2:
			// new playlist
			if (resultCode != RESULT_OK) {
				return;
			}

			if (cursor != null) {
				cursor.requery();
				cursor.moveToPosition(selectedPosition);
				// Returns the URI of the playlist with the typed name; a null URI ends the action
				// without adding tracks.
				Uri playlistUri = MediaExplorerUtils.getOrCreatePlaylist(this, data.getStringExtra("InputValue"));

				if (playlistUri == null) return;

				// The playlist id is the last path segment of its URI. Example: a URI ending in
				// "/12" gives the member table of playlist 12. A non-numeric segment makes
				// Long.valueOf throw.
				Uri targetPlaylist = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playlistUri.getLastPathSegment()));

				// Computed after the cursor is moved back to selectedPosition, because
				// getSelectedMediaIds reads the current row for titles.
				final int[] ids = getSelectedMediaIds();

				MediaExplorerUtils.addTracksToPlaylist(this, ids, targetPlaylist);
			}
			break;

		case 3:
			// search
			if (resultCode != RESULT_OK) {
				return;
			}
			final String keyword = data.getStringExtra("InputValue");

			// One keyword is kept per dataType. hasData passes searchStrings into the query when
			// startLoadingNow reloads.
			if (searchStrings.containsKey(Integer.valueOf(dataType))) {
				searchStrings.remove(Integer.valueOf(dataType));
			}
			searchStrings.put(Integer.valueOf(dataType), keyword);

			startLoadingNow();
			break;

		default:
			break;
		}
	}//end of onActivityResult()

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int trackIds[] = null;
		int playlistId;

		cursor.moveToPosition(selectedPosition);
		if (item.getItemId() == R.id.menu_item_playlist_rename) {

			// The rename dialog is prefilled with the current playlist NAME; its result comes back
			// as request code 1.
			intent = new Intent(this, InputDialogActivity.class)
			.putExtra("LabelText",getString(R.string.input_new_name)
					).putExtra("InitValue",cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)));
			startActivityForResult(intent,1);

		} else if (item.getItemId() == R.id.menu_item_playlist_delete) {

			// In the titles view, deleting confirms with the track TITLE; in the playlists view,
			// with the playlist NAME. deleteConfirmListener uses dataType to choose between
			// deleting the file and deleting the playlist.
			if(dataType == 0) {
				MediaExplorerUtils.showDeleteConfirmDialog(this,cursor.getString(
						cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)), deleteConfirmListener);
				return super.onContextItemSelected(item);
			}
			MediaExplorerUtils.showDeleteConfirmDialog(this, cursor.getString(
					cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)), deleteConfirmListener);

		} else if (item.getItemId() == R.id.menu_item_playlist_clear) {
			playlistId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
			MediaExplorerUtils.clearPlaylist(this, playlistId);
			startLoadingNow();
		} else if (item.getItemId() == R.id.menu_item_playlist_remove) {
			trackIds = new int[1];
			// In a playlist's titles the row carries the member AUDIO_ID. The playlist id is the
			// one stored in conditions on drill-down; without it Integer.valueOf throws.
			trackIds[0] = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
			MediaExplorerUtils.removeTracksFromPlaylist(this, trackIds,
					Integer.valueOf(conditions.get(MediaStore.Audio.Playlists._ID)).intValue());
			startLoadingNow();
		} else if (item.getItemId() == R.id.menu_item_playlist_edit) {
			// The playlist id and name are passed to SortPlaylistActivity under the extras
			// "artist_id" and "artist_name".
			long editPlaylistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
			String playlistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
			intent = new Intent(this, SortPlaylistActivity.class);
			intent.putExtra("artist_id",editPlaylistId);
			intent.putExtra("artist_name",playlistName);
			startActivity(intent);
		} else if (item.getItemId() == 2) {
			// new playlist
			intent = new Intent(this, InputDialogActivity.class);
			intent.putExtra("LabelText", getString(R.string.playlist_new_title));
			startActivityForResult(intent, 2);
		} else if (item.getItemId() == 3) {
			// existing playlist chosen
			playlistId = item.getIntent().getIntExtra("playlist", 0);
			final int[] ids = getSelectedMediaIds();
			MediaExplorerUtils.addTracksToPlaylist(this, ids, playlistId);
			// Returns true directly, unlike the other branches, which fall through to super.
			return true;
		} else if (item.getItemId() == R.id.menu_item_playlist_openas) {
			// The file is opened by content URI built from its _ID. A device with no matching app
			// shows a toast instead of crashing.
			Uri targetFile = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
			try{
				intent = new Intent(Intent.ACTION_VIEW, targetFile);
				startActivity(intent);
			}catch(ActivityNotFoundException e){
				Toast.makeText(this,R.string.no_such_app,Toast.LENGTH_SHORT).show();
			}
		} else if (item.getItemId() == R.id.menu_item_playlist_share) {
			// Shares the content URI with the row's MIME_TYPE as the intent type, so only apps
			// that accept that type are offered.
			Uri targetFile = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));
			intent.putExtra(Intent.EXTRA_STREAM, targetFile);
			try{
				startActivity(intent);
			}catch(ActivityNotFoundException e){
				Toast.makeText(this,R.string.no_such_app,Toast.LENGTH_SHORT).show();
			}
		} else if (item.getItemId() == R.id.menu_item_playlist_fileinfo) {
			// Dialog 4 is built once by onCreateDialog and refreshed by onPrepareDialog each time
			// it is shown.
			showDialog(4);
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thumbnailLoader = MediaExplorerUtils.createAdapterForType(this, "audio");
		registerMediaMountReceiver();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(dataType == 5) {
			// playlists
			menu.clear();
			if (cursor != null && cursor.getCount() > 0) {
				MenuInflater menuInflater = getMenuInflater();
				menuInflater.inflate(R.menu.contextmenu_autoscan,menu);
				menu.setHeaderTitle(R.string.playlist_menu_title);
				menu.findItem(R.id.menu_item_playlist_clear).setVisible(true);
				menu.findItem(R.id.menu_item_playlist_rename).setVisible(true);
				menu.findItem(R.id.menu_item_playlist_delete).setVisible(true);
				menu.findItem(R.id.menu_item_playlist_edit).setVisible(true);
			} else {
				return;
			}
		} else if(dataType == 4 ||
				dataType == 3) {
			// albums or artists
			menu.clear();
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.contextmenu_autoscan, menu);
			menu.setHeaderTitle(R.string.explorer_contextmenu_title);
			// Adds a submenu with group 0, id 1 and order 2; populatePlaylistMenu fills it from
			// the shown code's helper.
			MediaExplorerUtils.populatePlaylistMenu(this, 
					menu.addSubMenu(
							0,
							1,
							2,
							R.string.context_playlist_add)
							.setIcon(android.R.drawable.ic_menu_add));
		} else if(dataType == 0) {
			// all titles
			if (cursor != null && cursor.getCount() > 0) {
				// Titles inside a playlist (conditions has the playlist _ID) offer only "remove".
				if(conditions != null && conditions.containsKey(MediaStore.Audio.Playlists._ID)) {
					MenuInflater menuInflater = getMenuInflater();
					menuInflater.inflate(R.menu.contextmenu_autoscan,menu);
					menu.findItem(R.id.menu_item_playlist_remove).setVisible(true);
					// Recorded here, before the early return, because the header title needs the
					// row at this position.
					selectedPosition = ((AdapterContextMenuInfo)menuInfo).position;
					cursor.moveToPosition(selectedPosition);
					menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
					return;
				} else {
					menu.clear();
					MenuInflater menuInflater = getMenuInflater();
					menuInflater.inflate(R.menu.contextmenu_autoscan, menu);
					menu.setHeaderTitle(R.string.explorer_contextmenu_title);
					menu.findItem(R.id.menu_item_playlist_share).setVisible(true);
					menu.findItem(R.id.menu_item_playlist_openas).setVisible(true);
					menu.findItem(R.id.menu_item_playlist_delete).setVisible(true);
					menu.findItem(R.id.menu_item_playlist_fileinfo).setVisible(true);
					MediaExplorerUtils.populatePlaylistMenu(this, 
							menu.addSubMenu(
									0,
									1,
									2,
									R.string.context_playlist_add)
									.setIcon(android.R.drawable.ic_menu_add));
				}
			} else {
				return;
			}
		} else {
			return;
		}
		// List and grid both supply AdapterContextMenuInfo, whose position is the row that
		// onContextItemSelected acts on.
		selectedPosition = ((AdapterContextMenuInfo)menuInfo).position;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Uri fileUri;
		Cursor localCursor;
		View dialogLayout;
		switch(id) {
		case 4 :
			// file info
			fileUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
			localCursor = getContentResolver().query(fileUri,
					config.getAudioProjection(), null, null, null);
			if(localCursor == null) {
				return createInfoDialog();
			}else{
				if(localCursor.getCount() <= 0){
					localCursor.close();
					return createInfoDialog();
				} else {
					// buildFileInfoText closes localCursor and fills fileInfo, which is put into
					// the dialog text.
					buildFileInfoText(localCursor);
					// buildFileInfoText has closed localCursor and filled fileInfo, which becomes
					// the dialog message.
					dialogLayout = getLayoutInflater().inflate(R.layout.layout_menu_file_info, null);
					TextView messageView = (TextView)dialogLayout.findViewById(R.id.dialog_message);
					messageView.setText(fileInfo);
					AlertDialog.Builder builder = 
						new AlertDialog.Builder(
								this, R.style.DialogStyle).setTitle(R.string.menu_title_detail)
						.setIcon(android.R.drawable.ic_dialog_info).setView(dialogLayout);
					builder.setPositiveButton(R.string.input_dialog_button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							dialog.dismiss();
						}
					});
					return builder.create();
				}
			}
		// Not cancelable, so it stays until rescanAfterMediaChange removes it once the scan
		// finishes.
		case DIALOG_SCANNING :
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.progress_wait_opensaveform));
			progressDialog.setCancelable(false);
			return progressDialog;
		default :
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_autoscan, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();

		// release view resource
		releaseViews();
		releaseAdapter();

		if (nowPlayingControlButton != null)
			nowPlayingControlButton = null;
		
		closeCursor(cursor);

		if(conditions != null) conditions.clear();
		if (searchStrings != null) searchStrings.clear();
		if (mediaMountReceiver != null)
			unregisterReceiver(mediaMountReceiver);

		if (playbackReceiver != null) {
			unregisterReceiver(playbackReceiver);
			// Nulled after unregistering, so the check above cannot unregister it twice.
			playbackReceiver = null;
		}

		// On destroy a service that is not playing is stopped.
		sPlaybackControl = PlaybackUtil.playbackService;
		try {
			if(sPlaybackControl != null) {
				if(sPlaybackControl.isPlaying() != true) {
					if(sPlaybackControl.isPlaying()) sPlaybackControl.stopPlayback();
					stopService(new Intent(this, PlaybackService.class));
				}
			}

		} catch (RemoteException e) {
			if(sPlaybackControl != null) sPlaybackControl = null;
		}
		
		if(cursor != null && cursor.isClosed() != true) {
			MediaQueryHelper.closeCursor(cursor);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// While finishing, every key is consumed so no navigation starts.
		if (isFinishing()) return true;

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(conditions.size() > 0) {
				if (conditions.containsKey(MediaStore.Audio.Media.ALBUM_ID)) {
					dataType = 4;
					conditions.remove(MediaStore.Audio.Media.ALBUM_ID);
					conditions.remove(MediaStore.Audio.Media.ALBUM);
				} else if (conditions.containsKey(MediaStore.Audio.Media.ARTIST_ID)) {
					dataType = 3;
					conditions.remove(MediaStore.Audio.Media.ARTIST_ID);
				} else if (conditions.containsKey(MediaStore.Audio.Playlists._ID)) {
					dataType = 5;
					conditions.remove(MediaStore.Audio.Playlists._ID);
					if(conditions.containsKey(MediaStore.Audio.Playlists.NAME)) {
						conditions.remove(MediaStore.Audio.Playlists.NAME);
					}
				}
				startLoadingNow();
				return true;
			} else {
				if (MediaExplorerSetting.getPrefBoolean(this, "key_finish_confirm", true)) {
					showDialog(0);
				} else {
					return super.onKeyDown(keyCode, event);
				}
			}
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_SEARCH){
			showSearchDialog();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	} // end of onKeyDown()

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		Intent openFileIntent;
		Cursor cursorTarget = null;
		String filePath = null;

		// Grid View Item Click Listener
		if (listView != null) {
			// A list backed by an ArrayAdapter holds no cursor rows, so taps are ignored.
			if (listView.getAdapter() instanceof ArrayAdapter<?>) {
				return;
			}
			cursorTarget = (Cursor) listView.getItemAtPosition(position);
		} else {
			cursorTarget = (Cursor) gridView.getItemAtPosition(position);
		}

		if (cursorTarget == null) {
			return;
		} else if (cursorTarget.getCount() <= 0) {
			return;
		}

		switch (dataType) {
		case 0 :
			// ALL DataType.
			MediaQueryHelper.getInstance().setShowSecret(true);
			openFileIntent = new Intent(this, AudioPlayActivity.class);
			// Remembers the tapped row so the titles view can return to it.
			savedPositions.put(Integer.valueOf(0), position);
			break;

		case 3 :
			// Artist Type
			if (conditions.containsKey(MediaStore.Audio.Media.ARTIST_ID)) {
				conditions.remove(MediaStore.Audio.Media.ARTIST_ID);
			}
			String clickedArtistName = null;
			int artistId = 0;
			try {
				clickedArtistName = cursorTarget.getString(cursorTarget.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				artistId = cursorTarget.getInt(cursorTarget.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID));
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			} catch(StaleDataException e) {
				e.printStackTrace();
			}
			conditions.put(MediaStore.Audio.Media.ARTIST_ID, String.valueOf(artistId));
			dataType = 4;
			artistName = clickedArtistName;
			savedPositions.put(Integer.valueOf(3), position);
			savedPositions.remove(Integer.valueOf(0));
			savedPositions.remove(Integer.valueOf(4));
			startLoadingNow();
			return;

		case 4 :
			// ALBUM

			if (conditions.containsKey(MediaStore.Audio.Media.ALBUM_ID)) {
				conditions.remove(MediaStore.Audio.Media.ALBUM_ID);
			}
			if (conditions.containsKey(MediaStore.Audio.Media.ALBUM)) {
				conditions.remove(MediaStore.Audio.Media.ALBUM);
			}

			String albumName = null;
			// Utilized to display all songs associated with artist
			if(conditions.containsKey("artist_id") && listView != null) {
				position--;
			}
			
			int albumId = 0;
			if (position < 0) {
				albumName = "All";
			} else {
				try {
					albumId = cursorTarget.getInt(cursorTarget.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
					albumName = cursorTarget.getString(cursorTarget.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
				} catch(CursorIndexOutOfBoundsException e) {
					e.printStackTrace();
				} catch(IllegalArgumentException e) {
					e.printStackTrace();
				} catch(StaleDataException e) {
					e.printStackTrace();
				}
			} // end of if (position < 0)
			
			if(dataType == 4) {
				savedPositions.put(Integer.valueOf(4), position);
				savedPositions.remove(Integer.valueOf(0));

				conditions.put(MediaStore.Audio.Media.ALBUM_ID, String.valueOf(albumId));
				// ALBUM is stored so onLoadFinished can show the album name in the title; an
				// unread name becomes "".
				conditions.put(MediaStore.Audio.Media.ALBUM, albumName == null ? "" : albumName);
			}
			
			// After storing the album filter the view becomes titles.
			dataType = 0;

			startLoadingNow();
			return;

			
		case 5 :
			// PlayList

			if (conditions.containsKey(MediaStore.Audio.Playlists._ID)) {
				conditions.remove(MediaStore.Audio.Playlists._ID);
			}

			if (conditions.containsKey(MediaStore.Audio.Playlists.NAME)) {
				conditions.remove(MediaStore.Audio.Playlists.NAME);
			}

			String playlistName = null;
			int playlistId = 0;
			try {
				playlistId = cursorTarget.getInt(cursorTarget.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
				playlistName = cursorTarget.getString(cursorTarget.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
			} catch(IllegalArgumentException e){
				e.printStackTrace();
			} catch(StaleDataException e) {
				e.printStackTrace();
			}
			
			// A failed read leaves playlistId 0 and playlistName null, and both are stored as they
			// are.
			conditions.put(MediaStore.Audio.Playlists._ID,String.valueOf(playlistId));
			conditions.put(MediaStore.Audio.Playlists.NAME, playlistName);

			dataType = 0;
			savedPositions.put(Integer.valueOf(5), position);
			savedPositions.remove(Integer.valueOf(0));
			startLoadingNow();
			return;

		default:
			// Only titles and unknown types reach the launch below. An unknown type launches this
			// empty intent.
			openFileIntent = new Intent();
			break;
		} // end of switch (dataType)

		// If the DATA column cannot be read, filePath stays null and the player is still started.
		try {
			filePath = cursorTarget.getString(cursorTarget.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		} catch(StaleDataException e) {
			e.printStackTrace();
		}

		// Index is the tapped row position. config gets the same media type and sort order as the
		// list before the player starts.
		openFileIntent.putExtra("MediaType", dataType);
		openFileIntent.putExtra("Index", position);
		openFileIntent.putExtra("intent file path", filePath);
		config.setMediaType(dataType);
		config.setSortOrder(getSortOrder());
		openFileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(openFileIntent);
	}// end of onListItemClick()

	@Override
	public void onLowMemory() {
		if(adapter instanceof VideoGridAdapter) {
			((VideoGridAdapter)adapter).release();
		}
		super.onLowMemory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleOptionItem(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isInForeground = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		populateOptionMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		Cursor detailCursor;
		ListView radioButtons;

		switch(id) {
		case 1:
		case 5:
			// sorting dialogs
			radioButtons = (ListView) dialog.findViewById(android.R.id.list);
			int index = 0;
			if (sortName.equals(MediaStore.Audio.Albums.ALBUM_KEY)) {
				index = 1;
			} else if (sortName.equals(MediaStore.Audio.Artists.ARTIST_KEY)) {
				index = 2;
			} else if (sortName.equals(MediaStore.Audio.Playlists.NAME)) {
				index = 3;
			}
			
			radioButtons.setItemChecked(index, true);
			super.onPrepareDialog(id, dialog);
			break;
		case 4 :
			// file info
			Uri fileUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
			// A new query is made each time, so the text follows the file selected now rather than
			// the first one shown.
			detailCursor = getContentResolver().query(fileUri,
					config.getAudioProjection(), null, null, null);
			if (detailCursor == null) {
				return;
			} else {
				if (detailCursor.getCount() <= 0) {
					detailCursor.close();
					return;
				} else {
					buildFileInfoText(detailCursor);
					closeCursor(detailCursor);
					TextView messageView = (TextView)dialog.findViewById(R.id.dialog_message);
					messageView.setText(fileInfo);
					super.onPrepareDialog(id, dialog);
				}
			}
			break;
		default :
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateNowPlayingInfo();
		MediaExplorerUtils.applyListStyle(getApplicationContext(), findViewById(R.id.layout_listview), getListView());
		isInForeground = true;
		if(hasPendingUpdate) {
			rescanAfterMediaChange();
			hasPendingUpdate = false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// saveState writes the state into outState; it must run before super
		// so the bundle holds it.
		saveState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("music.playinfochange");
		filter.addAction("music.playstateupdate");
		filter.addAction("music.playstatesstop");
		filter.addAction("music.playstatesfailed");
		filter.addAction("changeLayout");
		registerReceiver(playbackReceiver, filter);
		setListBottomPadding(0);
		final View lastLayout = findViewById(R.id.media_LastPlayingInformation);
		final View nowLayout = findViewById(R.id.media_NowPlayingInformation);
		
		if(lastLayout != null) {
			lastLayout.setVisibility(View.GONE);
		}
		
		if(nowLayout != null) {
			nowLayout.setVisibility(View.GONE);
		}
		
		startLoadingNow();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Switching the top-level view resets the drill-down filters, artist name and saved positions,
	 * then drops the new view's keyword and reloads.
	 */
	@Override
	void onDisplayTypeChanged(int id) {
		setDisplayModeByViewId(id);
		artistName = null;
		conditions.clear();
		savedPositions.clear();
		clearSearchAndRefresh();
	}
	
	/**
	 * Delete the media store entry of the target file
	 */
	@Override
	boolean deleteMediaStoreEntry(String path) {
		// A null or empty path returns false without querying. Rows whose DATA equals the path are
		// deleted, and observers of the audio URI are notified only when at least one row went.
		if (TextUtils.isEmpty(path))
			return false;

		boolean deleteSuccess = false;
		ContentResolver resolver = getContentResolver();
		Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		int rows = getContentResolver().delete(musicUri,
				MediaStore.Audio.Media.DATA + "=?", new String[] { path });

		if (rows > 0) {
			deleteSuccess = true;
		}

		if (deleteSuccess) {
			resolver.notifyChange(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
		}
		return deleteSuccess;
	}//end of deleteMediaStoreEntry()

	@Override
	void onViewModeChange() {
		int dispType = MediaExplorerSetting.getPrefInt(this, "key_audio.disptype", 1);
		
		// toggle between list (0) and grid (1)
		switch(dispType) {
		case 0:
			dispType = 1;
			MediaExplorerSetting.putPrefInt(this,"key_audio.disptype", dispType);
			break;

		case 1:
			dispType = 0;
			MediaExplorerSetting.putPrefInt(this,"key_audio.disptype", dispType);
			break;

		default:
			break;
		}

		hasData();
	}

	@Override
	public void rescanMedia() {
		
		if(searchStrings.containsKey(Integer.valueOf(dataType))) {
			searchStrings.remove(Integer.valueOf(dataType));
		}
		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			Thread sdcardThread = new Thread(new Runnable()
			{
				public void run()
				{
					try {
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"	+ Environment.getExternalStorageDirectory())));
					
					} catch (Throwable ex)
					{
						Logger.debug("MediaScanTask", "out of line");
					}
				}
			});
			sdcardThread.start();
			((MediaExplorer)getApplication()).markMediaMounted();
			showDialog(DIALOG_SCANNING);
		}else{
			Toast.makeText(this,getString(R.string.media_mounted_error),Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onLoadFinished() {
		
		StringBuffer title = new StringBuffer();
		String workText;
		
		switch (dataType) {
		case 0:
			
			workText = MediaExplorerSetting.getPrefString(this,
					"key_audio.dispmode",
					MediaStore.Audio.Media.TITLE_KEY);
			
			if(workText.endsWith(MediaStore.Audio.Playlists.NAME)) {
				workText = conditions.get(MediaStore.Audio.Playlists.NAME);
				title.append("Playlist");
				title.append(" > ");
			} else if(workText.endsWith("artist_key")) {
				workText = conditions.get(MediaStore.Audio.Media.ALBUM);
				title.append("Artist");
				title.append(" > ");
				title.append(artistName);
				title.append(" > ");
			} else if(workText.endsWith("album_key") || workText.endsWith(" album ASC ")) {
				workText = conditions.get(MediaStore.Audio.Media.ALBUM);
				title.append("Album");
				title.append(" > ");
			} else {
				workText = "Title";
			}
			title.append(workText);
			break;
			
		case 3:
			title.append("Artist");
			break;
			
		case 4:
			workText = MediaExplorerSetting.getPrefString(this,
					"key_audio.dispmode",
					MediaStore.Audio.Media.TITLE_KEY);
			
			if(workText.endsWith("album_key") || workText.endsWith(" album ASC ")) {
				title.append("Album");
			} else {
				title.append("Artist");
				title.append(" > ");
				title.append(artistName);
			}
			break;
			
		case 5:
			title.append("Playlist");
			break;
		}
		
		((TextView)findViewById(R.id.left_text)).setText(title);
		setTitle(title);
	}
	
	@Override
	protected boolean hasData() {
		boolean success = false;
		
		// Turn off typing mode
		getListView().clearTextFilter();

		clearStaleSearchEntries();

		// Determine if no Media, no queries
		if (!isMediaMounted()) {
			return success;
		}
		
		cursor = config.queryFiltered(this, dataType, getSortOrder(), conditions, searchStrings);
		if (cursor == null) {
			return success;
		}
		
		if (cursor.getCount() > 0) {
			success = true;
			int dispType = MediaExplorerSetting.getPrefInt(this,
					"key_audio.disptype",
					1);

			switch(dispType) {
			case 0:
				// list
				releaseAdapterForList();
				setupListAdapter();
				break;
				
			case 1:
				// grid
				releaseAdapterForGrid();
				setupGridAdapter();
				break;
			}
			updateNowPlayingInfo();
		}
		
		return success;
	}
	
	public void updatePlayButtonIcon() {
		// Passes !isPlaybackActive(), so the play image appears while stopped and the pause image
		// while playing.
		if(nowPlayingControlButton != null) {
			nowPlayingControlButton.setImageResource(getControlIconResource(this, 
					!isPlaybackActive()));
		}
	} // end of updatePlayButtonIcon()


	protected void releaseAdapter() {
		// Releases the adapter before dropping it; only the VideoGridAdapter type has release
		// called here.
		if (adapter != null) {
			if (adapter instanceof VideoGridAdapter) {
				((VideoGridAdapter) adapter).release();
			}
			adapter = null;
		}
	}

	void releaseAdapterForGrid() {
		if(adapter instanceof VideoGridAdapter) {
			((VideoGridAdapter)adapter).release();
		}
		adapter = null;
	}

	void releaseAdapterForList() {
		// Before the list is built, the release matching the old grid adapter's type is called.
		// AlbumGridAdapter is released only when the view is not titles.
		if (adapter instanceof VideoGridAdapter) {
			((VideoGridAdapter) adapter).release();
		} else if (adapter instanceof ArtistGridAdapter) {
			((ArtistGridAdapter) adapter).release();
		} else if (adapter instanceof AlbumGridAdapter2) {
			((AlbumGridAdapter2) adapter).release();
		} else if (dataType != 0) {
			if (adapter instanceof AlbumGridAdapter) {
				((AlbumGridAdapter) adapter).release();
			}
		}
		adapter = null;
	}

	String getSortOrder() {
		
		MusicSortPreference sortPreference = MusicSortPreference.getInstance();
		
		int sortId = 0;
		
		switch (dataType) {
		case 0:
			sortId = sortPreference.getTitleSortType(this);
			break;
			
		case 3:
			sortId = sortPreference.getArtistSortType(this);
			break;
			
		case 4:
			if(savedPositions.containsKey(3)) {
				sortId = sortPreference.getArtistAlbumSortType(this);
			} else {
				sortId = sortPreference.getAlbumSortType(this);
			}
			break;
			
		case 5:
			sortId = sortPreference.getPlaylistSortType(this);
			break;
		}
		
		return MediaExplorerUtils.getSortOrder(sortId, dataType);
	}

	// save the state into the bundle
	public void saveState(Bundle state) {
		// Each map entry is written under a prefixed key. Example: conditions "album_id" = "7"
		// becomes "mCondition-album_id" = "7", and scroll position 12 of view 4 becomes
		// "mLastListPos-4" = 12.
		if(conditions.size() > 0) {
			for(String key : conditions.keySet()) {
				String value = conditions.get(key);
				state.putString("mCondition-" + key, value);
			}
		}
		if(savedPositions.size() > 0) {
			for(Integer key : savedPositions.keySet()) {
				Integer value = savedPositions.get(key);
				state.putInt("mLastListPos-" + key, value);
			}
		}
		state.putInt("mDataType", dataType);
		state.putString("mSortname", sortName);
		state.putString("mArtistName", artistName);
		if(searchStrings.size() > 0) {
			for(Integer key : searchStrings.keySet()) {
				String  value = searchStrings.get(key);
				state.putString("mSearchStr-" + key, value);
			}
		}
	}
	
	@Override
	protected void populateOptionMenu(Menu menu) {
		menu.findItem(R.id.menu_playlist_sort).setVisible(false);
		switch (dataType) {
		case 0 :
			// all titles
			if(!savedPositions.containsKey(4) && 
				!savedPositions.containsKey(3) &&
				!savedPositions.containsKey(5)) {
				menu.findItem(R.id.menu_sort).setVisible(true);
				menu.findItem(R.id.menu_item_sort_name_up).setVisible(true);
				menu.findItem(R.id.menu_item_sort_name_down).setVisible(true);
				menu.findItem(R.id.menu_item_sort_date_up).setVisible(true);
				menu.findItem(R.id.menu_item_sort_date_down).setVisible(true);
				menu.findItem(R.id.menu_item_sort_size_up).setVisible(true);
				menu.findItem(R.id.menu_item_sort_size_down).setVisible(true);
			}else{
				menu.findItem(R.id.menu_sort).setEnabled(false);
			}
			menu.findItem(R.id.menu_search).setVisible(true);
			menu.findItem(R.id.menu_search).setEnabled(true);
			if(savedPositions.containsKey(5)) {
				menu.findItem(R.id.menu_playlist_sort).setVisible(true);
			}
			break;

		case 4 :
			// albums
			menu.findItem(R.id.menu_sort).setVisible(true);
			menu.findItem(R.id.menu_sort).setEnabled(true);
			menu.findItem(R.id.menu_item_sort_name_up).setVisible(true);
			menu.findItem(R.id.menu_item_sort_name_down).setVisible(true);
			menu.findItem(R.id.menu_item_sort_date_up).setVisible(true);
			menu.findItem(R.id.menu_item_sort_date_down).setVisible(true);
			menu.findItem(R.id.menu_item_sort_size_up).setVisible(false);
			menu.findItem(R.id.menu_item_sort_size_down).setVisible(false);
			menu.findItem(R.id.menu_search).setVisible(true);
			menu.findItem(R.id.menu_search).setEnabled(true);
			break;

		case 5 :
			// playlists
			menu.findItem(R.id.menu_sort).setVisible(true);
			menu.findItem(R.id.menu_sort).setEnabled(true);
			menu.findItem(R.id.menu_item_sort_name_up).setVisible(true);
			menu.findItem(R.id.menu_item_sort_name_down).setVisible(true);
			menu.findItem(R.id.menu_item_sort_date_up).setVisible(true);
			menu.findItem(R.id.menu_item_sort_date_down).setVisible(true);
			menu.findItem(R.id.menu_item_sort_size_up).setVisible(false);
			menu.findItem(R.id.menu_item_sort_size_down).setVisible(false);
			menu.findItem(R.id.menu_search).setVisible(true);
			menu.findItem(R.id.menu_search).setEnabled(false);
			break;

		case 3 :
			// artists
			menu.findItem(R.id.menu_sort).setVisible(true);
			menu.findItem(R.id.menu_sort).setEnabled(true);
			menu.findItem(R.id.menu_item_sort_name_up).setVisible(true);
			menu.findItem(R.id.menu_item_sort_name_down).setVisible(true);
			menu.findItem(R.id.menu_item_sort_date_up).setVisible(false);
			menu.findItem(R.id.menu_item_sort_date_down).setVisible(false);
			menu.findItem(R.id.menu_item_sort_size_up).setVisible(false);
			menu.findItem(R.id.menu_item_sort_size_down).setVisible(false);
			menu.findItem(R.id.menu_search).setVisible(true);
			menu.findItem(R.id.menu_search).setEnabled(true);
			break;
		}
		menu.findItem(R.id.menu_refresh).setVisible(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT ? false : true );
	}// end of populateOptionMenu()

	@Override
	protected boolean handleOptionItem(MenuItem item) {
		final int id = item.getItemId();
		Intent listIntent;

		// A sort choice is stored under the current view's key; albums of one artist use their own
		// key, matching getSortOrder.
		if(item.getGroupId() == R.id.menu_group_sort) {
			MusicSortPreference sortPreference = MusicSortPreference.getInstance();
			switch (dataType) {
			case 0 :
				sortPreference.setTitleSortType(this, id);
				break;

			case 4 :
				if(savedPositions.containsKey(3)) {
					sortPreference.setArtistAlbumSortType(this, id);
				} else {
					sortPreference.setAlbumSortType(this, id);
				}
				break;

			case 3 :
				sortPreference.setArtistSortType(this, id);
				break;

			case 5 :
				sortPreference.setPlaylistSortType(this, id);
				break;
			} // end of switch (dataType)
			clearSearchAndRefresh();
			return true;
		} else if(item.getItemId() == R.id.menu_input) {
			listIntent = new Intent(this, InputDialogActivity.class).putExtra(
					"LabelText",
					getResources().getString(R.string.input_url)); 
			startActivityForResult(listIntent,
					0);
			return false;
		} else if (item.getItemId() == R.id.menu_setting) {
			listIntent = new Intent(this, MediaExplorerSetting.class);
			this.startActivity(listIntent);
			return false;
		} else if (item.getItemId() == R.id.menu_about) {
			MediaExplorerUtils.showAppInfoDialog(this);
			return false;
		} else if (item.getItemId() == R.id.menu_help) {
			listIntent = new Intent(this, HelpActivity.class);
			this.startActivity(listIntent);
			return false;
		}else if (item.getItemId() == R.id.menu_refresh){
			rescanMedia();
			return false;
		} else if (item.getItemId() == R.id.menu_search) {
			showSearchDialog();
			return false;
		} else if (item.getItemId() == R.id.menu_playlist_sort) {
			long playlistId = 0;
			String playlistName = null;
			// "_id" and "name" are the values of the playlist _ID and NAME keys that
			// onListItemClick stored on drill-down, so these read the open playlist.
			if(conditions.containsKey("_id")) {
				playlistId = Long.parseLong(conditions.get("_id"));
			}
			if(conditions.containsKey("name")) {
				playlistName = conditions.get("name");
			}
			listIntent = new Intent(this, SortPlaylistActivity.class);
			listIntent.putExtra("artist_id",playlistId);
			listIntent.putExtra("artist_name",playlistName);
			startActivity(listIntent);
			return false;
		}else{
			return false;
		}
	}// end of handleOptionItem()
}
