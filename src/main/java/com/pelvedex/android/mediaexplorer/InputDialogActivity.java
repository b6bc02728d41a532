/*
 * Shows a dialog-styled activity that collects one line of text and returns it to the caller in
 * the result Intent under "InputValue". onCreate reads the "InitValue", "FileDir", "SearchType"
 * and "LabelText" extras, and these settings decide how the OK button is checked and whether
 * suggestions appear. When "FileDir" is given, OK rejects an unchanged name, an empty name or a
 * name that already exists in that directory. When "SearchType" is given, the nested cursor
 * adapter fills the drop-down from MediaQueryHelper queries. The screen can rotate while the
 * hardware keyboard is open and is held in portrait while it is hidden.
 */
package com.pelvedex.android.mediaexplorer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.Util.MediaExplorerUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * This class shows a dialog to get text value
 */
public class InputDialogActivity extends BaseActivity {
	/**
	 * Projection columns; entry 1 (TITLE) is also the fallback suggestion column.
	 */
	private static final String[] columnNames = new String[] { MediaStore.Audio.Media._ID,
			MediaStore.MediaColumns.TITLE };
	/**
	 * Chooses the column the adapter shows and inserts: 3 gives artist, 4 gives album, and any
	 * other value, including -1, gives title.
	 */
	private static String columnForSearchType(int searchType) {
		switch(searchType) {
		case 3:
			return MediaStore.Audio.Media.ARTIST;
		case 4:
			return MediaStore.Audio.Media.ALBUM;
		default:
			return columnNames[1];
		}
	}
	private Button okButton;
	private Button cancelButton;
	private AutoCompleteTextView inputText;
	private String initValue;
	private String fileDir;		// target directory which the new name will apply
	private int searchType = -1;	// suggestion search type

	/**
	 * Shared by both OK buttons and Cancel; each branch sets the result before the single finish()
	 * call at the end.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String text = "";
			switch(view.getId()) {
			case R.id.okButton:
			case R.id.okButton2:
				text = inputText.getText().toString();
				// The text is checked as a file name only when the caller supplied a target
				// directory.
				if(fileDir != null) {
					// An unchanged or empty name counts as a cancel, so the caller gets
					// RESULT_CANCELED instead of a no-op name.
					if(text.equals(initValue) || TextUtils.isEmpty(text)) {
						setResult(RESULT_CANCELED);
						finish();
						return;
					} else {
						// For example, FileDir "/sdcard/Music" and text "a.mp3" give
						// "/sdcard/Music/a.mp3"; if that file exists, an error dialog appears and
						// this activity stays open.
						String path = new File(fileDir, text).getAbsolutePath();
						if(MediaExplorerUtils.getExistingFile(InputDialogActivity.this, path) != null) {
							MediaExplorerUtils.showErrorDialog(InputDialogActivity.this, getResources().getString(R.string.file_exists_confirm_title),
									getResources().getString(R.string.file_exists_confirm_message_format, text));
							return;
						}
					}
				}
				setResult(RESULT_OK, new Intent().putExtra("InputValue", inputText.getText().toString()));
				break;
			case R.id.cancelButton:
				setResult(RESULT_CANCELED);
				break;
			// Clicks from any other view return without finishing.
			default:
				return;
			}
			finish();
		}
	};

	/**
	 * Runs the helper's current query with no filter arguments to seed the list; a null cursor is
	 * still handed to the adapter.
	 */
	private void setupSuggestions() {
		MediaQueryHelper helper = MediaQueryHelper.getInstance();
		Cursor cursor = helper.query(getApplicationContext(), 
				helper.getMediaType(), helper.getSelection(), helper.getProjection(helper.getMediaType()), null);
		if(cursor != null) {
			startManagingCursor(cursor);
		}
		SuggestionCursorAdapter adapter = new SuggestionCursorAdapter(this, cursor, searchType);
		inputText.setAdapter(adapter);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else if(newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.input_dialog);
		
		inputText = (AutoCompleteTextView)findViewById(R.id.inputtext);

		okButton = (Button)findViewById(R.id.okButton);
		okButton.setOnClickListener(clickListener);

		cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(clickListener);

		initValue = getIntent().getStringExtra("InitValue");
		if(initValue != null) {
			inputText.setText(initValue);
		}
		
		fileDir = getIntent().getStringExtra("FileDir");
		
		searchType = getIntent().getIntExtra("SearchType", -1);

		String labelText = getIntent().getStringExtra("LabelText");
		if(labelText != null) {
			setTitle(labelText);
			// For these four labels, the first OK button is hidden and okButton2 takes its place;
			// the field is reassigned so it refers to the visible button.
			if(labelText.contentEquals(getResources().getString(R.string.input_directory_name)) || 
					labelText.contentEquals(getResources().getString(R.string.input_new_name)) || 
					labelText.contentEquals(getResources().getString(R.string.input_image_file_name)) || 
					labelText.contentEquals(getResources().getString(R.string.playlist_new_title))) {
				okButton.setVisibility(View.GONE);
				okButton = (Button)findViewById(R.id.okButton2);
				okButton.setVisibility(View.VISIBLE);
				okButton.setOnClickListener(clickListener);
			}
		}
		// Suggestions are wired only when the caller passed a SearchType extra.
		if(searchType != -1) {
			setupSuggestions();
		}
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(labelText);

		// Default result, so leaving by Back reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else if(getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_top_to_bottom);
		// 350 ms overrides the duration set in the animation resource.
		anim.setDuration(350);
		findViewById(R.id.layout_inputdialog).startAnimation(anim);
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Drop-down adapter whose rows and inserted text come from the column chosen for searchType,
	 * and whose typed-text filtering re-runs the media query.
	 */
	public static class SuggestionCursorAdapter extends CursorAdapter implements Filterable {
		private MediaQueryHelper queryHelper = MediaQueryHelper.getInstance();
		/**
		 * Holds one entry per search type; each filter pass overwrites the entry for this
		 * adapter's type before querying.
		 */
		private HashMap<Integer, String> filterArgs = new HashMap<Integer, String>(5);
		private int searchType;
		private Context context;
		/**
		 * Read once here for filtering, while bindView and newView re-read the preference on each
		 * call.
		 */
		private boolean useSjis;
		private String columnName;
		public SuggestionCursorAdapter(Context ctx, Cursor cursor, int stype) {
			super(ctx, cursor);
			context = ctx;
			searchType = stype;
			columnName = columnForSearchType(searchType);
			useSjis = MediaExplorerSetting.getPrefBoolean(context,
					"key_preference_sjis", false);
		}

		@Override
		public void bindView(View view, Context ctx, Cursor cursor) {
			boolean bindUseSjis = MediaExplorerSetting.getPrefBoolean(ctx, "key_preference_sjis", false);
			TextView tview = (TextView)view;
			String itemName = null;
			if(bindUseSjis) {
				// The displayed value is passed through normalizeEncoding, but convertToString
				// below returns the raw column value.
				itemName = MediaExplorerUtils.normalizeEncoding(cursor.getString(cursor.getColumnIndex(columnName)));
			} else {
				itemName = cursor.getString(cursor.getColumnIndex(columnName));
			}
			tview.setText(itemName);
		}
		@Override
		public String convertToString(Cursor cursor) {
			final int columnIndex = cursor.getColumnIndex(columnName);
			return cursor.getString(columnIndex);
		}
		@Override
		public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(ctx);
			final TextView view = (TextView) inflater.inflate(
					android.R.layout.simple_dropdown_item_1line, parent, false);
			boolean bindUseSjis = MediaExplorerSetting.getPrefBoolean(view.getContext(),
					"key_preference_sjis", false);
			String itemName = null;
			if(bindUseSjis) {
				itemName = MediaExplorerUtils.normalizeEncoding(cursor.getString(cursor.getColumnIndex(columnName)));
			} else {
				itemName = cursor.getString(cursor.getColumnIndex(columnName));
			}
			view.setText(itemName);
			return view;
		}
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence name) {
			// A filter query provider, if one is set, replaces the built-in query entirely.
			if(getFilterQueryProvider() != null) {
				return getFilterQueryProvider().runQuery(name);
			}
			if(useSjis) {
				try {
					// The typed text's bytes in the default charset are re-read as SJIS; if that
					// charset is unsupported, the map keeps its previous entry for this type.
					filterArgs.put(searchType, new String(name.toString().getBytes(), "SJIS"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				filterArgs.put(searchType, name.toString());
			}

			// Same query as setupSuggestions, but with the typed text supplied through filterArgs.
			return queryHelper.query(context, queryHelper.getMediaType(), 
					queryHelper.getSelection(), queryHelper.getProjection(queryHelper.getMediaType()), filterArgs);
			
		}
	}
}
