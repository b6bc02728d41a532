/*
 * Shows the tracks of one playlist in a SortableListView so the user can drag them into a new
 * order, then writes that order back to the playlist on save. onCreate reads the playlist id and
 * name from the launching intent, sets up the ad area, loads the members into a list of MediaEntry
 * rows and applies the colour theme from the shared preferences. The one ArrayList items is held
 * by the activity, given to PlaylistAdapter and reordered in place by DragSortListener, so the
 * adapter shows each move after invalidateViews and collectIds reads the final order.
 */
package com.pelvedex.android.mediaexplorer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorer;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;


import java.nio.channels.IllegalSelectorException;
import java.util.ArrayList;

public class SortPlaylistActivity extends BaseActivity {

	final MediaQueryHelper store = MediaQueryHelper.getInstance();
	private SortableListView sortListView;
	private AdView adView;
	private ImageView adImage;
	private AdRequest adRequest;
	private long playlistId;
	private ArrayList<MediaEntry> items;
	private Context context;
	private Cursor cursor;
	/**
	 * Index of the row being dragged, or -1 when no drag is in progress; getView hides that row.
	 */
	private int selectedPosition = -1;

	private LinearLayout styleLayout(int color) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad_music_layout);
		layout.setVisibility(View.VISIBLE);
		layout.setBackgroundColor(color);

		return layout;
	}

	/**
	 * Picks the largest unit whose quotient is strictly above 1: 2,097,152 bytes gives 2,097,152 /
	 * 1,048,576 = 2.0 and goes to mbFormat, while exactly 1024 bytes gives 1.0, fails the kilobyte
	 * test and is formatted as bytes.
	 */
	private String formatSize(Float originalSize) {
		if (originalSize / 1073741824f > 1.0f) {
			return MediaQueryHelper.gbFormat
					.format(originalSize / 1073741824f);
		} else if (originalSize / 1048576f > 1.0f) {
			return MediaQueryHelper.mbFormat.format(originalSize / 1048576f);
		} else if (originalSize / 1024f > 1.0f) {
			return MediaQueryHelper.kbFormat.format(originalSize / 1024f);
		} else {
			return MediaQueryHelper.byteFormat.format(originalSize);
		}
	}

	/**
	 * Adds a tappable image banner sized from the banner dp dimensions; it reads the context
	 * field, so it must run after onCreate sets it.
	 */
	private void addAdImage(LinearLayout layout) {
		adImage = new ImageView(getApplicationContext());
		adImage.setVisibility(View.VISIBLE);
		adImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://mobile.example"));
				startActivity(intent);
			}
		});
		adImage.setLayoutParams(new LinearLayout.LayoutParams(MediaExplorerUtils.dpToPixels(context,
				TabConditionActivity.bannerWidthDp), MediaExplorerUtils.dpToPixels(
				context, TabConditionActivity.bannerHeightDp)));
		adImage.setScaleType(ImageView.ScaleType.FIT_XY);
		adImage.setImageBitmap(MediaExplorerUtils.decodeBitmapResource(
				getResources(), R.drawable.ad_nsw_landscape));
		layout.addView(adImage);

	}

	private void loadAd(AdView adViewAdmob) {
		adRequest = new AdRequest.Builder()
				.build();
		adViewAdmob.loadAd(adRequest);

	}

	/**
	 * Reads the coloration preference, a numeric string defaulting to "0", and sets the list
	 * selector for themes 0, 1 and 5; theme 5 also recolours the buttons and title texts. Returns
	 * the move-handle drawable, or 0 for any other value, which leaves the selector unchanged.
	 * Integer.valueOf throws NumberFormatException if the stored string is not a number. getView
	 * calls this for every newly inflated row, so each call repeats the selector and button work.
	 */
	private int applyListColors(Context context) {
		int drawableId = 0;
		int colorType = Integer.valueOf(PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						"key_preference_coloration", "0"));
		switch (colorType) {
		case 0: {
			sortListView.setSelector(R.drawable.list_selector_item_bg_blue);
			drawableId = R.drawable.playlistedit_move;
			break;
		}
		case 1: {
			sortListView.setSelector(R.drawable.list_selector_item_bg_black);
			drawableId = R.drawable.black_playlistedit_move;
			break;
		}
		case 5: {
			sortListView.setSelector(R.drawable.list_selector_item_bg_pastel);
			drawableId = R.drawable.pastel_playlistedit_move;
			Button sortSaveOkButton = (Button) findViewById(R.id.sort_ok);
			sortSaveOkButton.setTextColor(Color.rgb(123, 132, 165));
			sortSaveOkButton.setShadowLayer(3, 0, 0, Color.rgb(255, 255, 255));
			Button sortSaveCancelButton = (Button) findViewById(R.id.sort_cancel);
			sortSaveCancelButton.setTextColor(Color.rgb(123, 132, 165));
			sortSaveCancelButton
					.setShadowLayer(3, 0, 0, Color.rgb(255, 255, 255));
			TextView toptitle = (TextView) findViewById(R.id.layout_sort_title);
			toptitle.setTextColor(Color.rgb(123, 132, 165));
			toptitle.setShadowLayer(3, 0, 0, Color.rgb(255, 255, 255));
			TextView playlistName = (TextView) findViewById(R.id.playlist_name);
			playlistName.setTextColor(Color.rgb(123, 132, 165));
			playlistName.setShadowLayer(3, 0, 0, Color.rgb(255, 255, 255));
		}
		}
		return drawableId;
	}

	/**
	 * Chooses the title-bar background and icon from the same preference: theme 1 swaps both,
	 * theme 5 only the icon, any other value keeps the default pair. Throws
	 * IllegalSelectorException when context is null.
	 */
	private void applyHeaderColors(Context context) {
		if (context == null)
			throw new IllegalSelectorException();
		int headerLayoutId = R.drawable.playlistedit_toptitleback;
		int iconId = R.drawable.playlistedit_toptitleicon;
		int colorType = Integer.valueOf(PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						"key_preference_coloration", "0"));
		switch (colorType) {
		case 0:
			headerLayoutId = R.drawable.playlistedit_toptitleback;
			break;
		case 1:
			headerLayoutId = R.drawable.black_playlistedit_toptitleback;
			iconId = R.drawable.black_playlistedit_toptitleicon;
			break;
		case 5:
			iconId = R.drawable.pastel_playlistedit_toptitleicon;
			break;
		default:
			headerLayoutId = R.drawable.playlistedit_toptitleback;
			break;
		}
		// the pastel theme keeps the layout's own title background
		if (colorType != 5) {
			View listviewTitleLayout = findViewById(R.id.playlist_title_layout);
			listviewTitleLayout.setBackgroundResource(headerLayoutId);
		}
		ImageView icon = (ImageView) findViewById(R.id.platlist_icon);
		icon.setImageResource(iconId);

	}

	/**
	 * Reads each cursor row by column index (0 id, 1 title, 2 size in bytes, 3 duration) into a
	 * MediaEntry. A null or empty cursor yields an empty list and an empty adapter. Reassigns both
	 * cursor and items, so the drag listener and collectIds work on the list from the latest call.
	 */
	private PlaylistAdapter createAdapter() {
		cursor = store.queryPlaylistMembers(getContentResolver(),
				playlistId);
		// Ties the cursor to the activity lifecycle, so the activity deactivates and closes it.
		startManagingCursor(cursor);
		items = new ArrayList<MediaEntry>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					String size = formatSize(cursor.getFloat(2));
					String duration = String.valueOf(cursor.getLong(3));
					MediaEntry item = new MediaEntry();
					// MediaEntry fields are reused: mode holds the track id, filePath the
					// formatted size and thumbnailPath the duration in ms (0 when the column is
					// null or not a number) as text that getView parses as a long.
					item.setMode(id);
					item.setTitle(name);
					item.setFilePath(size);
					item.setThumbnailPath(duration);
					items.add(item);
				} while (cursor.moveToNext());
			}
		}

		return new PlaylistAdapter(context, R.layout.layout_video_item, items);
	}

	/**
	 * Returns the track ids in the current on-screen order, since onDragMove reorders items in
	 * place; for [A(7), B(3)] after dragging B to the top this gives {3, 7}.
	 */
	private int[] collectIds() {
		int[] ids = new int[items.size()];
		for (int i = 0, size = items.size(); i < size; i++) {
			ids[i] = items.get(i).getMode();
		}
		return ids;
	}

	/**
	 * For each known AD_TYPE one ad view is shown and the others hidden; an unknown type leaves
	 * the views as the layout defines them.
	 */
	private void setupAds() {
		LinearLayout adMusicLayout = null;
		AdView imobileAdView = (AdView) findViewById(R.id.imobileAdView);
		AdView admobAdView = (AdView) findViewById(R.id.adViewAdmob);
		WebView nendView = (WebView) findViewById(R.id.nend);
		// Without the ad views in the layout, the rest of the ad setup is skipped; admobAdView and
		// nendView are assumed present whenever imobileAdView is.
		if (imobileAdView == null)
			return;
		switch (MediaExplorer.AD_TYPE) {
		case AdMob: {
			imobileAdView.setVisibility(View.GONE);
			nendView.setVisibility(View.GONE);
			adMusicLayout = styleLayout(Color.BLACK);
			admobAdView.setVisibility(View.VISIBLE);
			loadAd(admobAdView);
			addAdImage(adMusicLayout);
			break;
		}
		// The carrier check decides here: a carrier that passes gets the imobile view, any other
		// falls back to the same setup as the previous case.
		case IMobile: {
			if (MediaExplorerUtils
					.isJapanCarrier(getApplicationContext()) == true) {
				adMusicLayout = styleLayout(Color.BLACK);
				imobileAdView.setVisibility(View.VISIBLE);
				nendView.setVisibility(View.GONE);
				admobAdView.setVisibility(View.GONE);
			} else {
				imobileAdView.setVisibility(View.GONE);
				nendView.setVisibility(View.GONE);
				admobAdView.setVisibility(View.VISIBLE);
				adMusicLayout = styleLayout(Color.BLACK);
				loadAd(admobAdView);
				addAdImage(adMusicLayout);
			}
			break;
		}
		case Nend:
			adMusicLayout = styleLayout(Color.BLACK);
			imobileAdView.setVisibility(View.GONE);
			admobAdView.setVisibility(View.GONE);
			nendView.setVisibility(View.VISIBLE);
			// The view renders a bundled asset page with JavaScript on; any link it tries to open
			// goes to an external ACTION_VIEW intent, and returning true stops the WebView from
			// loading it itself.
			nendView.getSettings().setJavaScriptEnabled(true);
			nendView.setVerticalScrollbarOverlay(true);
			nendView.loadUrl("file:///android_asset/nend_head.html");
			nendView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
					return true;
				}
			});
			break;
		default:
			break;
		}

	}

	/**
	 * Reads sortListView, so setupList must run first.
	 */
	private void setupViews() {
		applyHeaderColors(context);
		applyButtonColors(context);
		MediaExplorerUtils.applyHeaderStyle(context,
				findViewById(R.id.screen), R.id.playlist_name_layout,
				R.id.playlist_name);
		MediaExplorerUtils.applyListStyle(getApplicationContext(),
				findViewById(R.id.layout_listview_sort), sortListView);
	}

	/**
	 * sortable must be true, or SortableListView passes every touch to the plain ListView.
	 */
	private void setupList() {
		sortListView = (SortableListView) findViewById(R.id.sort_listview);
		sortListView.setDragListener(new DragSortListener());
		sortListView.setSortable(true);
		sortListView.setAdapter(createAdapter());
	}

	/**
	 * Sets the button backgrounds for themes 1 and 5 and keeps the default pair for 0 or any other
	 * value; throws IllegalSelectorException when context is null.
	 */
	public void applyButtonColors(Context context) {
		if (context == null)
			throw new IllegalSelectorException();
		int saveId = R.drawable.playlist_sort_save;
		int cancelId = R.drawable.playlist_sort_cancel;
		int colorType = Integer.valueOf(PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						"key_preference_coloration", "0"));
		switch (colorType) {
		case 0:
			break;
		case 1:
			saveId = R.drawable.black_playlist_sort_save;
			cancelId = R.drawable.black_playlist_sort_cancel;
			break;
		case 5:
			saveId = R.drawable.pastel_playlist_sort_save;
			cancelId = R.drawable.pastel_playlist_sort_cancel;
			break;
		default:
		}
		Button saveButton = (Button) findViewById(R.id.sort_ok);
		saveButton.setBackgroundResource(saveId);
		Button cancelButton = (Button) findViewById(R.id.sort_cancel);
		cancelButton.setBackgroundResource(cancelId);
	}

	/**
	 * Leaves without writing, so the reordering done in items is discarded.
	 */
	public void onClickCancel(View v) {
		finish();
	}

	/**
	 * Clears the playlist and adds the ids back in the order from collectIds, so the stored order
	 * matches the list exactly.
	 */
	public void onClickSave(View v) {
		MediaExplorerUtils.clearPlaylist(context, playlistId, false);
		MediaExplorerUtils.addTracksToPlaylist(context, collectIds(),
				playlistId, false);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_listview_sort);
		Intent intent = getIntent();
		// A missing artist_id extra becomes -1.
		playlistId = intent.getLongExtra("artist_id", -1);
		String playlistName = intent.getStringExtra("artist_name");
		// Must be set before setupAds and setupList, which pass it to the banner and the adapter.
		context = getApplicationContext();
		TextView playlistNameView = (TextView) findViewById(R.id.playlist_name);
		playlistNameView.setText(playlistName);

		// Order matters: setupList creates sortListView, which setupViews and applyListColors both
		// use.
		setupAds();
		setupList();
		setupViews();
		applyListColors(getApplicationContext());
	}

	public class PlaylistAdapter extends ArrayAdapter<MediaEntry> {
		private LayoutInflater inflater;
		private ArrayList<MediaEntry> items;
		private Context context;

		public PlaylistAdapter(Context context, int textViewResourceId,
				ArrayList<MediaEntry> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemViewHolder holder;

			// New rows get their handle icon once, at inflation; recycled rows reuse the views
			// saved in the tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.layout_playlist_sort_item, null);
				holder = new ListItemViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.sort_title);
				holder.durationView = (TextView) convertView
						.findViewById(R.id.sort_size);
				holder.subtitleView = (TextView) convertView
						.findViewById(R.id.sort_time);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.move_image);
				holder.iconView.setImageResource(applyListColors(context));
				convertView.setTag(holder);

			} else {
				holder = (ListItemViewHolder) convertView.getTag();
			}
			MediaExplorerUtils.applyTextStyle(context,
					holder.titleView, 0);
			MediaExplorerUtils.applyTextStyle(context,
					holder.durationView, 1);
			MediaExplorerUtils.applyTextStyle(context,
					holder.subtitleView, 1);
			final MediaEntry item = items.get(position);
			if (item != null) {
				// the row being dragged is hidden while the drag image is shown
				int visibility = position == selectedPosition ? View.INVISIBLE
						: View.VISIBLE;
				holder.titleView.setText(item.getTitle());
				holder.titleView.setVisibility(visibility);
				holder.durationView.setText(item.getFilePath());
				holder.durationView.setVisibility(visibility);
				holder.subtitleView.setText(MediaExplorerUtils
						.formatDuration(Long.parseLong(item
								.getThumbnailPath())));
				holder.subtitleView.setVisibility(visibility);
				holder.iconView.setVisibility(visibility);
			}
			return convertView;
		}
	}

	/**
	 * Keeps items and selectedPosition in step with the drag SortableListView reports; each
	 * returned index becomes the list view's drag position.
	 */
	class DragSortListener extends DragSortCallback {
		@Override
		public int onDragStart(int fromIndex) {
			selectedPosition = fromIndex;
			sortListView.invalidateViews();
			return fromIndex;
		}

		/**
		 * Moves one entry by shifting those between the two indices one step: [A, B, C, D] from 1
		 * to 3 gives [A, C, D, B], and from 3 to 1 gives [A, D, B, C]. A negative index, such as
		 * -1 when the finger is off any row, or equal indices leave the list unchanged and return
		 * fromIndex.
		 */
		@Override
		public int onDragMove(int fromIndex, int toIndex) {
			if (fromIndex >= 0 && toIndex >= 0 && fromIndex != toIndex) {
				MediaEntry movedItem = null;
				if (fromIndex < toIndex) {
					movedItem = items.get(fromIndex);
					for (int i = fromIndex; i < toIndex; i++) {
						items.set(i, items.get(i + 1));
					}
					items.set(toIndex, movedItem);
				} else if (fromIndex > toIndex) {
					movedItem = items.get(fromIndex);
					for (int i = fromIndex; i > toIndex; i--) {
						items.set(i, items.get(i - 1));
					}
					items.set(toIndex, movedItem);
				}
				selectedPosition = toIndex;
				sortListView.invalidateViews();
				return toIndex;
			}

			return fromIndex;
		}

		/**
		 * Clears the hidden row so every row is drawn again, then lets the base callback decide
		 * the result.
		 */
		@Override
		public boolean onDragEnd(int fromIndex, int toIndex) {
			selectedPosition = -1;
			sortListView.invalidateViews();
			return super.onDragEnd(fromIndex, toIndex);
		}

	}

	/**
	 * Releases ad resources: clears the banner bitmap and listener, and stops and destroys the web
	 * ad view if the layout has one.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.setAdListener(null);
		}
		if (adImage != null) {
			adImage.setImageBitmap(null);
			adImage.setOnClickListener(null);
		}
		WebView nendView = (WebView) findViewById(R.id.nend);
		if (nendView != null) {
			nendView.stopLoading();
			nendView.getSettings().setJavaScriptEnabled(false);
			nendView.setWebViewClient(null);
			nendView.destroy();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
