/*
 * Hosts a four-tab screen (video, image, music, explorer), where each tab runs its own activity
 * with a "DataType" extra, and the indicators come from MediaExplorerUtils.createListAdapter. The
 * tabs are built only once external-storage write permission is granted: directly in onCreate,
 * from the permission callback, or in onResume after the user grants it in app settings. The
 * chosen tab is saved to preferences in onTabChanged and reselected in onResume. Tab colours are
 * redrawn when the coloration preference changes or a local "setting_color_processing" broadcast
 * arrives. For the Nend ad type, a WebView strip is added above the tabs and reloaded every 30
 * seconds; the reload is cancelled in onPause and onDestroy.
 */
package com.pelvedex.android.mediaexplorer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorer;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;
import com.pelvedex.android.mediaexplorer.Util.PermissionChecker;
import com.pelvedex.android.mediaexplorer.Util.PlaybackUtil;
import com.pelvedex.android.mediaexplorer.Util.Logger;

public class MediaTabActivity extends TabConditionActivity implements
		OnTabChangeListener {

	/**
	 * Last coloration value seen by isColorationChanged. It starts at 0, matching the preference
	 * default "0", so an unset preference does not count as a change on the first resume.
	 */
	private int lastColoration = 0;

	/**
	 * Set at the start of setupTabs. onResume reads it so a grant made later in app settings
	 * builds the tabs only once.
	 */
	private boolean tabsSetUp = false;

	/**
	 * Handler() with no arguments binds to the looper of the thread that builds the activity. It
	 * schedules the Nend ad reloads.
	 */
	private Handler handler = new Handler();

	/**
	 * Stays null until showNendAds first builds the ad WebView, which is why each removeCallbacks
	 * call checks it first.
	 */
	private Runnable reloadRunnable;

	/**
	 * Rebuilds every tab indicator without replacing the tab views. The provider types 1, 2, 0, 8
	 * follow the addTab order video, image, music, explorer, so tabViewProviders[i] belongs to tab
	 * i. Before setupTabs runs, the widget has no children and the loop does nothing.
	 */
	private BroadcastReceiver colorChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			TabWidget tabWidget = getTabHost().getTabWidget();
			TabViewProvider[] tabViewProviders = new TabViewProvider[] {
					MediaExplorerUtils.createListAdapter(MediaTabActivity.this,
							1),
					MediaExplorerUtils.createListAdapter(MediaTabActivity.this,
							2),
					MediaExplorerUtils.createListAdapter(MediaTabActivity.this,
							0),
					MediaExplorerUtils.createListAdapter(MediaTabActivity.this,
							8) };
			int max = tabWidget.getChildCount();
			for (int i = 0; i < max; ++i) {
				// タブビューを取得
				View tabView = tabWidget.getChildTabViewAt(i);
				// タブ背景画像の設定.
				View tabIconView = tabViewProviders[i].getView(getApplicationContext());

				// Only the background and the ic_tab drawable are copied from a freshly built
				// indicator, so the existing tab views, and their click handling, stay in place.
				tabView.setBackgroundDrawable(tabIconView.getBackground());
				ImageView tabIcon = (ImageView) tabIconView
						.findViewById(R.id.ic_tab);
				ImageView currentTabIcon = (ImageView) tabView
						.findViewById(R.id.ic_tab);
				currentTabIcon.setImageDrawable(tabIcon.getDrawable());
			}
		}
	};

	/**
	 * Created lazily by showNendAds and set back to null by destroyAdWebView.
	 */
	private WebView adWebView = null;

	/**
	 * One permission only. hasStoragePermission checks index 0, and request code 100 ties
	 * requestStoragePermission to onRequestPermissionsResult.
	 */
	private static final String[] storagePermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Parses the coloration preference string as an int and remembers it, so the method reports a
	 * change only once per new value. Example: the preference is "3" and lastColoration is 0, so
	 * it returns true and stores 3; the next call returns false. Integer.valueOf throws
	 * NumberFormatException for a non-numeric string, and nothing here catches it.
	 */
	public boolean isColorationChanged(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		int coloration = Integer
				.valueOf(pref.getString("key_preference_coloration", "0"));
		int oldColoration = lastColoration;
		lastColoration = coloration;
		return oldColoration != coloration;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is attached, so this runs ahead of
		// super.onCreate and whatever layout the superclass sets.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Context context = getApplicationContext();

		// The ids map to the cases in onCreateDialog: 512 ends the activity when the check fails,
		// and 256 shows the history dialog when checkAndSaveVersion returns true.
		if (!PermissionChecker.checkPermissions(context)) {
			showDialog(512);
		} else if (MediaExplorerUtils.checkAndSaveVersion(context)) {
			showDialog(256);
			logVersionInfo();
		}
		// A true result means a request was launched, and the tabs are built later by
		// onRequestPermissionsResult or onResume.
		if(!requestStoragePermission()) {
			setupTabs();
		}
		// Stays true while this activity lives; onDestroy writes false.
		MediaExplorerSetting.putPrefBoolean(MediaTabActivity.this,
				"key_autoscan_alive", true);
		if (MediaExplorerUtils.getSdkVersion() >= Build.VERSION_CODES.FROYO) {
			MediaExplorerUtils.registerMediaButtonReceiver(MediaTabActivity.this);
		}
		
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
				colorChangeReceiver, new IntentFilter(
						"setting_color_processing"));
		// isLargeScreen already requires Honeycomb, so both tests agree. Only extra-large layouts
		// store true under the key as written.
		if (isHoneycombOrLater() && isLargeScreen(getApplicationContext())) {
			MediaExplorerSetting.putPrefBoolean(getApplicationContext(),
					"ley_device_is_tablet", true);
		} else {
			MediaExplorerSetting.putPrefBoolean(getApplicationContext(),
					"ley_device_is_tablet", false);
		}

		isSdkUsed();

	}

	/**
	 * Returns true when it has just started the asynchronous permission request. The answer
	 * arrives in onRequestPermissionsResult with code 100.
	 */
	public boolean requestStoragePermission() {
		boolean needLaunchRequest;
		if(hasStoragePermission()) {
			needLaunchRequest = false;
		} else {
			needLaunchRequest = true;
			ActivityCompat.requestPermissions(this, storagePermissions, 100);
		}
		return needLaunchRequest;
	}

	private void setupTabs() {
		tabsSetUp = true;
		Context context = getApplicationContext();

		// TabHostを取得
		TabHost tabHost = getTabHost();

		// タブページ作成
		TabHost.TabSpec tabSpecVideo = createVideoTab(context, tabHost);
		TabHost.TabSpec tabSpecMusic = createMusicTab(context, tabHost);
		TabSpec tabImageSpec = createImageTab(context, tabHost);
		TabSpec explorerSpec = createExplorerTab(context, tabHost);
		// タブの設定

		tabHost.addTab(tabSpecVideo);
		// The add order, not the creation order above, fixes the tab indices that the recolouring
		// loops rely on: 0 video, 1 image, 2 music, 3 explorer.
		tabHost.addTab(tabImageSpec);
		tabHost.addTab(tabSpecMusic);
		tabHost.addTab(explorerSpec);

		// widgetからの場合はaudioタブを選択する
		Intent intent = getIntent();
		// Defaults to false, so a normal launch keeps the tab restored in onResume.
		boolean isWidget = intent.getBooleanExtra("isWidget",
				false);
		// Launching from the widget selects the music tab; the listener, set first, saves it as
		// the tab onResume reselects.
		getTabHost().setOnTabChangedListener(this);
		if (isWidget) {
			tabHost.setCurrentTabByTag("music");
		}
	}

	/**
	 * The tag "explorer" is the one value that onTabChanged maps to application mode 1.
	 */
	private TabSpec createExplorerTab(Context context, TabHost tabHost) {
		TabViewProvider tabViewProvider = MediaExplorerUtils.createListAdapter(MediaTabActivity.this,
				8);
		return tabHost.newTabSpec("explorer")
				.setIndicator(tabViewProvider.getView(context)).setContent(
						new Intent(MediaTabActivity.this,
								ExplorerModeActivity.class).putExtra("DataType",
								8));
	}

	/**
	 * Uses provider type 2 and DataType 2, matching index 1 of the recolouring arrays.
	 */
	private TabSpec createImageTab(Context context, TabHost tabHost) {
		TabViewProvider tabViewProvider = MediaExplorerUtils.createListAdapter(MediaTabActivity.this,
				2);
		return tabHost.newTabSpec("image")
				.setIndicator(tabViewProvider.getView(context))
				.setContent(
						new Intent(MediaTabActivity.this, ImageListActivity.class)
								.putExtra("DataType", 2));
	}

	/**
	 * 大きい画面かをかえす
	 * 
	 * @param context
	 */
	public static boolean isLargeScreen(Context context) {
		// Masks out the size bits of screenLayout and accepts only XLARGE. A LARGE (7-inch class)
		// layout returns false.
		return (isHoneycombOrLater() && (context.getResources()
				.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

	/**
	 * Uses provider type 0 and DataType 0. The tag "music" is the one selected for widget
	 * launches.
	 */
	private TabSpec createMusicTab(Context context, TabHost tabHost) {
		TabViewProvider tabViewProvider = MediaExplorerUtils.createListAdapter(MediaTabActivity.this,
				0);
		return tabHost.newTabSpec("music")
				.setIndicator(tabViewProvider.getView(context))
				.setContent(
						new Intent(MediaTabActivity.this, MusicListActivity.class)
								.putExtra("DataType", 0));
	}

	/**
	 * Uses provider type 1 and DataType 1. The tag "video" is also the default that onResume
	 * restores.
	 */
	private TabSpec createVideoTab(Context context, TabHost tabHost) {
		TabViewProvider tabViewProvider = MediaExplorerUtils.createListAdapter(MediaTabActivity.this,
				1);
		return tabHost
				.newTabSpec("video")
				.setIndicator(tabViewProvider.getView(context))
				.setContent(
						new Intent(MediaTabActivity.this, VideoListActivity.class)
								.putExtra("DataType", 1));
	}

	private void logVersionInfo() {
		getString(android.R.string.unknownName);
		// getPackageInfo throws NameNotFoundException when the package name is unknown; it is
		// logged and not rethrown.
		try {
			String version = "ver:"
					+ getPackageManager().getPackageInfo(getPackageName(),
							0).versionName
					+ ", useSDK:"
					+ isSdkUsed();
		} catch (NameNotFoundException e) {
			Logger.error("MediaTabActivity", e);
		}

	}

	/**
	 * Cancels the pending reload first, because the runnable calls adWebView.reload() and would
	 * hit a destroyed or null view. Nulling the field lets showNendAds build a fresh view later.
	 */
	private void destroyAdWebView() {
		if (handler != null && reloadRunnable != null) {
			handler.removeCallbacks(reloadRunnable);
		}
		if (adWebView != null) {
			adWebView.stopLoading();
			adWebView.getSettings().setJavaScriptEnabled(false);
			adWebView.setWebViewClient(null);
			adWebView.destroy();
			adWebView = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate, using the same receiver instance.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
				colorChangeReceiver);
		MediaExplorerSetting.putPrefBoolean(MediaTabActivity.this,
				"key_autoscan_alive", false);
		MediaQueryHelper.getInstance().reset();
		MediaQueryHelper.getInstance().clearCaches();
		MediaQueryHelper.getInstance().clearConditions();
		IPlaybackService service = PlaybackUtil.playbackService;
		// The playback service is stopped only when it exists and is not playing, so music that is
		// playing continues after this screen is destroyed.
		if (service != null) {
			try {
				if (!service.isPlaying()) {
					service.stopPlayback();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		destroyAdWebView();
	}

	public static boolean isSdkUsed() {
		return false;
	}

	/**
	 * The view tag becomes the menu header, so it must be a String or null, or the cast throws
	 * ClassCastException.
	 */
	@Override
	/**
	 * コンテキストメニューの登録
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// ビューのタグをタイトルとする
		menu.setHeaderTitle((String) v.getTag());
		// コンテキストメニュー項目の追加
		menu.add(0, 0, 0, "test");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 256 only dismisses itself. Dialog 512 finishes the activity on both OK and
		// cancel. Any other id goes to the superclass.
		switch (id) {
		case 256:
			String message = getString(R.string.app_history);
			return new AlertDialog.Builder(MediaTabActivity.this,
					R.style.DialogStyle)
					.setTitle(R.string.app_history_title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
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

		case 512:
			return new AlertDialog.Builder(MediaTabActivity.this,
					R.style.DialogStyle)
					.setTitle(R.string.illegal_confirm_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.illegal_confirm__message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).create();
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		MediaExplorerUtils.notifyPause(MediaTabActivity.this);
		// Reloads are only ever scheduled for the Nend type. onResume schedules them again through
		// showAdsForMode.
		if (MediaExplorer.AD_TYPE == MediaExplorer.AdType.Nend) {
			if (handler != null && reloadRunnable != null) {
				handler.removeCallbacks(reloadRunnable);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// ストレージアクセス許可の結果
		if (requestCode == 100) {
			// An interrupted request delivers no results, which is no grant.
			boolean isPermit = grantResults.length > 0;
			// Any single denial counts as refusal. Example: [GRANTED] builds the tabs, while
			// [DENIED] shows the settings dialog.
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					isPermit = false;
					break;
				}
			}
			if (isPermit) {
				setupTabs();
			} else {
				showPermissionDialog();
			}
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must choose. The positive button opens this
	 * app's details page in system settings, and onResume builds the tabs if the permission was
	 * granted there. The negative button finishes the activity.
	 */
	private void showPermissionDialog() {
		final Context context = this;
		AlertDialog.Builder alert = new AlertDialog.Builder(context,
				R.style.DialogStyle);
		alert.setTitle(R.string.permission_dialog_title);
		alert.setMessage(R.string.permission_dialog_text);
		alert.setPositiveButton(R.string.permission_dialog_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				Intent intent = new Intent(
						Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package",
						getApplication().getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
			}
		});
		alert.setNegativeButton(R.string.permission_dialog_negative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		});
		alert.setCancelable(false);
		alert.create().show();
	}

	/**
	 * 設定の変更を反映させる
	 *
	 */
	@Override
	protected void onResume() {

		super.onResume();

		MediaExplorerUtils.notifyResume(this);

		// Storage granted in the app settings after a denial: the tabs are built on return.
		if (!tabsSetUp && hasStoragePermission()) {
			setupTabs();
		}

		// Same recolouring as colorChangeReceiver, triggered here by the preference comparison.
		if (isColorationChanged(this)) {
			TabWidget tabWidget = getTabHost().getTabWidget();
			TabViewProvider[] tabViewProviders = new TabViewProvider[] {
					MediaExplorerUtils.createListAdapter(MediaTabActivity.this,
							1),
					MediaExplorerUtils.createListAdapter(MediaTabActivity.this,
							2),
					MediaExplorerUtils.createListAdapter(MediaTabActivity.this,
							0),
					MediaExplorerUtils.createListAdapter(MediaTabActivity.this,
							8) };
			int max = tabWidget.getChildCount();
			for (int i = 0; i < max; ++i) {
				// タブビューを取得
				View tabView = tabWidget.getChildTabViewAt(i);
				// タブ背景画像の設定
				View tabIconView = tabViewProviders[i].getView(getApplicationContext());

				tabView.setBackgroundDrawable(tabIconView.getBackground());
				ImageView tabIcon = (ImageView) tabIconView
						.findViewById(R.id.ic_tab);
				ImageView currentTabIcon = (ImageView) tabView
						.findViewById(R.id.ic_tab);
				currentTabIcon.setImageDrawable(tabIcon.getDrawable());
			}
		}

		// Falls back to "video". Since the listener is already set, a different saved tag fires
		// onTabChanged, which saves it again.
		String currentTab = MediaExplorerSetting.getPrefString(this, "key_current_tab",
				"video");

		if (currentTab != null) {
			getTabHost().setCurrentTabByTag(currentTab);
		}


		// Runs on every resume, so Nend reloads are scheduled again after each onPause cancels
		// them.
		showAdsForMode();
	}



	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public boolean hasStoragePermission() {
		return ContextCompat.checkSelfPermission(this, storagePermissions[0]) ==
				PackageManager.PERMISSION_GRANTED;
	}

	@Override
	/**
	 * タブが切り替わったときの呼び出し先
	 */
	public void onTabChanged(String tabId) {

		// Reads the tag from the host rather than from tabId. The application mode is 1 for
		// "explorer" in any letter case and 0 otherwise; for example, "music" gives 0.
		String currentTab = getTabHost().getCurrentTabTag();
		MediaExplorerSetting.putPrefString(MediaTabActivity.this,
				"key_current_tab", currentTab);
		MediaExplorerSetting.putPrefInt(
				MediaTabActivity.this,
				"key_application_mode",
				(currentTab.equalsIgnoreCase("explorer") ? 1
						: 0));

		Object tag = getTabHost().getTabWidget().getTag();
		// Compares references with ==, so only the same String object as the widget's tag skips
		// the global "changeLayout" broadcast.
		if (tabId == tag) {
			Logger.debug("tabHost", "click me to me");
		} else {
			Intent intent = new Intent();
			intent.setAction("changeLayout");
			sendBroadcast(intent);
		}
	}

	private void showAdsForMode() {
		// Nend and IMobile are used only when isJapanCarrier is true; otherwise they fall back to
		// the AdMob path.
		switch (MediaExplorer.AD_TYPE) {
		case AdMob:
			showAdMobAds();
			break;
		case Nend:
			if (MediaExplorerUtils
					.isJapanCarrier(getApplicationContext())) {
				showNendAds();
			} else {
				showAdMobAds();
			}
			break;
		case IMobile:
			if (MediaExplorerUtils
					.isJapanCarrier(getApplicationContext())) {
				showIMobileAds();
			} else {
				showAdMobAds();
			}
			break;
		case Ameba:
			showAmebaAds();
			break;
		default:
			break;
		}

	}

	private void showAmebaAds() {
	}


	private void showIMobileAds() {
	}

	private void showAdMobAds() {
	}

	private void showNendAds() {
		// The WebView is built only once, on the first call. Later calls only hide the content
		// layout and post the reload again.
		if (getContentLayout() != null) {
			getContentLayout().setVisibility(View.GONE);
		}
		if (adWebView == null) {
			adWebView = new WebView(getApplicationContext());
			adWebView.getSettings().setJavaScriptEnabled(true);
			adWebView.setVerticalScrollbarOverlay(true);
			adWebView.loadUrl("file:///android_asset/nend_head.html");

			// Every link the ad page opens is handed to an ACTION_VIEW activity, and returning
			// true stops the WebView from loading it itself.
			adWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					return true;
				}
			});

			/** 広告用のレイアウトをTabHostの親に追加する */
			int size = MediaExplorerUtils.dpToPixels(getApplicationContext(),50);
			// The top padding equals the 50 dp ad height, so the strip added to the TabHost's
			// parent sits over the padding instead of over the tabs.
			getTabHost().setPadding(0, size, 0, 0);
			ViewGroup contentParent = (ViewGroup) getTabHost().getParent();
			LinearLayout adLayout = new LinearLayout(getApplicationContext());
			adLayout.setGravity(Gravity.CENTER);
			adLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, size));

			adLayout.addView(adWebView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, size));
			contentParent.addView(adLayout);

			// Reloads the ad and then reschedules itself every 30000 ms (30 s). removeCallbacks
			// just before postDelayed keeps at most one run pending.
			reloadRunnable = new Runnable() {
				public void run() {

					adWebView.reload();

					if (handler != null && reloadRunnable != null) {
						handler.removeCallbacks(reloadRunnable);
						handler.postDelayed(reloadRunnable, 30000L);
					}
				}
			};
		}
		handler.postDelayed(reloadRunnable, 30000L);

	}

	@Override
	/**
	 * レイアウトの変更をchangeLayoutというメッセージで通知する
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Sends the same "changeLayout" broadcast as a tab switch, so receivers redo their layout
		// after rotation or other configuration changes.
		Intent intent = new Intent();
		intent.setAction("changeLayout");
		sendBroadcast(intent);
	}

	/**
	 * Compares the runtime SDK_INT with the Honeycomb constant, so the result reflects the device,
	 * not the build target.
	 */
	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB; // コードの互換性をチェック
	}

}
