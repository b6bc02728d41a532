/*
 * Shows a browsable list of the files on external storage and acts on them. loadDirectory rebuilds
 * fileEntries for currentDir, sorts it and hands it to a fresh FileListAdapter. A tapped directory
 * is opened through navigateTo; a tapped file goes to ThumbnailLoaderFactory with this activity as
 * listener, and onScanCompleted then starts a player, an installer or an external viewer.
 * Context-menu actions (copy, rename, delete, move into or out of the secret folder) read the
 * index stored in selectedPosition, run in AsyncTasks behind progress dialog 256, and reload or
 * rescan afterwards. Playback broadcasts keep a now-playing or last-playing panel at the bottom of
 * the list up to date.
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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvedex.android.mediaexplorer.Util.AlphanumericInputFilter;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorer;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.Util.PlaybackUtil;
import com.pelvedex.android.mediaexplorer.adapter.FileItem;
import com.pelvedex.android.mediaexplorer.adapter.FileListAdapter;
import com.pelvedex.android.mediaexplorer.mediaplayer.AudioPlayActivity;
import com.pelvedex.android.mediaexplorer.mediaplayer.ImagePlayStartActivity;
import com.pelvedex.android.mediaexplorer.mediaplayer.VideoPlayActivity;
import com.pelvedex.android.mediaexplorer.preferences.SecretFolderPreference;

import com.pelvedex.android.mediaexplorer.Util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ExplorerModeActivity extends BaseListActivity implements MediaScanListener {

	protected static final String TAG = "ExplorerModeActivity";
    
	/**
	 * Built in onCreate and played by showNowPlaying and showLastPlaying each time a panel becomes
	 * visible.
	 */
	protected Animation slideInAnimation;
	
	/**
	 * Rebuilt by loadDirectory and sorted before the adapter sees it, so a list position, a
	 * context-menu position and selectedPosition all index the same entry.
	 */
	private ArrayList<FileItem> fileEntries = new ArrayList<FileItem>(10);
	/**
	 * rootPath is static, so it is already set when this instance field is initialised; onCreate
	 * may then replace the value with the directory saved in the instance state.
	 */
	private File currentDir = new File(rootPath);
	/**
	 * Stays -1 until onCreateContextMenu accepts an entry. The context-item handlers,
	 * deleteConfirmListener, DeleteFilesTask and the rename result in onActivityResult all read it
	 * later, after the menu or dialog closes.
	 */
	private int selectedPosition = -1;
	/**
	 * Set by updateMenuState each time a menu is prepared, from clipboard text that names an
	 * existing file. The paste item, checkSpaceAndCopy and CopyFileTask read it afterwards.
	 */
	private File clipboardFile = null;
	private final MediaQueryHelper mediaQueryHelper = MediaQueryHelper.getInstance();
	/**
	 * Maps a directory's absolute path to the list position last tapped in it. loadDirectory
	 * restores it, navigateUp drops the entry for the directory being left, and goHome clears the
	 * whole map.
	 */
	HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>(2);
	FileListAdapter fileAdapter = null;
	/**
	 * Used as the home directory and as the starting point of a media scan.
	 */
	private static final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Assigned only in showNowPlaying; updatePlayButton does nothing while it is still null.
	 */
	private  ImageView nowPlayingButton = null;
	/**
	 * Set true by onResume and false by onPause. A scan that finishes while the activity is paused
	 * sets pendingRefresh instead, and onResume runs refreshAfterScan then.
	 */
	private boolean isResumed = false;
	private boolean pendingRefresh = false;
	private BroadcastReceiver mediaReceiver = null;
	/**
	 * Shared by every playback helper here: each copies PlaybackUtil.playbackService into it, uses
	 * it and sets it back to null in a finally block or at the end of the receiver.
	 */
	private static IPlaybackService musicService = null;
	
	/** プレイヤーパネル表示時のリスト下部パディング。
	 * 55sp 相当の値 (pixels) を保持する。
	 * Note: onCreate() で設定される。
	 */
	protected static int bottomPaddingPx;
	
	private View.OnClickListener navigationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both the up and home buttons share this listener and are told apart by view id.
			if (v.getId() == R.id.up) {
				navigateUp();
			} else if (v.getId() == R.id.home) {
				goHome();
			}
		}
	};
	
	/** ファイルの削除を確認する. */
	DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
		// Runs when the delete confirmation is accepted. DeleteFilesTask reads selectedPosition on
		// its own thread, so this check is the last point where the index is looked at on the UI
		// thread.
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			
			try {
				// If selectedPosition is greater than the entry count, a failure toast is shown
				// and nothing is deleted. Otherwise the background task does the deletion.
				if (fileEntries.size() < selectedPosition) {
					Toast.makeText(ExplorerModeActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
					return;
				} else {
					new DeleteFilesTask().execute();
				}
			} catch (IndexOutOfBoundsException e) {
				Logger.e(TAG, "IndexOutOfBoundsException : " + e.getMessage());
				Toast.makeText(ExplorerModeActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
				return;
			}
		}
	};
	
    /**
     * Runs after the user agrees to overwrite an existing file; it does the same free-space check
     * as a paste with no name clash.
     */
    DialogInterface.OnClickListener pasteConfirmListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			checkSpaceAndCopy();
		}
	};

	/**
	 * Base class for the delete and copy tasks. onPreExecute shows progress dialog 256, and
	 * onPostExecute removes it and reloads currentDir when the task returned true. Subclasses that
	 * override onPostExecute must call super, or the dialog stays up.
	 */
	abstract class FileOperationTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected void onPostExecute(Boolean result) {
			removeDialog(256);
			if (result) {
				navigateTo(currentDir);
			}
		}

		@Override
		protected void onPreExecute() {
			showDialog(256);
		}
	}
		
	/**
	 * Returns false when no playback service is bound or the remote call fails, so the play image
	 * is shown in either case.
	 */
	private static boolean isMusicPlaying() {
    	boolean result = false;
		musicService = PlaybackUtil.playbackService;
        if(musicService != null) {
        	try {
				result = musicService.isPlaying();
			} catch (RemoteException e) {
				Logger.e(TAG, "RemoteException :" + e.getMessage());
			} finally {
	            if (musicService != null) {
	            	musicService = null;
	            }
			}
        }
        return result;
    }
    
    /**
     * Returns the service's current track id only while it is playing, and -1 otherwise.
     * refreshPlayingInfo uses that -1 to choose the last-playing panel over the now-playing one.
     */
    private int getCurrentMediaId() {
    	int currentId = -1;
		musicService = PlaybackUtil.playbackService;
        if(musicService != null) {
            try {
				// A paused or stopped service keeps -1, so a paused track shows up as last playing
				// and not as now playing.
				if (musicService.isPlaying()) {
					currentId = musicService.getCurrentTrackId();
				}
				Logger.d(TAG, "currentId : " + currentId);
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

    private View.OnClickListener openPlayerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// 再生中のオーディオの詳細画面を開く。
			final Intent intent = new Intent(ExplorerModeActivity.this, AudioPlayActivity.class);
			// ResetAudio false asks the player screen to open the track already loaded, without
			// restarting it.
			intent.putExtra("ResetAudio", false);
			startActivity(intent);
		}
	};	
	
	/**
	 * 再生ボタンの画像を再生状態に合わせて更新する。
	 */
	public void updatePlayButton() {
		// The argument is the opposite of the playing state, so a stopped service shows the play
		// image and a playing one shows the pause image.
		if (nowPlayingButton != null) {
			nowPlayingButton.setImageResource(getPlayButtonResource(this, !isMusicPlaying()));
		}
	}

	private int getPlayButtonResource(Context context, boolean isPlay) {
		// Setting values 0, 1 and 5 each pick a play/pause pair from their own drawable set. Any
		// other value returns one selector drawable whatever isPlay is.
		int coloration = getColorationSetting();
		switch (coloration) {
		case 0:
			return isPlay ? R.drawable.bg_mediacontrol_play : R.drawable.bg_mediacontrol_pause;
		case 1:
			return isPlay ? R.drawable.black_bg_mediacontrol_play : R.drawable.black_bg_mediacontrol_pause;
		case 5:
			return isPlay ? R.drawable.pastel_bg_mediacontrol_play : R.drawable.pastel_bg_mediacontrol_pause;			
		default:
			return R.drawable.play_selector_1repeat;
		}
	}
	
	private Drawable getFileIcon(int type, File file) {
		// Picks an icon in this order: the built-in icon for audio, video, image and folder types;
		// the icon stored in an APK; the icon of the first app that can view the file's MIME type;
		// and finally the built-in icon for the remaining type.
		int coloration = getColorationSetting();
		// オーディオ、ビデオ、画像、フォルダ
		if (type == 0
				|| type == 1
				|| type == 2
				|| type == 8) {
			IconLoader iconLoader = new IconLoader(getApplicationContext(), coloration, type);
			return iconLoader.getIconDrawable();
		}

		// APK
		if (type == 11) {
			return scaleIcon(getApkIcon(file));
		}	
		
		// 関連付けられたアプリのアイコンを表示
		String mime = getMimeType(file.getName());
		if (mime != null) {
			// The file Uri is only used to ask the package manager which activities could view
			// this type; it is never passed to another app from here.
			Intent intent = new Intent(Intent.ACTION_VIEW);	
			intent.setDataAndType(Uri.fromFile(file), mime);
			List<ResolveInfo> activities = this.getPackageManager()
					.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// Only the first match is used. With no match, or with a package name that cannot be
			// found, control falls through to the built-in icon.
			if (activities.size() > 0) {
				ResolveInfo resolveInfo = activities.get(0);
				try {
					PackageManager pm = this.getPackageManager();
					return scaleIcon(pm.getApplicationIcon(resolveInfo.activityInfo.packageName));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} 
		}

		Context context = getApplicationContext();
		IconLoader iconLoader = new IconLoader(context, coloration, type);
		return iconLoader.getIconDrawable();
	}
	
	/** アイコンの Drawable をアプリアイコンのサイズに縮小する. */
	private Drawable scaleIcon(Drawable originalIconDrawable) {
		// Shrinks the icon into a square of the platform app-icon size while keeping its aspect
		// ratio. For example, with an icon size of 48 px, a 96x64 source has aspect 1.5 and
		// becomes 48x32, while a 40x40 source fits already and is returned unchanged.
		Resources r = this.getResources();
		int width = (int) r.getDimension(android.R.dimen.app_icon_size);
		int height = (int) r.getDimension(android.R.dimen.app_icon_size);
		int srcWidth = originalIconDrawable.getIntrinsicWidth();
		int srcHeight = originalIconDrawable.getIntrinsicHeight();
		int desiredWidth = width;
		int desiredHeight = height;
		// リサイズが不要な場合は単に返す。
		if (!(desiredWidth > 0 && desiredHeight > 0)) {
			return originalIconDrawable;
		}
		if (desiredWidth >= srcWidth && desiredHeight >= srcHeight) {
			return originalIconDrawable;
		}
		// アスペクト比を保ってリサイズ
		float srcAspect = (float) srcWidth / srcHeight;
		if (srcWidth > srcHeight) {
			desiredHeight = (int) (desiredWidth / srcAspect);
		} else if (srcHeight > srcWidth) {
			desiredWidth = (int) (desiredHeight * srcAspect);
		}
		// Non-opaque icons keep an alpha channel with ARGB_8888; opaque ones use the smaller
		// RGB_565 format.
		Bitmap resizedBmp = Bitmap.createBitmap(desiredWidth, desiredHeight,
				originalIconDrawable.getOpacity() != PixelFormat.OPAQUE
						? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(resizedBmp);
		// Clears the dither flag on every paint used while the icon is drawn onto the new bitmap.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
		Rect bounds = new Rect();
		// The drawable's bounds are changed only so it draws at the target size and are restored
		// right after, so other users of the same drawable keep their layout.
		bounds.set(originalIconDrawable.getBounds());
		originalIconDrawable.setBounds(0, 0, desiredWidth, desiredHeight);
		originalIconDrawable.draw(canvas);
		originalIconDrawable.setBounds(bounds);
		return new BitmapDrawable(resizedBmp);
	}

	private static String getMimeType(String fileName) {
		// The name is URL-encoded first because getFileExtensionFromUrl expects URL text; for
		// example "my song.mp3" becomes "my+song.mp3", and the extension "mp3" is still found.
		String encoded = URLEncoder.encode(fileName);
		String extension = MimeTypeMap.getFileExtensionFromUrl(encoded);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		
		// Falls back to text/plain for a fixed list of source, script and text suffixes the system
		// table does not know. Any other unknown name returns null, and callers then skip viewer
		// lookup or opening.
		if (mimeType == null) {
			if (fileName.endsWith(".c")
					|| fileName.endsWith(".cp")
					|| fileName.endsWith(".cpp")
					|| fileName.endsWith(".java")
					|| fileName.endsWith(".txt")
					|| fileName.endsWith(".c++")
					|| fileName.endsWith(".sh")
					|| fileName.endsWith(".cmake")
					|| fileName.endsWith(".ini")
					|| fileName.endsWith(".log")
					|| fileName.endsWith(".php")
					|| fileName.endsWith(".py")) {
				mimeType = "text/plain";
			} 
		}
		return mimeType;
	}

	/**
	 * Pairs an absolute path with its file type code. The pair is taken before a file is moved or
	 * deleted, so its MediaStore record can still be found in the right collection afterwards.
	 */
	private final class ExplorerItem {
		
		private String path;
		
		private int type;
		
		ExplorerItem(String path, int type) {
			this.path = path;
			this.type = type;
		}
		
		public String getPath() {
			return path;
		}
		
		public int getType() {
			return type;
		}
	}
	
	/**
	 * Walks a directory tree depth-first and appends one item per regular file; directories
	 * themselves are never added. Given a plain file, it appends just that file. The same list
	 * that was passed in is returned.
	 */
	private List<ExplorerItem> collectFiles(List<ExplorerItem> files, File file) {

		if (file.isDirectory()) {
			File[] entries = file.listFiles();
			// Entries that are neither files nor directories are skipped.
			for (File child : entries) {
				if (child.isFile()) {
					files.add(new ExplorerItem(child.getAbsolutePath(), getFileType(child)));
				} else if (child.isDirectory()) {
					collectFiles(files, child);
				}
			}
		} else {
			files.add(new ExplorerItem(file.getAbsolutePath(), getFileType(file)));
		}

		return files;
	}
		
	/**
	 * Applies the drawable set and text colours of the stored coloration value to the toolbar,
	 * both playback panels and the list selector. Values other than 0, 1 and 5 leave the views as
	 * the layout defines them.
	 */
	private void applyColorTheme(Context context) {
		switch (getColorationSetting()) {
		// setBackgroundResource runs after setBackgroundColor, so the drawable becomes the
		// layout's background in place of the plain colour.
		case 0:
			((ImageView)findViewById(R.id.up)).setImageResource(R.drawable.bg_mediacontrol_up);
			((ImageView)findViewById(R.id.home)).setImageResource(R.drawable.bg_mediacontrol_home);
			FrameLayout listLayout = findViewById(R.id.explorer_layout);
			listLayout.setBackgroundColor(Color.BLACK);
			listLayout.setBackgroundResource(R.drawable.list_sort_back);
			((ImageView)findViewById(R.id.option)).setImageResource(R.drawable.bg_display_type_menu);
			((LinearLayout)findViewById(R.id.explorer_LastPlayingInformation)).setBackgroundResource(R.drawable.list_controler_back);
			((LinearLayout)findViewById(R.id.explorer_NowPlayingInformation)).setBackgroundResource(R.drawable.bg_list_controler_back);
			((ImageView)findViewById(R.id.explorer_Last_btn_clear)).setImageResource(R.drawable.bg_mediacontrol_close);
			((ImageView)findViewById(R.id.explorer_Last_btn_play)).setImageResource(R.drawable.bg_mediacontrol_play);
			((ImageView)findViewById(R.id.explorer_last_list_controler_icon_music)).setImageResource(R.drawable.list_controler_icon_music);
			((ImageView)findViewById(R.id.explorer_now_list_controler_icon_music)).setImageResource(R.drawable.list_controler_icon_music);
			getListView().setSelector(R.drawable.list_selector_item_bg_blue);
			TextView tv = findViewById(R.id.explorer_Last_text_artistname);
			tv.setTextColor(Color.rgb(255, 255, 255));
			tv.setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
			tv = findViewById(R.id.explorer_Last_text_title);
			tv.setTextColor(Color.rgb(255, 255, 255));
			tv.setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
			tv = findViewById(R.id.explorer_Now_ArtistName);
			tv.setTextColor(Color.rgb(255, 255, 255));
			tv.setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
			tv = findViewById(R.id.explorer_Now_MusicName);
			tv.setTextColor(Color.rgb(255, 255, 255));
			tv.setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
			tv = findViewById(R.id.left_text);
			tv.setTextColor(Color.rgb(255, 255, 255));
			tv.setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
			break;
		// Reuses the TextView variable tv from case 0; all cases of a switch share one scope, and
		// this case assigns tv before each use.
		case 1:
			((ImageView)findViewById(R.id.up)).setImageResource(R.drawable.black_bg_mediacontrol_up);
			((ImageView)findViewById(R.id.home)).setImageResource(R.drawable.black_bg_mediacontrol_home);
			((FrameLayout)findViewById(R.id.explorer_layout)).setBackgroundColor(Color.BLACK);
			((ImageView)findViewById(R.id.option)).setImageResource(R.drawable.black_bg_display_type_menu);
			((LinearLayout)findViewById(R.id.explorer_LastPlayingInformation)).setBackgroundResource(R.drawable.black_list_controler_back);
			((LinearLayout)findViewById(R.id.explorer_NowPlayingInformation)).setBackgroundResource(R.drawable.black_bg_list_controler_back);
			((ImageView)findViewById(R.id.explorer_Last_btn_clear)).setImageResource(R.drawable.black_bg_mediacontrol_close);
			((ImageView)findViewById(R.id.explorer_Last_btn_play)).setImageResource(R.drawable.black_bg_mediacontrol_play);
			((ImageView)findViewById(R.id.explorer_last_list_controler_icon_music)).setImageResource(R.drawable.black_list_controler_icon_music);
			((ImageView)findViewById(R.id.explorer_now_list_controler_icon_music)).setImageResource(R.drawable.black_list_controler_icon_music);
			getListView().setSelector(R.drawable.list_selector_item_bg_black);
			tv = findViewById(R.id.explorer_Last_text_artistname);
			tv.setTextColor(Color.rgb(255, 255, 255));
			tv.setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
			tv = findViewById(R.id.explorer_Last_text_title);
			tv.setTextColor(Color.rgb(255, 255, 255));
			tv.setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
			tv = findViewById(R.id.explorer_Now_ArtistName);
			tv.setTextColor(Color.rgb(255, 255, 255));
			tv.setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
			tv = findViewById(R.id.explorer_Now_MusicName);
			tv.setTextColor(Color.rgb(255, 255, 255));
			tv.setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
			tv = findViewById(R.id.left_text);
			tv.setTextColor(Color.rgb(255, 255, 255));
			tv.setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
			break;
		// The pastel set uses a grey-blue text colour, rgb(123,132,165), with a white shadow,
		// where cases 0 and 1 use white text with a black shadow.
		case 5:
			((ImageView)findViewById(R.id.up)).setImageResource(R.drawable.pastel_bg_mediacontrol_up);
			((ImageView)findViewById(R.id.home)).setImageResource(R.drawable.pastel_bg_mediacontrol_home);
			FrameLayout pastelLayout = findViewById(R.id.explorer_layout);
			pastelLayout.setBackgroundColor(Color.WHITE);
			pastelLayout.setBackgroundResource(R.drawable.pastel_list_sort_back);
			((ImageView)findViewById(R.id.option)).setImageResource(R.drawable.pastel_bg_display_type_menu);
			((LinearLayout)findViewById(R.id.explorer_LastPlayingInformation)).setBackgroundResource(R.drawable.pastel_list_controler_back);
			((LinearLayout)findViewById(R.id.explorer_NowPlayingInformation)).setBackgroundResource(R.drawable.pastel_bg_list_controler_back);
			((ImageView)findViewById(R.id.explorer_Last_btn_clear)).setImageResource(R.drawable.pastel_bg_mediacontrol_close);
			((ImageView)findViewById(R.id.explorer_Last_btn_play)).setImageResource(R.drawable.pastel_bg_mediacontrol_play);
			((ImageView)findViewById(R.id.explorer_last_list_controler_icon_music)).setImageResource(R.drawable.pastel_list_controler_icon_music);
			((ImageView)findViewById(R.id.explorer_now_list_controler_icon_music)).setImageResource(R.drawable.pastel_list_controler_icon_music);
			getListView().setSelector(R.drawable.list_selector_item_bg_pastel);
			TextView pastelTextView = findViewById(R.id.explorer_Last_text_artistname);
			pastelTextView.setTextColor(Color.rgb(123,132,165));
			pastelTextView.setShadowLayer(3, 0, 0, Color.rgb(255,255,255));
			pastelTextView = findViewById(R.id.explorer_Last_text_title);
			pastelTextView.setTextColor(Color.rgb(123,132,165));
			pastelTextView.setShadowLayer(3, 0, 0, Color.rgb(255,255,255));
			pastelTextView = findViewById(R.id.explorer_Now_ArtistName);
			pastelTextView.setTextColor(Color.rgb(123,132,165));
			pastelTextView.setShadowLayer(3, 0, 0, Color.rgb(255,255,255));
			pastelTextView = findViewById(R.id.explorer_Now_MusicName);
			pastelTextView.setTextColor(Color.rgb(123,132,165));
			pastelTextView.setShadowLayer(3, 0, 0, Color.rgb(255,255,255));
			pastelTextView = findViewById(R.id.left_text);
			pastelTextView.setTextColor(Color.rgb(123,132,165));
			pastelTextView.setShadowLayer(3, 0, 0, Color.rgb(255,255,255));
			break;
		default:
			break;
		}
	}
	
	/**
	 * The preference is stored as a string and parsed here, with "0" as the default when it is
	 * missing; a non-numeric value throws NumberFormatException.
	 */
	private int getColorationSetting() {
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("key_preference_coloration", "0"));
	}

	private void showLastPlaying(View controller) {
		// Reads the id of the last played track saved in preferences; -1 means none, and that
		// hides the panels.
		int id = MediaExplorerSetting.getPrefInt(this, "key_audio_nowplaying_id", -1);
		if (id >= 0 && controller != null) {
			Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
			Cursor cursor = getContentResolver().query(uri, mediaQueryHelper.getAudioProjection(), null, null, null);
			// The record must still exist in MediaStore. A deleted track, or an empty or null
			// cursor, clears the saved state and hides the panels.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				String title = "";
				String artistName = "";
				try {
					int titleIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
					int artistNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
					// With the Shift_JIS preference on, title and artist are read as raw bytes and
					// decoded from Shift_JIS instead of being taken as stored strings.
					if (!MediaExplorerSetting.getPrefBoolean(this,
							"key_preference_sjis", false)) {
						title = cursor.getString(titleIndex);
						artistName = cursor.getString(artistNameIndex);
					} else {
						title = MediaExplorerUtils.decodeShiftJis(cursor.getBlob(titleIndex));
						artistName = MediaExplorerUtils.decodeShiftJis(cursor.getBlob(artistNameIndex));
					}
				} catch (IllegalArgumentException e) {
					clearNowPlaying();
					return;
				} catch (CursorIndexOutOfBoundsException e) {
					clearNowPlaying();
					return;					
				} finally {
					// The cursor is closed before any view is touched; the strings were already
					// copied out, so it is not needed after this block.
					MediaExplorerUtils.closeCursorQuietly(cursor);
				}

				controller.setVisibility(View.VISIBLE);
				controller.startAnimation(slideInAnimation);
				// The bottom padding keeps the last rows of the list from sitting under the panel
				// that just became visible.
				setListBottomPadding(bottomPaddingPx);
							
				ImageView lastPlayingButton = findViewById(R.id.explorer_Last_btn_play);
				// The play and clear buttons share lastPlayingClickListener and are told apart by
				// view id.
				if (lastPlayingButton != null) {
					lastPlayingButton.setOnClickListener(lastPlayingClickListener);
					lastPlayingButton = findViewById(R.id.explorer_Last_btn_clear);
					lastPlayingButton.setOnClickListener(lastPlayingClickListener);
				}
				TextView titleView = findViewById(R.id.explorer_Last_text_title);
				if (titleView != null) {
					titleView.setText(title);
					TextView artistNameView = findViewById(R.id.explorer_Last_text_artistname);
					artistNameView.setText(artistName);
				}
			} else {
				// MediaStoreの情報が無かった場合は非表示
				MediaExplorerUtils.closeCursorQuietly(cursor);
				clearNowPlaying();
			}
		} else {
			clearNowPlaying();
		}
	}
	
	private View.OnClickListener lastPlayingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clearing removes the saved last-playing state as well as the panel, so it does not
			// come back on the next resume.
			if (v.getId() == R.id.explorer_Last_btn_clear) {
				clearNowPlaying();
			} else if (v.getId() == R.id.explorer_Last_btn_play) {
				//再生中のオーディオの詳細画面を開く。
				final Intent intent = new Intent(ExplorerModeActivity.this, AudioPlayActivity.class);
				// The extras tell the player screen that it was opened from the last-playing panel
				// and should start playback without resetting the track.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("ResetAudio", false);
				intent.putExtra("lastButton", true);
				intent.putExtra("status_play", true);
				startActivity(intent);
			}
		}
	};
	
	private void showNowPlaying(View controller, int id) {
		// Needs an id greater than zero; refreshPlayingInfo only calls this after
		// getCurrentMediaId returned something other than -1.
		if (controller != null && id > 0) {
			Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
			Cursor cursor = getContentResolver().query(uri, mediaQueryHelper.getAudioProjection(), null, null, null);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				String title = "";
				String artistName = "";
				try {
					int titleIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
					int artistNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
					if (!MediaExplorerSetting.getPrefBoolean(this,
							"key_preference_sjis", false)) {
						title = cursor.getString(titleIndex);
						artistName = cursor.getString(artistNameIndex);
					} else {
						title = MediaExplorerUtils.decodeShiftJis(cursor.getBlob(titleIndex));
						artistName = MediaExplorerUtils.decodeShiftJis(cursor.getBlob(artistNameIndex));
					}
				} catch (IllegalArgumentException e) {
					clearNowPlaying();
					return;
				} catch (CursorIndexOutOfBoundsException e) {
					clearNowPlaying();
					return;
				} finally {
					MediaExplorerUtils.closeCursorQuietly(cursor);
				}

				controller.setVisibility(View.VISIBLE);
				controller.startAnimation(slideInAnimation);
				setListBottomPadding(bottomPaddingPx);

				// The button is looked up again on every show and kept in the field, so
				// updatePlayButton can refresh it later from broadcasts.
				nowPlayingButton = findViewById(R.id.explorer_Now_PlayControlBtn);
				nowPlayingButton.setOnClickListener(nowPlayingClickListener);

				updatePlayButton();
				TextView titleView = findViewById(R.id.explorer_Now_MusicName);
				if (titleView != null) {
					titleView.setText(title);
					TextView artistNameView = findViewById(R.id.explorer_Now_ArtistName);
					artistNameView.setText(artistName);
				}
			} else {
				// MediaStoreの情報が無かった場合は非表示
				MediaExplorerUtils.closeCursorQuietly(cursor);
				clearNowPlaying();
			}
		} else {
			clearNowPlaying();
		}
	}
	
	/**
	 * NowPlayinginfo の play/stopボタンをクリックした時の処理。
	 */
	private View.OnClickListener nowPlayingClickListener = new View.OnClickListener() {
		// Runs when the play/pause button on the now-playing panel is tapped. With no bound
		// service, the tap does nothing.
		@Override
		public void onClick(View v) {

			musicService = PlaybackUtil.playbackService;
			if (musicService != null) {
				try {
					// A true isPlaying leads to pause, otherwise to play. The button image is
					// then refreshed from the same state.
					if (musicService.isPlaying()) {
						musicService.pause();
					} else {
						musicService.play();
					}
					updatePlayButton();
				} catch (RemoteException e) {
					Logger.e(TAG, "RemoteException :" + e.getMessage());
				} finally {
					if (musicService != null) {
						musicService = null;
					}
				}
			}
		}
	};

	private void navigateTo(File target) {
		// The secret-folder access flag is rewritten on every navigation: true inside the secret
		// folder, false anywhere else. Leaving the folder therefore makes onListItemClick ask for
		// the password again next time.
		boolean toSecretFolder = target.getAbsolutePath().startsWith(MediaQueryHelper.secretFolderPath);
		SecretFolderPreference.getInstance().setSecretFolderAccessed(getApplicationContext(), toSecretFolder);
		// Only directories change currentDir. Anything else is handed to ThumbnailLoaderFactory,
		// which reports back through onScanCompleted with the file's content Uri.
		if (target.isDirectory()) {
			currentDir = target;
			loadDirectory(target);
			updateNavigation();
		} else {
			String path = target.getAbsolutePath();
			String mimetype = getMimeType(target.getName());
			new ThumbnailLoaderFactory(getApplicationContext(), path, mimetype, this);
		}
	}
	
	private void openFile(File target, Uri uri) {
		// Opens the file in an external app via ACTION_VIEW. On Android Q and later this happens
		// only after the scan has given it a uri.
		Uri accessUri;
		// From Android Q on, the viewer gets a MediaStore Files URI built from the ID in the
		// scanned uri. That ID exists only when uri is a content URI ending in a number; a scan
		// that gave no uri leaves nothing to open.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (uri == null) {
				Toast.makeText(getApplicationContext(), R.string.no_such_app,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// content スキームの URI のみ ID を持つ
			accessUri = MediaStore.Files.getContentUri("external", ContentUris.parseId(uri));
		}else {
			accessUri = Uri.fromFile(target);
		}
		// A name with no known MIME type opens nothing and shows no message.
		String mimetype = getMimeType(target.getName());
		if (mimetype != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(accessUri, mimetype);
			// NEW_TASK and CLEAR_TOP start the viewer in its own task; a missing viewer is
			// reported with the same toast as a missing uri.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), R.string.no_such_app,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void playUrl(URL url, int type, String mimetype) {
		// Type 0 opens the audio player, 1 the video player and 2 the image viewer; any other type
		// shows a toast and starts nothing.
		Intent intent;
		switch (type) {
		case 0:
			intent = new Intent(this, AudioPlayActivity.class);
			intent.putExtra("MediaType", 0);
			break;
		case 1:
			intent = new Intent(this, VideoPlayActivity.class);
			intent.putExtra("MediaType", 1);
			break;
		case 2:
			intent = new Intent(this, ImagePlayStartActivity.class);
			intent.putExtra("formality", true);
			intent.putExtra("MediaType", 2);
			break;
		default:
			MediaExplorerUtils.showShortToast(this, R.string.nonmedia_mimetype);
			return;
		}
		// Index -1 passes a single streamed URL, not a position in a media list.
		intent.putExtra("Index", -1);
		intent.setData(Uri.parse(url.toString()));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("mimeType", mimetype);
		startActivity(intent);
	}

	private boolean handleMenuItem(MenuItem item) {
		// Shared by the options menu and the popup from the options button. Every branch returns
		// false. Request codes 0 (new directory) and 5 (URL) are handled in onActivityResult.
		if (item.getItemId() == R.id.menu_new_directory) {
			startActivityForResult(new Intent(this, InputDialogActivity.class)
					.putExtra("LabelText",
							getString(R.string.input_directory_name))
					.putExtra("FileDir", currentDir.getPath()), 0);
		} else if (item.getItemId() == R.id.menu_refresh) {
			// If currentDir has been removed from disk, refresh goes home instead of reloading a
			// directory that no longer exists.
			if (currentDir.isDirectory()) {
				navigateTo(currentDir);
			} else {
				goHome();
			}
		} else if (item.getItemId() == R.id.menu_paste) {
			// clipboardFile was set by updateMenuState just before the menu appeared, and paste is
			// only enabled when it is non-null. The target keeps the source name inside
			// currentDir.
			File newFile = new File(currentDir.getPath(), clipboardFile.getName());
			if (MediaExplorerUtils.getExistingFile(this, newFile.getAbsolutePath()) != null) {
				// A name clash asks before overwriting; pasteConfirmListener continues with
				// checkSpaceAndCopy.
				MediaExplorerUtils.showPasteConfirmDialog(this, newFile.getName(), pasteConfirmListener);
				return false;
			} else {
				checkSpaceAndCopy();
			}
		} else if (item.getItemId() == R.id.menu_input) {
			startActivityForResult(new Intent(this, InputDialogActivity.class)
					.putExtra("LabelText",
							getString(R.string.input_url)),
					5);
		} else if (item.getItemId() == R.id.menu_setting) {
			startActivity(new Intent(this, MediaExplorerSetting.class));
		} else if (item.getItemId() == R.id.menu_about) {
			MediaExplorerUtils.showAppInfoDialog(this);
		} else if (item.getItemId() == R.id.menu_help) {
			startActivity(new Intent(this, HelpActivity.class));
		}
		return false;
	}
	
	 /**
	  * Deletes the entry at selectedPosition with an rm process and then removes the MediaStore
	  * records of every file it held.
	  */
	 class DeleteFilesTask extends FileOperationTask {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			File file = fileEntries.get(selectedPosition).getFile();
			boolean result = false;
			try {
				// The file list is taken before rm runs, because afterwards the paths and types
				// can no longer be read from disk.
				List<ExplorerItem> collectedFiles = new ArrayList<ExplorerItem>();
				collectFiles(collectedFiles, file);
				List<String> args = buildDeleteCommand(file);
				Process process = new ProcessBuilder(args).start();
				// Only a zero exit status counts as success; MediaStore records are removed only
				// then.
				if (process.waitFor() == 0) {
					result = true;
				}
				// MediaStoreからも削除
				if (result) {
					for (ExplorerItem item : collectedFiles) {
						deleteMediaRecord(item.getPath(), item.getType());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * The message is picked before super runs; super dismisses the progress dialog and reloads
		 * the directory on success.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			int resId;
			if (result) {
				resId = R.string.explorer_delete_success;
			} else {
				resId = R.string.explorer_delete_error;
			}
			
			super.onPostExecute(result);
			MediaExplorerUtils.showShortToast(getApplicationContext(), resId);
		}

	}

	private boolean deleteMediaRecord(String path, int type) {
		// The helper maps the file type code to a MediaStore collection; when it returns null
		// there is nothing to delete.
		Uri contentUri = mediaQueryHelper.getContentUri(type);
		if (contentUri == null) {
			return false;
		}
		
		ContentResolver contentResolver = getContentResolver();
		// Deletes the rows whose _data column equals the absolute path, and notifies observers of
		// the collection only if at least one row went away.
		boolean result = getContentResolver().delete(contentUri, "_data=?" , new String[] { path }) > 0;
		if (result) {
			contentResolver.notifyChange(contentUri, null);
		}
		
		return result;
	}
	
	private Drawable getApkIcon(File file) {
		Drawable drawable = null;
		String fullPath = file.getAbsolutePath();
		PackageManager pm = getPackageManager();
		// Reads the package info straight from the archive file without installing it.
		PackageInfo packageInfo = pm.getPackageArchiveInfo(fullPath, PackageManager.GET_META_DATA);
		if (packageInfo != null) {
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			// Pointing both source dirs at the archive lets loadIcon read the icon from that
			// file's resources.
			appInfo.publicSourceDir = fullPath;
			appInfo.sourceDir = fullPath;
			drawable = appInfo.loadIcon(pm);
		}
		
		// A non-parsable archive, or one without an icon, gets the platform's default activity
		// icon.
		if (drawable == null) {
			drawable = pm.getDefaultActivityIcon();
		}
		
		return drawable;
	}

	/** ファイル種別を返す (0:オーディオ, 1:ビデオ, 2:画像, 8:フォルダ, 9:その他, 11:APK). */
	private int getFileType(File file) {
		// Missing files and null yield 9. The extension is lowercased before lookup, so "Song.MP3"
		// maps to "mp3" and audio/mpeg, giving 0.
		int type = 9;

		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				return 8;
			}
			String extension = MediaExplorerUtils.getFileExtension(file.getName());
			String mimetype = null;
			if (extension != null) {
				mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
						extension.toLowerCase());
			}
			if (mimetype != null) {
				if (mimetype.startsWith("image/")) {
					type = 2;
				} else if (mimetype.startsWith("audio/")) {
					type = 0;
				} else if (mimetype.startsWith("video/")) {
					type = 1;
				} else if (mimetype.contentEquals("application/vnd.android.package-archive")) {
					type = 11;
				}
			} else {
				if (file.getName().endsWith(".amr")) {
					type = 0;
				}
			}
		}
		return type;
	}
	
	private List<String> buildDeleteCommand(File file) {
		// Builds the argument list for ProcessBuilder, with no shell involved, so the path is
		// passed as one argument whatever characters it holds.
		String path = file.getAbsolutePath();
		List<String> command = new ArrayList<String>();
		command.add("rm");
		// -R is added only for directories, so a whole tree is deleted in one process.
		if (file.isDirectory()) {
			command.add("-R");
		}
		// A path starting with "-" is preceded by "--", so rm treats it as a file name and not as
		// an option.
		if (path.startsWith("-")) {
			command.add("--");
		}
		command.add(path);
		return command;
	}
	
	private void goHome() {
		// Going home also clears the saved scroll positions, so every directory opens at the top
		// afterwards.
		if (!TextUtils.isEmpty(rootPath)) {
			scrollPositions.clear();
			navigateTo(new File(rootPath));
		}
	}

	private boolean isRoot(File file) {
		// True at depth one or less. "/" and "/storage" count as root, while "/storage/emulated"
		// does not, so the up button and back navigation stop there.
		return (file.getParent() == null || file.getParentFile().getParent() == null);
	}

	/** ミュージックプレイヤーの再生表示をクリア */
	private void clearNowPlaying() {

		// Clears the saved playback state through the settings class, then hides both panels and
		// removes the list padding.
		MediaExplorerSetting.clearNowPlaying(this);
		hidePlayingPanels();
	}
	
	private void loadDirectory(File directory) {
		// listFiles returns null for an unreadable directory; that case, like an empty one, ends
		// with the no-data message.
		File[] children = directory.listFiles();
		
		if (fileEntries != null) {
			fileEntries.clear();
		} else {
			fileEntries = new ArrayList<FileItem>(10);
		}
		
		int pos = 0;
		if (children != null) {
			for (File child : children) {
				// Type and icon are worked out here on the UI thread, one entry at a time, before
				// the adapter is built.
				int type = getFileType(child);
				Drawable icon = getFileIcon(type, child);
				FileItem item = new FileItem(child, icon, type);
				fileEntries.add(item);
			}
			// The saved position is used only when the directory could be listed; otherwise the
			// list starts at 0.
			if (scrollPositions.containsKey(directory.getAbsolutePath())) {
				pos = scrollPositions.get(directory.getAbsolutePath());
			}
		}
		if (fileEntries.size() <= 0) {
			// The empty-state text takes focus because onListItemClick ignores clicks while the
			// list is not focusable.
			getListView().setVisibility(View.GONE);
			TextView textLoading = findViewById(R.id.text_loading);
			textLoading.setVisibility(View.VISIBLE);
			textLoading.setText(R.string.no_data);
			textLoading.setFocusable(true);
			textLoading.setFocusableInTouchMode(true);
			textLoading.requestFocus();

		} else {
			getListView().setVisibility(View.VISIBLE);
			TextView textLoading = findViewById(R.id.text_loading);
			textLoading.setVisibility(View.GONE);
			getListView().setFocusable(true);
			getListView().setFocusableInTouchMode(true);
			getListView().requestFocus();
		}
		
		Collections.sort(fileEntries);
		// The previous adapter's loaders are stopped before it is replaced, so their work does not
		// keep running for a list that is gone.
		releaseAdapter();
		fileAdapter = new FileListAdapter(this);
		fileAdapter.setItems(fileEntries);
		setListAdapter(fileAdapter);
		getListView().setSelection(pos);
	}

	/** プレイヤーパネルを非表示とする */
	private void hidePlayingPanels() {
		
		// リストの位置を元に戻す。
		setListBottomPadding(0);

		// 非表示とする
		View lastPlaying = findViewById(R.id.explorer_LastPlayingInformation);
		// Either panel view may be missing from the layout, so each is checked before it is
		// hidden.
		View nowPlaying = findViewById(R.id.explorer_NowPlayingInformation);
		if (lastPlaying != null)
			lastPlaying.setVisibility(View.GONE);
		if (nowPlaying != null)
			nowPlaying.setVisibility(View.GONE);
	}
	
	private void releaseAdapter() {
		if (fileAdapter != null) {
			fileAdapter.stopLoaders();
			fileAdapter = null;
		}
	}
		
	private void setListBottomPadding(int padding) {
		// Callers pass bottomPaddingPx while a panel is shown and 0 when both are hidden.
		ListView list = findViewById(android.R.id.list);
		list.setPadding(0, 0, 0, padding);
	}
	
	/**
	 * ファイルを MediaStore へ登録した後に実行される処理
	 * 
	 * @param path	 ファイルパス
	 * @param uri	 uri
	 */
	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Picks the target by the MIME type the content resolver reports for the scanned uri.
		// Audio, video and images go to this app's players, APKs to the installer, and everything
		// else to openFile. A null uri or an unknown type also ends in openFile, which on Android
		// Q and later shows the no-app toast.
		Context context = this.getApplicationContext();
		if (uri != null) {
			String mimetype = getContentResolver().getType(uri);
			if (mimetype != null) {
				Intent intent = null;
				int mediaType = -1;
				String strUri = uri.toString();
				if (mimetype.startsWith("audio/")) {
					mediaType = 0;
					intent = new Intent(context, AudioPlayActivity.class);
					// Playing audio from here allows secret-folder items to be included in later
					// media queries.
					mediaQueryHelper.setShowSecret(true);
				} else if (mimetype.startsWith("video/")) {
					mediaType = 1;
					intent = new Intent(context, VideoPlayActivity.class);
					intent.putExtra("start to Explorer", true);
					Uri tempUri;
					// On Android Q and later the scanned id is rebuilt inside the Video
					// collection; older versions pass the scanner's uri unchanged.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						tempUri = ContentUris.withAppendedId(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								ContentUris.parseId(uri));
					} else {
						tempUri = uri;
					}
					intent.setData(tempUri);
				} else if (mimetype.startsWith("image/")) {
					mediaType = 2;
					intent = new Intent(context, ImagePlayStartActivity.class);
					intent.putExtra("formality", true);
					Uri tempUri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						tempUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								ContentUris.parseId(uri));
					} else {
						tempUri = uri;
					}
					intent.setData(tempUri);
				} else {
					if (TextUtils.equals(mimetype, "application/vnd.android.package-archive")) {
						installApk(uri);
						return;
					} else {
						try {
							// Resources.NotFoundException from openFile is caught and dropped, so
							// the tap simply does nothing.
							openFile(new File(path), uri);
						} catch (Resources.NotFoundException e) {
						}
						return;
					}
				}
				intent.putExtra("MediaType", mediaType);
				// On Android Q and later the player receives the plain file path; older versions
				// receive the uri string.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					intent.putExtra("intent file path", path);
				} else {
					intent.putExtra("intent file path", strUri);
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			} else {
				try {
					openFile(new File(path), uri);
				} catch (Resources.NotFoundException e) {
				}
			}
		} else {
			try {
				openFile(new File(path), uri);
			} catch (Resources.NotFoundException e) {
			}
		}
	}
	
	/**
	 * apkをインストールする。
	 */
	private void installApk(Uri uri) {
		// On Android Q and later the APK is addressed by its MediaStore Files uri, built from the
		// scanned id.
		int flag;
		Intent apk = null;
		Uri apkUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			apkUri = MediaStore.Files.getContentUri("external", ContentUris.parseId(uri));
		}
		else {
			apkUri = uri;
		}
		// From Android N on, the intent grants the installer read access to the uri; earlier
		// versions use CLEAR_TOP instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			apk = new Intent(Intent.ACTION_VIEW, apkUri);
			flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
		} else {
			apk = new Intent(Intent.ACTION_VIEW);
			flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		}
		apk.setFlags(flag);
		// The type is set together with the data, so the intent resolves to a package installer
		// and not to any viewer.
		apk.setDataAndType(apkUri, "application/vnd.android.package-archive");
		startActivity(apk);
	}
    
    /**
     * 事前にメニューの状態を調整する。
     */
    private void updateMenuState(Menu menu) {
    	// クリップボードの存在をチェック
    	clipboardFile = null;
		// Any clipboard text is taken as a file path; text that names no existing file leaves
		// clipboardFile null and paste disabled.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard.hasText()) {
			try {
				clipboardFile = new File(clipboard.getText().toString());
				if (!clipboardFile.exists()) {
					clipboardFile = null;
				}
			} catch (SecurityException e) {
				clipboardFile = null;
				Logger.d(TAG, e.getMessage(), e);
			}
		}
		
		String rootDir = Environment.getExternalStorageDirectory().getParent();
		// At the parent of external storage, or when storage is not ready, neither a new directory
		// nor a paste is allowed.
		if (rootDir.equals(currentDir.getPath())
				|| !MediaExplorerUtils.isExternalStorageReady()) {
			menu.findItem(R.id.menu_new_directory).setEnabled(false);
		} else {
			menu.findItem(R.id.menu_new_directory).setEnabled(true);
		}
		
		if (clipboardFile == null
				|| rootDir.equals(currentDir.getPath())
				|| !MediaExplorerUtils.isExternalStorageReady()) {
			menu.findItem(R.id.menu_paste).setEnabled(false);
		} else {
			menu.findItem(R.id.menu_paste).setEnabled(true);
		}
    }
    
	private void setupViews() {
		// Wires the toolbar and list once, right after the layout is set in onCreate; refresh and
		// onResume reapply the colours later.
		findViewById(R.id.up).setOnClickListener(navigationClickListener);
		findViewById(R.id.home).setOnClickListener(navigationClickListener);
		applyColorTheme(this);
		// The activity itself builds the long-press context menu through onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(this);
		getListView().setCacheColorHint(Color.TRANSPARENT);		
		setupOptionsButton();
	}

    private void checkSpaceAndCopy() {
		// 空き容量をチェック
		String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (TextUtils.isEmpty(externalRoot)) {
			return;
		}
		long avail = 0;
		StatFs fs = new StatFs(externalRoot);
		// Both factors are ints, so the product is widened to long first; for example 2,000,000
		// blocks of 4096 bytes is about 8.2 GB, far beyond the int range.
		avail = (long) fs.getAvailableBlocks() * fs.getBlockSize();

		long fileSize = 0L;
		try {
			// If the clipboard file cannot be opened, the size stays 0 and the copy is still
			// started; the task then reports its own result.
			fileSize = new FileInputStream(new File(clipboardFile.getAbsolutePath())).available();
		} catch (FileNotFoundException e) {
			Logger.d(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Logger.d(TAG, e.getMessage(), e);
		}
		
		if (fileSize <= avail) {
			new CopyFileTask().execute();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.copy_to_error), Toast.LENGTH_SHORT).show();
		}
    }
    
    class CopyFileTask extends FileOperationTask {
    	
		@Override
		protected Boolean doInBackground(Void... params) {
			// Copies the clipboard file into currentDir under the same name, replacing a file of
			// that name once the user has confirmed.
			File newFile = new File(currentDir.getPath(), clipboardFile.getName());
			boolean result = MediaExplorerUtils.copyFile(getApplicationContext(),
					clipboardFile.getAbsolutePath(), newFile.getAbsolutePath());
			if (result) {
				// コピーが成功したら、クリップボードをクリアして、貼り付け不可とする。
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				// Clearing the clipboard makes updateMenuState leave clipboardFile null, so paste
				// is disabled the next time a menu is prepared.
				clipboard.setText(null);
			}
			return result;
		}
    }
    
	private void updateNavigation() {
		// The up button is disabled at root level, and the header shows the absolute path, which
		// onStart reads back.
		ImageView upButton = findViewById(R.id.up);
		if (upButton != null) {
			upButton.setEnabled(!isRoot(currentDir));
		}

		TextView curPathView = findViewById(R.id.left_text);
		curPathView.setText(currentDir.getAbsolutePath());
	}
	
	private void setupOptionsButton() {
        ImageButton optionButton = findViewById(R.id.option);
        optionButton.setVisibility(View.VISIBLE);
        optionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The popup uses the same menu resource, enable rules and item handler as the
				// options menu, so both menus behave alike.
				PopupMenu popupMenu = new PopupMenu(getApplicationContext(), view);
				popupMenu.getMenuInflater().inflate(R.menu.menu_explorer, popupMenu.getMenu());
				updateMenuState(popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						return handleMenuItem(item);
					}
				});
				popupMenu.show();
			}
		});
	}
	
	private void navigateUp() {
		// Dropping the left directory's entry makes it open at the top next time, while the parent
		// keeps the entry that brings back the tapped position.
		if (!isRoot(currentDir)) {
			scrollPositions.remove(currentDir.getAbsolutePath());
			navigateTo(currentDir.getParentFile());
		}
	}
	
	private void showEmptyState() {
		// goHome runs first; the list is then hidden and the no-data text shown, whatever
		// loadDirectory set up.
		goHome();
		getListView().setVisibility(View.GONE);
		TextView textLoading = findViewById(R.id.text_loading);
		textLoading.setVisibility(View.VISIBLE);
		textLoading.setText(R.string.no_data);
	}


	private void showList() {
		getListView().setVisibility(View.VISIBLE);
		TextView textLoading = findViewById(R.id.text_loading);
		textLoading.setVisibility(View.GONE);
	}

	private void refreshAfterScan() {
		// Ends a scan: removes the progress dialog from scanMedia, shows the mounted toast, and
		// reloads from home.
		removeDialog(256);
		((MediaExplorer) getApplication()).showMountedToast();
		goHome();
		showList();
	}

	private void refreshPlayingInfo() {
		// Both panels are hidden and the padding removed first; then exactly one panel is shown
		// again if there is anything to show.
		applyColorTheme(this);
		setListBottomPadding(0);
		View lastPlaying = findViewById(R.id.explorer_LastPlayingInformation);
		View nowPlaying = findViewById(R.id.explorer_NowPlayingInformation);
		if (lastPlaying != null) {
			lastPlaying.setVisibility(View.GONE);
		}
		if (nowPlaying != null) {
			nowPlaying.setVisibility(View.GONE);
		}
		// A track id other than -1 means the service is playing now; otherwise the last played
		// track saved in preferences is used.
		int currentId = getCurrentMediaId();
		if (currentId != -1) {
			// Now Playing
			nowPlaying.setOnClickListener(openPlayerClickListener);
			showNowPlaying(nowPlaying, currentId);
		} else {
			// Last Playing
			showLastPlaying(lastPlaying);
		}
	}

	private void scanMedia() {
		// Scans only when storage is mounted read-write; otherwise a toast is shown and no dialog
		// appears.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			final Runnable scanner = new Runnable() {
				@Override
				public void run() {
					// The broadcast is sent on a worker thread and any Throwable it raises is
					// caught, so a refused broadcast only logs.
					try {
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
					} catch (Throwable th) {
						Logger.d("MediaScanTask", "out of line");
					}
				}
			};
			new Thread(scanner).start();
			// Dialog 256 stays up until refreshAfterScan removes it, either at once or on the next
			// onResume.
			showDialog(256);
			// ACTION_MEDIA_SCANNER_FINISHED never reaches an app now: the storage is scanned here
			// and its end is handled as the receiver would.
			new ThumbnailLoaderFactory(getApplicationContext(), rootPath, null, new MediaScanListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
					// A scan that ends while paused is remembered and handled by onResume, so the
					// dialog and list are not touched in the background.
					if (isResumed) {
						refreshAfterScan();
					} else {
						pendingRefresh = true;
					}
				}
			});
		} else {
			Toast.makeText(this, getString(R.string.media_mounted_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void refresh() {
		
		// Reapplies the header style, the list style and the colour set, so a changed display
		// preference shows without rebuilding the activity.
		MediaExplorerUtils.applyHeaderStyle(getApplicationContext(),
				findViewById(R.id.screen), R.id.list_title_bar, R.id.left_text);
		MediaExplorerUtils.applyListStyle(getApplicationContext(), 
				findViewById(R.id.ExplorerLayout), getListView());
		applyColorTheme(this);
	}
	
	public ExplorerModeActivity() {
	}
	
	@Override
    protected void onListItemClick(ListView listview, View v, int position, long id) {
		// Clicks are ignored while the list is unfocusable; loadDirectory gives the list focus
		// only when it has entries.
		super.onListItemClick(listview, v, position, id);
		if (!getListView().isFocusable()) {
			return;
		}
		
		// The position is saved before leaving, so returning to this directory through navigateUp
		// restores it.
		scrollPositions.put(currentDir.getAbsolutePath(), position);
		
		File file = fileEntries.get(position).getFile();
		
		if (file != null) {
			if (file.isDirectory()) {
				SecretFolderPreference secret = SecretFolderPreference.getInstance();
				// The password dialog appears only when the secret folder was not the last place
				// navigated to; navigateTo resets that flag on every move.
				if (!secret.isSecretFolderAccessed(getApplicationContext())
						&& file.getAbsolutePath().startsWith(MediaQueryHelper
								.secretFolderPath)) {

					// パスワード未設定なら新規設定、設定済みなら入力のダイアログ
					showDialog(TextUtils.isEmpty(secret.getSecretFolderPassword(getApplicationContext())) ?
							1536
							: 1280);
				} else {
					navigateTo(file);
				}
			} else {
				// A file is opened through the same scan-and-callback path that navigateTo uses.
				String path = file.getAbsolutePath();
				String mimetype = getMimeType(file.getName());
				new ThumbnailLoaderFactory(getApplicationContext(), path, mimetype, this);
			}
		}
	}
	
    /**
     * 戻るボタンが押下された場合に末端ページかどうかチェック
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// While not at root level, back moves up one directory. At root it either leaves directly
		// or asks first through dialog 0, as the confirm preference decides; it defaults to
		// asking.
		if (isFinishing()) {
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isRoot(currentDir)) {
				navigateUp();
				return true;
			} else {
				if (!MediaExplorerSetting.getPrefBoolean(this,
						"key_finish_confirm", true)) {
					return super.onKeyDown(keyCode, event);
				}
				showDialog(0);
				return true;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu uses the same resource as the popup, and onPrepareOptionsMenu sets
        // which items are enabled.
        getMenuInflater().inflate(R.menu.menu_explorer, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleMenuItem(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each showing, so clipboard state and storage readiness are checked again
		// every time.
		updateMenuState(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// A menu is built only for writable entries other than the storage root itself, and only
		// then is selectedPosition updated; otherwise a toast is shown and the previous index is
		// kept.
		super.onCreateContextMenu(menu, v, menuInfo);
		String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (fileEntries.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position).getFile().canWrite()
				&& !TextUtils.isEmpty(externalRoot)
				&& !externalRoot.equals(fileEntries.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position).getFile().toString())) {
			menu.clear();
			getMenuInflater().inflate(R.menu.contextmenu_explorer, menu);
			menu.setHeaderTitle(R.string.explorer_contextmenu_title);
			selectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			File targetFile = fileEntries.get(selectedPosition).getFile();
			// Only regular files can be copied, because the copy task copies a single file.
			if (targetFile.isFile()) {
				menu.findItem(R.id.menuitem_copy).setVisible(true);
			} else {
				menu.findItem(R.id.menuitem_copy).setVisible(false);
			}
			// sdcard配下
			if (targetFile.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
				// 秘密フォルダの場合
				if (targetFile.getAbsolutePath().startsWith(MediaQueryHelper.secretFolderPath)) {
					menu.findItem(R.id.menuitem_move_secret_folder).setVisible(false);
					menu.findItem(R.id.menuitem_restore_secret_folder).setVisible(true);
				} else {
					menu.findItem(R.id.menuitem_move_secret_folder).setVisible(true);
					menu.findItem(R.id.menuitem_restore_secret_folder).setVisible(false);
				}
			} else {
				menu.findItem(R.id.menuitem_move_secret_folder).setVisible(false);
				menu.findItem(R.id.menuitem_restore_secret_folder).setVisible(false);
			}
			// This runs after the branch above, so the move-to-secret item always ends hidden,
			// while the restore item keeps the state chosen there.
			menu.findItem(R.id.menuitem_move_secret_folder).setVisible(false);
			
		} else {
			// 書き込み不可の場合処理しない
			Toast.makeText(getApplicationContext(), getString(R.string.no_operate), Toast.LENGTH_SHORT).show();
		}
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// 要求を実行する
		if (item.getItemId() == R.id.menuitem_copy) {
			// The copy action stores the absolute path as clipboard text; updateMenuState later
			// reads it back as clipboardFile.
			MediaExplorerUtils.showToast(this, getString(R.string.copy_to_clipboard) + fileEntries.get(selectedPosition).getFile().getName());
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(fileEntries.get(selectedPosition).getFile().getAbsolutePath());
		} 
		
		else if (item.getItemId() == R.id.menuitem_rename) {
			// Request code 1 returns the new name to onActivityResult, which applies it to the
			// entry at selectedPosition.
			startActivityForResult(new Intent(this, InputDialogActivity.class)
					.putExtra("LabelText",
							getString(R.string.input_new_name))
					.putExtra("InitValue", fileEntries.get(selectedPosition).getFile().getName())
					.putExtra("FileDir", fileEntries.get(selectedPosition).getFile().getParentFile().getPath()),
					1);
		} 
		
		else if (item.getItemId() == R.id.menuitem_delete) {
			MediaExplorerUtils.showDeleteConfirmDialog(this, fileEntries.get(selectedPosition).getFile().getName(), deleteConfirmListener);
		}
		
		else if (item.getItemId() == R.id.menuitem_move_secret_folder) {
			// The file list is collected here on the UI thread and handed to the task as its
			// single parameter.
			final File file = fileEntries.get(selectedPosition).getFile();
			final ArrayList<ExplorerItem> collectedFiles = new ArrayList<ExplorerItem>();
			collectFiles(collectedFiles, file);
			new MoveToSecretTask().execute(collectedFiles);
		} 
		
		else if (item.getItemId() == R.id.menuitem_restore_secret_folder) {
			final File file = fileEntries.get(selectedPosition).getFile();
			final ArrayList<ExplorerItem> collectedFiles = new ArrayList<ExplorerItem>();
			collectFiles(collectedFiles, file);
			new RestoreSecretTask().execute(collectedFiles);
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
		// Each branch checks RESULT_OK itself; a cancelled dialog changes nothing.
		super.onActivityResult(requestCode, resultCode, data);
    	
    	// 0: 新規ディレクトリ, 1: 名前変更, 5: URL入力
    	if (requestCode == 0) {
    		
            if (resultCode == RESULT_OK) {
                String newDirectoryPath = data.getStringExtra("InputValue");
                final File newDirectory = new File(currentDir, newDirectoryPath);
                // The limit applies to the byte length of the whole path in the default charset,
                // not just to the new name.
                if (newDirectory.toString().getBytes().length > 255) {
                	MediaExplorerUtils.showErrorDialog(this, getResources().getString(R.string.file_exists_confirm_title), getResources().getString(R.string.file_exists_confirm_Too_Long_Pass));
   					return ;
                }
                // A slash would make the name a nested path, so it is rejected with the same
                // message used when creation fails.
                if (newDirectoryPath.contains("/")) {
                	MediaExplorerUtils.showErrorDialog(this, getResources().getString(R.string.file_exists_confirm_title), getResources().getString(R.string.file_exists_confirm_prohibition_string));
   					return ;
                }
                // An existing entry with this path is reported by name and nothing is created.
                if (MediaExplorerUtils.getExistingFile(this, newDirectory.getAbsolutePath()) != null) {
                	MediaExplorerUtils.showErrorDialog(this, getResources().getString(R.string.file_exists_confirm_title), getResources().getString(R.string.file_exists_confirm_message_format, newDirectoryPath));	
                } else if (MediaExplorerUtils.createDirectory(this, newDirectory.getAbsolutePath())) {
                	navigateTo(currentDir); // ファイルリストをリロード
                } else {
                	MediaExplorerUtils.showErrorDialog(this, getResources().getString(R.string.file_exists_confirm_title), getResources().getString(R.string.file_exists_confirm_prohibition_string));
                }
            }
		} else if (requestCode == 1) {
			
	        if (resultCode == RESULT_OK) {
	            String newFilePath = data.getStringExtra("InputValue");
	            // The new name is placed in the parent of the selected entry, so a rename never
	            // moves the entry to another directory.
	            File newFile = new File(fileEntries.get(selectedPosition).getFile().getParentFile().getPath(), newFilePath);
	            if (newFile.toString().getBytes().length > 255) {
	            	MediaExplorerUtils.showErrorDialog(this, getResources().getString(R.string.file_exists_confirm_title), getResources().getString(R.string.file_exists_confirm_Too_Long_Pass));
						return ;
	            }
	            if (newFilePath.contains("/")) {
	            	MediaExplorerUtils.showErrorDialog(this, getResources().getString(R.string.file_exists_confirm_title), getResources().getString(R.string.file_exists_confirm_prohibition_string));
						return ;
	            }
	            // A failed rename neither reloads the list nor shows an error.
	            if (MediaExplorerUtils.renameFile(this, fileEntries.get(selectedPosition).getFile().getAbsolutePath(), newFile.getAbsolutePath())) {
					navigateTo(currentDir); // ファイルリストをリロード
				}
			}
		} else if (requestCode == 5) {
			
			if (resultCode == RESULT_OK) {
				String value = data.getStringExtra("InputValue");
				
				if (value == null) {
					return;
				}
				
				// Video types go to the video player and audio types to the audio player; any
				// other type reported by the server is also sent to the video player.
				if (value.length() > 0) {
					try {
						URL url = new URL(value);
						String mimeType = MediaExplorerUtils.fetchContentType(url);
						if (mimeType != null) {
							if (mimeType.startsWith("video")) {
								playUrl(url, 1, mimeType);
							} else if (mimeType.startsWith("audio")) {
								playUrl(url, 0, mimeType);
							} else {
								playUrl(url, 1, mimeType);
							}
						} else {
							Toast.makeText(this, R.string.url_not_found, Toast.LENGTH_SHORT).show();
						}
					} catch (IOException e) {
						Logger.d(TAG, "", e);
						Toast.makeText(this, R.string.url_not_found, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
    }

	@Override
	protected void onResume() {
    	super.onResume();
    	
    	// The panels are refreshed on every resume, because playback may have changed while
    	// another screen was in front.
    	refreshPlayingInfo();
    	MediaExplorerUtils.applyListStyle(getApplicationContext(),
				findViewById(R.id.ExplorerLayout), getListView());
    	
    	isResumed = true;
		// A scan that finished while paused is applied now, and the flag is reset only afterwards.
		if (pendingRefresh) {
			refreshAfterScan();
			pendingRefresh = false;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isResumed = false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// onCreate restores currentDir from this key when the activity is rebuilt.
		outState.putString("currentDirectory", currentDir.getAbsolutePath());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Dialog ids: 0 asks before exiting, 256 is the modal progress dialog, 768 and 512 are
		// information dialogs, 1280 asks for the secret-folder password and 1536 sets a new one.
		switch (id) {
		// 終了確認
		case 0:
			return new AlertDialog.Builder(this, R.style.DialogStyle)
					.setTitle(R.string.exit_confirm_title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.exit_confirm__message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).create();
		// 処理中
		case 256:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.progress_wait_opensaveform));
			// The progress dialog cannot be cancelled; only removeDialog(256) in task and scan
			// callbacks closes it.
			progressDialog.setCancelable(false);
			return progressDialog;
		
		// 不正終了
		case 768:
			return new AlertDialog.Builder(this, R.style.DialogStyle)
					.setTitle(R.string.illegal_confirm_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.illegal_confirm__message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).create();
			
		// 履歴
		case 512:
			final String subinfo = getString(R.string.app_history);
			return new AlertDialog.Builder(this, R.style.DialogStyle).setTitle(R.string.app_history_title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(subinfo)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					}).create();
			
		// 秘密フォルダのパスワード入力
		case 1280:
			final View secretFolderInputView = LayoutInflater.from(this).inflate(R.layout.dialog_secret_folder_input, null);
			final EditText inputTextField = secretFolderInputView.findViewById(R.id.password);
			// Input is limited to alphanumeric characters and at most 8 of them, the same rules
			// used when the password is set.
			inputTextField.setFilters(new InputFilter[] {
					new AlphanumericInputFilter(),
					new InputFilter.LengthFilter(8)
			});
			AlertDialog inputDialog = new AlertDialog.Builder(this, R.style.DialogStyle)
					.setView(secretFolderInputView)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.dialog_title_secret_folder_access)
					.setPositiveButton(android.R.string.ok, null)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									removeDialog(1280);
								}
							}
					).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(1280);
						}
					}).show();
			
			// The positive button gets its listener after show(), because buttons exist only then.
			// This also keeps the dialog open after a wrong password.
			inputDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String inputText = inputTextField.getText().toString();
					String savedPassword = SecretFolderPreference.getInstance().getSecretFolderPassword(getApplicationContext());
					// With no saved password, OK does nothing and the dialog stays open.
					if (savedPassword != null) {
						if (!savedPassword.equals(inputText)) {
							Toast.makeText(getApplicationContext(), R.string.dialog_error_password_not_match, Toast.LENGTH_SHORT).show();
						} else {
							// Navigating first sets the access flag, so the next tap inside the
							// folder does not ask again; removeDialog then drops the cached dialog
							// so it is built fresh next time.
							navigateTo(new File(MediaQueryHelper.secretFolderPath));
							removeDialog(1280);
						}
					}
				}
			});
			return inputDialog;
			
		// 秘密フォルダのパスワード新規設定
		case 1536:
			final View secretFolderNewView = getLayoutInflater()
					.inflate(R.layout.dialog_secret_folder_new, null);
			final InputFilter[] filters = new InputFilter[] {
					new AlphanumericInputFilter(),
					new InputFilter.LengthFilter(8)
			};
			final EditText password1Field = secretFolderNewView.findViewById(R.id.password1);
			password1Field.setFilters(filters);
			final EditText password2Field = secretFolderNewView.findViewById(R.id.password2);
			password2Field.setFilters(filters);
			
			final AlertDialog secretNewDialog = new AlertDialog.Builder(this, R.style.DialogStyle)
					.setTitle(R.string.dialog_title_secret_folder_set)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(secretFolderNewView)
					.setPositiveButton(android.R.string.ok, null)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// take no action
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// take no action
						}
					}).show();
			
			secretNewDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String password1 = password1Field.getText().toString();
					String password2 = password2Field.getText().toString();
					// Checks run in order: both fields filled, both equal, and at least 4
					// characters. The first failure shows its toast and keeps the dialog open.
					if (TextUtils.isEmpty(password1)
							|| TextUtils.isEmpty(password2)) {
						Toast.makeText(getApplicationContext(), R.string.dialog_error_password_empty, Toast.LENGTH_SHORT).show();
						return;
					} else if (!password1.equals(password2)) {
						Toast.makeText(getApplicationContext(), R.string.dialog_error_password_not_match, Toast.LENGTH_SHORT).show();
						return;
					} else if (password1.length() < 4) {
						// 最大8文字までの制限は入力フィルタでかけている
						Toast.makeText(getApplicationContext(), R.string.dialog_error_password_length, Toast.LENGTH_SHORT).show();
						return;
					}
					SecretFolderPreference.getInstance()
							.setSecretFolderPassword(getApplicationContext(), password1);
					// Saving the password and then entering the folder marks it as accessed.
					// Removing the dialog drops it from the cache, so later visits build the
					// password-entry dialog instead.
					navigateTo(new File(MediaQueryHelper.secretFolderPath));
					removeDialog(1536);
				}
			});
			return secretNewDialog;
			
		default:
			return super.onCreateDialog(id);
		}
	}
    
	@Override
    protected void onStart() {
    	super.onStart();
    	
    	// The path comes from the header text that updateNavigation set in onCreate, so a restored
    	// directory is loaded here; a path that is no longer a directory leaves the list as it
    	// was.
    	String curPath = (String) ((TextView) findViewById(R.id.left_text)).getText();
    	final File file = new File(curPath);

    	// These playback actions, plus the layout-change action, all go to playbackReceiver, which
    	// stays registered until onDestroy.
    	IntentFilter commandFilter = new IntentFilter();
    	commandFilter.addAction("music.playinfochange");
    	commandFilter.addAction("music.playstateupdate");
    	commandFilter.addAction("music.playstatesstop");
		commandFilter.addAction("music.playstatesfailed");
		commandFilter.addAction("changeLayout");
    	registerReceiver(playbackReceiver, commandFilter);
    	 	
    	// 初期状態はプレイヤーを非表示とする
		View lastPlaying = findViewById(R.id.explorer_LastPlayingInformation);
		View nowPlaying = findViewById(R.id.explorer_NowPlayingInformation);
		if (lastPlaying != null) {
			lastPlaying.setVisibility(View.GONE);
		}
		if (nowPlaying != null) {
			nowPlaying.setVisibility(View.GONE);
		}
		
        if (file.isDirectory()) {
        	navigateTo(file);
        }
    }

	private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service is copied in before the action is checked and set back to null after
            // every branch, except the stop branch that returns early.
            musicService = PlaybackUtil.playbackService;
            if (action.equals("music.playinfochange")) {
            	// 再生中の情報を復元する
            	refreshPlayingInfo();
			} else if (action.equals("music.playstatesstop")) {
				try {
					if (musicService != null) {
						// A stop broadcast hides the panels only if the service confirms it is no
						// longer playing; with no service bound, nothing changes.
						if (!musicService.isPlaying()) {
							hidePlayingPanels();
							return;
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else if(action.equals("music.playstateupdate")){
				// The button image is refreshed only while the now-playing panel is on screen.
				if (findViewById(R.id.explorer_NowPlayingInformation).getVisibility() == View.VISIBLE) {
					updatePlayButton();
				}
			} else if (action.equals("music.playstatesfailed")) {
				clearNowPlaying();
			}
			if (musicService != null) {
				musicService = null;
			}
			// The layout-change check is separate from the chain above, so it runs after the
			// shared service reference is cleared.
			if (intent.getAction().equals("changeLayout")) {
				MediaExplorerUtils.applyListStyle(context,
						findViewById(R.id.ExplorerLayout), getListView());
			}
        }
    };
    
	public void registerMediaReceiver() {
		// Registers only once per instance; onDestroy unregisters the receiver and sets it back to
		// null.
		if (mediaReceiver == null) {
			mediaReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals(Intent.ACTION_MEDIA_EJECT)
							|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
						// Eject or unmount leaves the list empty and shows the no-data message.
						showEmptyState();
					} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
						if (isResumed) {
							refreshAfterScan();
						} else {
							pendingRefresh = true;
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			// These storage broadcasts carry file-scheme data, and a filter with no data scheme
			// would not match them.
			filter.addDataScheme("file");
			registerReceiver(mediaReceiver, filter);
		}
	}

	@Override
	protected void onStop() {
    	super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so the title bar is removed
		// first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_explorer);
		// 55 sp converted to pixels for the current display, used as the list's bottom padding
		// while a panel is shown.
		bottomPaddingPx = MediaExplorerUtils.spToPixels(this, 55);
		setupViews();
		
		slideInAnimation = AnimationUtils
				.makeInChildBottomAnimation(getApplicationContext());
		slideInAnimation.setDuration(500);
		
		// Read-only storage is browsable too; only an absent or unmounted volume shows the empty
		// state.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
			if (!TextUtils.isEmpty(rootPath)) {
				if (savedInstanceState != null) {
					currentDir = new File(savedInstanceState.getString("currentDirectory"));
				} else {
					currentDir = new File(rootPath);
				}
				
				Logger.i(TAG, currentDir.getAbsolutePath());
				// Only the header and up button are set here; onStart reads the header path and
				// loads the directory.
				updateNavigation();
			}
		} else {
			showEmptyState();
		}
		registerMediaReceiver();
	}

	@Override
	protected void onDestroy() {
		// Adapter loaders are stopped and the shared thumbnail cache cleared before the receivers
		// are unregistered.
		releaseAdapter();
		MediaQueryHelper.getInstance().clearThumbnailCache();

    	if (mediaReceiver != null) {
    		unregisterReceiver(mediaReceiver);
    		mediaReceiver = null;
    	}
    	
    	if (playbackReceiver != null) {
    		unregisterReceiver(playbackReceiver);
    		playbackReceiver = null;
    	}
    	
    	if (nowPlayingButton != null) {
    		nowPlayingButton = null;
    	}
    	
    	if (fileEntries != null) {
    		fileEntries.clear();
    	}
		super.onDestroy();
	}

	class MoveToSecretTask extends AsyncTask<List<ExplorerItem>, Void, Integer> {

		private int totalCount;
		
		@Override
		protected Integer doInBackground(List<ExplorerItem>... params) {
			
			totalCount = params[0].size();
			
			int result = 0;
			
			for (ExplorerItem item : params[0]) {
				
				String srcPath = item.getPath();
				
				// Null paths, files already in the secret folder and files outside external
				// storage are skipped without being counted as moved.
				if ((srcPath == null)
						|| srcPath.startsWith(MediaQueryHelper.secretFolderPath)
						|| !srcPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
					continue;
				}

				// The target mirrors the source path under the secret folder; a source at
				// <storage>/Music/a.mp3 becomes <secret folder>/Music/a.mp3. An existing target is
				// skipped.
				File dest = new File(MediaQueryHelper.secretFolderPath
						+ srcPath.replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(), ""));
				if (dest.exists()) {
					continue;
				}
				
				File destParentFile = dest.getParentFile();
				if (!destParentFile.exists() 
						&& !destParentFile.mkdirs()) {
					continue;
				}
				
				boolean moveSuccess = false;
				
				// mvコマンドで移動を試みる
				List<String> args = new ArrayList<String>();
				args.add("mv");
				args.add(srcPath);
				args.add(destParentFile.getAbsolutePath());
				final ProcessBuilder processBuilder = new ProcessBuilder(args);
				Process process = null;
				try {
					process = processBuilder.start();
					int exitCode = process.waitFor();
					moveSuccess = (exitCode == 0);
					// If mv fails, the file is copied into the same place and the source is then
					// removed with rm; only a successful rm counts as a move and drops the old
					// MediaStore record.
					if (!moveSuccess) {
						// mvコマンドでの移動に失敗したら、ファイルコピーで実施
						File destFile = new File(destParentFile.getAbsolutePath(),
								new File(srcPath).getName());
						boolean copySuccess = MediaExplorerUtils.copyFile(getApplicationContext(),
								srcPath, destFile.getAbsolutePath());
						if (copySuccess) {
							final List<String> delArgs = buildDeleteCommand(new File(srcPath));
							process = new ProcessBuilder(delArgs).start();
							int deleteExitCode = process.waitFor();
							boolean deleteSuccess = (deleteExitCode == 0);
							
							if (deleteSuccess) {
								moveSuccess = true;
								deleteMediaRecord(srcPath, item.getType());
							}
						}
					} 
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// The last process started is destroyed in every case, including after an
					// exception.
					if (process != null) {
						process.destroy();
					}
				}					
				if (moveSuccess) {
					result++;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			// A full or partial success rescans storage; scanMedia leaves the progress dialog open
			// until the scan ends. With no success the dialog is closed here.
			if (result > 0) {
				int resId = 0;
				if (result == totalCount) {
					resId = R.string.move_success;
				} else {
					resId = R.string.move_failure_some;
				}
				MediaExplorerUtils.showShortToast(getApplicationContext(), resId);
				
				scanMedia();
				
			} else {
				MediaExplorerUtils.showShortToast(getApplicationContext(), R.string.move_failure);
				removeDialog(256);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(256);
		}
	}

	class RestoreSecretTask extends AsyncTask<List<ExplorerItem>, Void, Integer> {
		
		private int totalCount;
		
		private int failedCount;
		
		/**
		 * 空になった親ディレクトリを再帰的に削除する。
		 */
		private void deleteEmptyParents(File target) {
			// Deletes target while it is an empty directory other than the storage root, then
			// repeats with its parent; it stops at the first non-empty directory or at a failed
			// delete.
			if (target == null) {
				return;
			}
			if (!target.getAbsolutePath().equals(
					Environment.getExternalStorageDirectory().getAbsolutePath())
					&& target.isDirectory()
					&& target.list().length == 0) {
				boolean isDeleted = target.delete();
				if (isDeleted) {
					deleteEmptyParents(target.getParentFile());
				}
			}
		}

		@Override
		protected Integer doInBackground(List<ExplorerItem>... params) {
			
			totalCount = params[0].size();
			
			int result = 0;
			
			for (ExplorerItem item : params[0]) {
				
				String srcPath = item.getPath();
				
				// Items outside the secret folder count as failed; if every item fails this way,
				// onPostExecute reports that no secret file exists.
				if (srcPath == null
						|| !srcPath.startsWith(MediaQueryHelper.secretFolderPath)) {
					failedCount++;
					continue;
				}
				
				// The remainder after the secret folder prefix is appended to the storage root
				// with a separator; if the remainder starts with one too, java.io.File collapses
				// the double slash into one.
				String secretPath = srcPath.substring(MediaQueryHelper.secretFolderPath.length());
				File dest = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
						+ File.separator + secretPath);
				if (dest.exists()) {
					continue;
				}
				
				File destParentFile = dest.getParentFile();
				if (!destParentFile.exists() 
						&& !destParentFile.mkdirs()) {
					continue;
				}
				
				boolean moveSuccess = false;
				
				// mvコマンドで移動を試みる
				List<String> args = new ArrayList<String>();
				args.add("mv");
				args.add(srcPath);
				args.add(destParentFile.getAbsolutePath());
				final ProcessBuilder processBuilder = new ProcessBuilder(args);
				Process process = null;
				try {
					process = processBuilder.start();
					int exitCode = process.waitFor();
					moveSuccess = (exitCode == 0);
					// Falls back to copy-then-rm as the move task does; only a zero rm exit counts
					// as success and drops the old MediaStore record.
					if (!moveSuccess) {
						File destFile = new File(destParentFile.getAbsolutePath(),
								new File(srcPath).getName());
						boolean copySuccess = MediaExplorerUtils.copyFile(getApplicationContext(),
								srcPath, destFile.getAbsolutePath());
						if (copySuccess) {
							final List<String> delArgs = buildDeleteCommand(new File(srcPath));
							process = new ProcessBuilder(delArgs).start();
							boolean deleteSuccess = (process.waitFor() == 0);
							if (deleteSuccess) {
								moveSuccess = true;
								deleteMediaRecord(srcPath, item.getType());
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (process != null) {
						process.destroy();
					}
				}
				if (moveSuccess) {
					result++;
					try {
						// Parent cleanup runs only after a successful move, and a
						// StackOverflowError from a very deep chain is caught, so the loop goes
						// on.
						deleteEmptyParents(new File(srcPath).getParentFile());
					} catch (StackOverflowError e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
				
			// Checked before result, so a batch made only of non-secret files gets its own message
			// and the dialog is closed without a rescan.
			if (failedCount >= totalCount) {
				MediaExplorerUtils.showShortToast(getApplicationContext(),
						R.string.not_exist_secret_file);
				removeDialog(256);
			} else if (result > 0) {
				int resId = 0;
				if (result == totalCount) {
					resId = R.string.restore_success;
				} else {
					resId = R.string.restore_failure_some;
				}
				MediaExplorerUtils.showShortToast(getApplicationContext(), resId);
				scanMedia();
			} else {
				MediaExplorerUtils.showShortToast(getApplicationContext(),
						R.string.restore_failure);
				removeDialog(256);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(256);
		}
	}
}
